package com.rentaro.app.ui.account

import androidx.compose.runtime.MutableState

import com.rentaro.app.AppGraph
import com.rentaro.core.plan.Tiers
import com.rentaro.core.plan.UserCredits
import com.rentaro.core.plan.parseTime

import kotlinx.coroutines.delay

/**
 * After a top-up opens, poll for a plan change for up to two minutes.
 */
internal suspend fun pollCreditsJob(
    graph: AppGraph,
    before: MutableState<UserCredits?>,
    awaiting: MutableState<Boolean>,
    notice: MutableState<Pair<Boolean, String>?>,
) {
    // Thirty tries, 4 s apart, give about two minutes. If nothing changes, the loop just ends
    // without setting a notice.
    val attempts = 30 // x 4s = 2 min
    repeat(attempts) {
        val now = graph.credits.refresh()
        val was = before.value
        // A failed refresh (null) or a missing baseline skips this try and waits for the next.
        if (now != null && was != null) {
            // A missing or unreadable expiry counts as 0, so any readable new expiry beats an
            // unreadable old one.
            val now13 = parseTime(now.planExpiresAt) ?: 0L
            val was13 = parseTime(was.planExpiresAt) ?: 0L
            val extended13 = now13 > was13
            // Count a same-tier re-purchase as a change too once the expiry moves:
            // a Pass on top of base now reads as a longer expiry, so the
            // poll has something to stop on without needing a tier boundary.
            val changed13 = Tiers.rank(now.plan) != Tiers.rank(was.plan) || (extended13 && now.paid)
            if (changed13) {
                // The return below stops further polls once the change is seen.
                awaiting.value = false
                graph.payments.removeCoupon()
                // The same plan id means a renewal or a pass, and a different one means a tier
                // change.
                notice.value = true to if (was.plan == now.plan) {
                    if (now.planSource == "week_pass") {
                        "Week Pass added: 7 more days, on top of the time you had left."
                    } else {
                        "Renewed: 30 more days of ${Tiers.name(now.plan)}, added on top of the time you had left. " +
                            "The minutes you had left stay too, and are used first. Pay-once, so there's no mandate to fail."
                    }
                } else {
                    "You're on ${Tiers.name(now.plan)} for 30 days. " +
                        "Any minutes you had left stay too, and are used first. Paid once, no mandate, nothing to cancel."
                }
                return
            }
        }
        // The delay comes after the check, so the first refresh runs at once.
        delay(4_000)
    }
}
