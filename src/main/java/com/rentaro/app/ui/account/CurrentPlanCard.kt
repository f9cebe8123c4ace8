/*
 * Draws the current-plan card on the account screen: a header with the plan's icon and name plus a
 * status pill, a one-line summary, the plan actions, and extra notes, buttons and a coupon field
 * for one-time purchases. The card holds no state of its own. Every value comes in as a parameter,
 * and user actions go back out through the passed callbacks. Prices come from priceCtx.value
 * during composition, so a change to that State recomposes the price text.
 */
package com.rentaro.app.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentaro.core.plan.BuyerRegion
import com.rentaro.app.AppGraph
import com.rentaro.app.ui.common.SW
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.Pill
import com.rentaro.app.ui.design.R12
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.paywall.CouponField
import com.rentaro.core.plan.ExportRules
import com.rentaro.core.plan.Tiers
import com.rentaro.core.plan.UserCredits

// Lucide icon shown for each plan id.
private val PLAN_ICON = mapOf(
    "free" to "Sparkles",
    "starter" to "Zap",
    "editor" to "Crown",
    "pro" to "Clapperboard",
    "premiere" to "Clapperboard",
)


/**
 * Text colours shared by the card: captionColor for the small "Current Plan" label, linkColor for
 * the one-time purchase note.
 */
private val captionColor = W.zinc500Site
private val linkColor = W.zinc600Site

/**
 * Many parameters go straight through to PlanActions. The rest pick the status pill, the summary
 * line and the one-time extras. credits is read only for its planSource, and expiresMs only in the
 * summary line.
 */
@Composable
internal fun PlanCardContent(
    plan: String,
    isPaid: Boolean,
    expiresMs: Long?,
    cancelAtMs: Long?,
    isOneTime: Boolean,
    pendingCode: String?,
    daysLeft: Int?,
    credits: UserCredits,
    weekOwned: Boolean,
    oncePref: String,
    graph: AppGraph,
    setOncePref: (String, String) -> Unit,
    cancelAtPeriodEnd: Boolean,
    hasPendingDowngrade: Boolean,
    startChangePlan: (String) -> Unit,
    chooserOpen: Boolean,
    setConfirmCancel: () -> Unit,
    setExtraOpen: () -> Unit,
    priceCtx: State<BuyerRegion>,
) {
    Column(Modifier) {
        // Header: plan icon and name on the left, status pill on the right.
        Row(verticalAlignment = Alignment.Top) {
            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {

                Box(
                    Modifier.size(44.dp).surface(
                        bg = W.amber500.a(0.10f),
                        border = W.amber400.a(0.20f), shape = R12,
                    ),
                    contentAlignment = Alignment.Center,
                ) {
                    // Any plan id missing from PLAN_ICON gets the "Sparkles" icon, the same one
                    // free uses.
                    Lucide(PLAN_ICON[plan] ?: "Sparkles", size = 20.dp, color = W.amber400)
                }
                Column {
                    T("Current Plan", size = 11f, color = captionColor)
                    T(
                        Tiers.name(plan),
                        size = 22f,
                        weight = Wt.black,
                        color = W.white,
                        tracking = 1.25f.sp,
                    )
                }
            }
            // Branch order sets precedence: a cancellation beats a pending downgrade, which beats
            // a countdown. If both cancelAtPeriodEnd and hasPendingDowngrade are true, the pill
            // reads "Cancels …". A null cancelAtMs gives "Cancels at period end". daysLeft 1 gives
            // "1 day left", and 0 gives "0 days left".
            val (statusLabel, statusColor) = when {
                cancelAtPeriodEnd -> "Cancels ${cancelAtMs?.let { fmtDate(it) } ?: "at period end"}" to SW.orange300
                hasPendingDowngrade -> "Downgrade scheduled" to W.amber300
                isPaid && daysLeft != null ->
                    "$daysLeft day${if (daysLeft == 1) "" else "s"} left" to SW.emerald300
                else -> "Active" to SW.emerald300
            }
            // The accent follows the first two label branches. The countdown and "Active" share
            // emerald, using the 300 shade for text and the 400 shade for the pill's fill and
            // border.
            val statusAccent = when {
                cancelAtPeriodEnd -> SW.orange400
                hasPendingDowngrade -> W.amber400
                else -> SW.emerald400
            }
            // Pill tinted by the status accent.
            Box(
                Modifier.surface(bg = statusAccent.a(0.08f), border = statusAccent.a(0.30f), shape = Pill).padding(horizontal = 10.dp, vertical = 4.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                T(statusLabel, size = 10f, weight = Wt.bold, color = statusColor)
            }
        }
        // One line on what the current plan gives, or what the next one up adds.
        T(
            when {
                // Free is checked first, then any paid plan with an expiry. So a starter or editor
                // plan with expiresMs set shows its end date, not the upsell. The else branch
                // covers every other id, including pro and premiere, and adds the cancelAtMs date
                // when it is non-null.
                plan == "free" ->
                    "You already have every feature. A plan takes the watermark off and gives you more minutes."
                isPaid && expiresMs != null ->
                    "Paid once, nothing renews, nothing to cancel. " +
                        "Your ${Tiers.name(plan)} access runs to ${fmtDate(expiresMs)}."
                // Kotlin's Map.getValue throws if the key is missing, so STT_LIMITS must hold
                // "editor" here and "pro" below. The limit is cut to Int before minLabel formats
                // it.
                plan == "starter" ->
                    "Editor has ${ExportRules.minLabel(Tiers.STT_LIMITS.getValue("editor").toInt())} of captions, " +
                        "more than twice Starter's, and unlimited exports."
                plan == "editor" ->
                    "Pro has ${ExportRules.minLabel(Tiers.STT_LIMITS.getValue("pro").toInt())} of captions, " +
                        "unlimited exports first in the queue, and the plugin on 3 devices."
                else -> "You're on our biggest plan${cancelAtMs?.let { ", renews ${fmtDate(it)}" } ?: ""}."
            },
            size = 13f,
            color = W.zinc400,
            modifier = Modifier.padding(vertical = 20.dp),
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // PlanActions emits its buttons inside this FlowRow, so they wrap onto new lines with
            // 10 dp gaps both ways.
            PlanActions(
                isOneTime,
                pendingCode,
                weekOwned,
                oncePref,
                plan,
                daysLeft,
                graph,
                startChangePlan,
                chooserOpen,
                setConfirmCancel,
                setExtraOpen,
                priceCtx,
            )
        }
        // A null daysLeft prints as "0 days", and only exactly 1 is singular. For example,
        // daysLeft 5 gives "added on top of the 5 days you have left". The weekly suffix is
        // appended only for starter on a week_pass source.
        if (isOneTime && pendingCode != null) {
            T(
                "Paid once \u00b7 30 days \u00b7 nothing renews \u00b7 added on top of the " +
                    "${daysLeft ?: 0} day${if (daysLeft == 1) "" else "s"} you have left" +
                    // Starter on a week pass also gets the weekly price as an alternative.
                    if (plan == "starter" && credits.planSource == "week_pass")
                        " \u00b7 or keep it weekly at ${priceCtx.value.priceLabel("week_pass")}"
                    else "",
                size = 11f, color = linkColor, modifier = Modifier.padding(top = 12.dp),
            )
        }
        // Button to buy another week on top of a running week pass.
        if (isOneTime && credits.planSource == "week_pass") {
            // The text argument is empty because labelA gives the full label, with a price tag
            // built from the week_pass price and its percentage. The button is disabled while
            // weekOwned is true. remember keyed on setOncePref keeps one click lambda until that
            // callback changes.
            GreyBtn(
                "",
                12f,
                padH = 16,
                padV = 8,
                modifier = Modifier.padding(top = 12.dp),
                enabled = !weekOwned,
                onClick = remember(setOncePref) { { setOncePref("once:week", "week_pass") } },
                labelA = AnnotatedString("Another 7 days \u00b7 ") +
                    priceTagA(priceCtx.value, "week_pass", graph.payments.percentFor("week_pass"), W.zinc300),
            )
        }
        // Coupon box for a pending one-time purchase or a running week pass.
        if (isOneTime && (pendingCode != null || credits.planSource == "week_pass")) {
            // Shown when a one-time code is pending or a week pass is running, the same two cases
            // that show the note and the extend button above.
            CouponField(graph, modifier = Modifier.padding(top = 12.dp), center = false, account = true)
        }
    }
}
