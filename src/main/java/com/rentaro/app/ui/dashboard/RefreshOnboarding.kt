package com.rentaro.app.ui.dashboard

import androidx.compose.runtime.MutableState
import com.rentaro.app.AppGraph
import com.rentaro.core.plan.UserCredits

/** Show the in-app onboarding while the credits carry no onboarding time and the user hasn't answered it. */
fun refreshOnboarding(graph: AppGraph, loaded: Boolean, credits: UserCredits?, onboarding: MutableState<Boolean>) {
    // Until loading finishes with credits present this is always false, so onboarding never shows
    // early.
    onboarding.value = if (loaded && credits != null) (credits.onboardedAt == null) && !graph.onboarding.answered() else false
}
