/*
 * Draws a grey secondary button and an amber banner asking the user to re-subscribe when a paid
 * plan's automatic renewal has stopped. BrokenRenewal runs the account through a chain of early
 * returns on paid status, plan, subscription status and plan source. It then works out the days
 * left from the expiry or renewal time and picks one of two messages. Its only action is a GreyBtn
 * that passes the plan name to choose and shows a spinner while busy.
 */
package com.rentaro.app.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.common.LoaderSpin
import com.rentaro.app.ui.common.TA
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R12
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.core.plan.BuyerRegion
import com.rentaro.core.plan.UserCredits
import com.rentaro.core.plan.parseTime

/**
 * Secondary grey button with an optional spinner, rich label and trailing icon.
 */
@Composable
fun GreyBtn(
    label: String,
    size: Float = 13f,
    weight: FontWeight = Wt.semibold,
    padH: Int = 20,
    padV: Int = 10,
    trailing: String? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    spin: Boolean = false,
    labelA: AnnotatedString? = null,
    onClick: () -> Unit,
) {
    // The surface and press modifiers come before padding, so the background and touch area
    // include the padding. A disabled button fades the whole row to 60% opacity.
    Row(
        modifier = modifier
            .graphicsLayer { alpha = if (enabled) 1f else 0.6f }
            .surface(W.white(0.05f), W.white(0.08f), R12)
            .press(enabled, 0.97f, shape = R12, onClick = onClick)
            .padding(horizontal = padH.dp, vertical = padV.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner sits beside the label instead of replacing it, so the text stays visible
        // while busy.
        if (spin) LoaderSpin(14.dp, W.zinc300)
        // When labelA is given it takes precedence over label. Only the plain label is capped at
        // two lines.
        if (labelA != null) TA(labelA, size, W.zinc300, weight, align = TextAlign.Center)
        else T(label, size, W.zinc300, weight, align = TextAlign.Center, maxLines = 2)
        if (trailing != null) Lucide(trailing, 14.dp, W.zinc300)
    }
}

/** Subscription statuses treated as a dead renewal mandate. */
private val DEAD_MANDATE = setOf("halted", "cancelled", "paused", "expired", "cancel_requested")

/**
 * Broken-renewal banner for paid subscription plans whose renewal mandate is dead.
 * Shows nothing for any other account.
 */
@Composable
internal fun BrokenRenewal(
    credits: UserCredits,
    passesOnly: Boolean,
    region: BuyerRegion,
    pct: (String) -> Int,
    working: String,
    busy: Boolean,
    payOnce: (String) -> Unit,
    choose: (String) -> Unit,
) {
    // Only paid starter/editor/pro plans
    if (!(credits.paid && credits.plan in setOf("starter", "editor", "pro"))) return

    // A null status becomes an empty string, which is not in DEAD_MANDATE, so the banner is
    // skipped.
    val ss = credits.subStatus.orEmpty()
    // The next check drops cancel_requested, so only halted, cancelled, paused and expired reach
    // the card.
    if (ss !in DEAD_MANDATE) return
    // Skip cancellations the user requested
    if (credits.subStatus == "cancel_requested") return
    // Only subscription-sourced plans
    if (credits.planSource != "subscription") return
    // planExpiresAt is preferred and renewsAt is the fallback. If neither parses, exp stays null
    // and the plan-ended message is shown.
    val exp = parseTime(credits.planExpiresAt) ?: parseTime(credits.renewsAt)

    Card(Modifier.padding(bottom = 24.dp), 20, W.amber500.a(0.06f), W.amber400.a(0.3f)) {
        Column {
        val plan = credits.plan.orEmpty()
        // Integer division truncates toward zero. For example, 36 hours left gives 1, and 12 hours
        // either side of the expiry time gives 0, which still counts as time remaining.
        val days = exp?.let { ((it - System.currentTimeMillis()) / 86_400_000L).toInt() }
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Lucide("alert-triangle", 16.dp, W.amber400)
            T("Autopay needs attention", 14f, W.amber400, Wt.semibold)
        }
        // A null or negative day count means the plan has ended. Otherwise the days are shown,
        // with "day" singular only when the count is exactly 1.
        T(
            if (days == null || days < 0)
                "Your automatic renewal didn't go through, so your paid plan has ended. " +
                        "Re-subscribe below to keep ${plan.replaceFirstChar { it.uppercase() }} going " +
                        "and your monthly credits."
            else
                "We couldn't renew your Razorpay mandate — your card/bank halted it. You still have $days day" +
                        "${if (days == 1) "" else "s"} on ${plan.replaceFirstChar { it.uppercase() }}. " +
                        "Re-subscribe below now to keep your plan and monthly credits (your existing mandate is replaced).",
            12f, W.zinc300, FontWeight.Normal,
        )
        Row(modifier = Modifier.padding(top = 16.dp)) {
            // The plan name passed here is always starter, editor or pro, because the first check
            // guarantees it. The button is disabled and spinning while busy.
            GreyBtn("Re-subscribe", enabled = !busy, spin = busy, onClick = { choose(plan) })
        }
        }
    }
}
