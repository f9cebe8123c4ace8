package com.rentaro.app

import android.util.Log
import kotlinx.coroutines.delay

private const val TAG = "RentaroCoupon"

/**
 * Dev-only coupon step: after a delay, refuses the coupon when [step] is
 * "refuse", then logs the live coupon and the coupon error.
 */
internal suspend fun runCouponDemoStep(step: String, activity: MainActivity) {
    // The refuse step waits 6000 ms; any other step waits 3000 ms.
    val wait = if (step == "refuse") 6000L else 3000L
    delay(wait)
    if (step == "refuse") {
        activity.graph.payments.refuseCoupon("That code cannot be used.")
    }
    // Read after any refusal, so the log shows the state it left.
    val live = activity.graph.payments.liveCoupon()
    Log.i(
        TAG,
        "demo: after $step: live=${live?.code} error=${activity.graph.payments.couponError.value}",
    )
}
