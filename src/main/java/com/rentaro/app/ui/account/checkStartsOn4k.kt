package com.rentaro.app.ui.account

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.rentaro.core.plan.Plan4k
import com.rentaro.core.plan.RenewPass
import com.rentaro.core.plan.UserCredits

/** Turns [k4] on when the current plan starts on 4K. */
internal fun checkStartsOn4k(creditsState: State<UserCredits?>, k4: MutableState<Boolean>) {
    // Missing credits count as UNKNOWN.
    val plan4k = (creditsState.value?.plan4k ?: Plan4k.UNKNOWN)
    // Only ever sets true, so an earlier true is never turned off here.
    if (RenewPass.startsOn4k(plan4k)) k4.value = true
}
