/*
 * Renders the account screen's plan action buttons and its usage card. PlanActions, run inside a
 * flow row, shows a renewal button priced for the buyer's region when a plan is held, then an
 * upgrade or change button when allowed, and always ends with a billing history button.
 * UsageCardContent lays out meters for caption minutes, exports and fonts, then lists any plan
 * packs with their dates.
 */
package com.rentaro.app.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.rentaro.core.plan.BuyerRegion
import com.rentaro.app.AppGraph
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.core.plan.Meter
import com.rentaro.core.plan.PlanPacks
import com.rentaro.core.plan.Tiers
import com.rentaro.core.plan.Usage
import com.rentaro.core.plan.UserCredits

private val captionColor = W.zinc500Site

@Composable
internal fun FlowRowScope.PlanActions(
    hasPlan: Boolean,
    planName: String?,
    isCurrent: Boolean,
    billingMode: String?,
    planId: String,
    daysLeft: Int?,
    graph: AppGraph,
    onRenew: (String) -> Unit,
    isPaid: Boolean,
    onUpgrade: () -> Unit,
    onBilling: () -> Unit,
    regionState: State<BuyerRegion>,
) {
    // Renewal button labelled with the regional one-time price.
    if (hasPlan && planName != null) {
        // Matches only the exact string "once:" plus planId, so planId "pro" matches "once:pro";
        // the result is passed as the renew button's spin flag.
        val isOnce = billingMode == "once:$planId"
        // Three or fewer days left, including zero or negative, gives "Renew now"; a null daysLeft
        // keeps "Add 30 more days".
        val label = if (daysLeft != null && daysLeft <= 3) "Renew now" else "Add 30 more days"
        val ast = AnnotatedString("$label \u00b7 ") +
                priceTagA(regionState.value, planName, graph.payments.percentFor(planName)) +
                AnnotatedString(" once")
        // The text argument is empty because the annotated ast, holding label, price and suffix,
        // is passed as labelA.
        AmberBtn("", !isCurrent, spin = isOnce, labelA = ast) { onRenew(planId) }
    }
    // The upgrade button is hidden only when no plan is held and planId is "pro" or "premiere";
    // every other case shows it.
    if ((planId != "pro" && planId != "premiere") || hasPlan) {
        // With a plan held the upgrade button is grey and bold, otherwise amber; in both, isPaid
        // picks "Change plan" over "Upgrade plan".
        if (hasPlan && planName != null) {
            GreyBtn(
                if (!isPaid) "Upgrade plan" else "Change plan",
                weight = Wt.bold,
                trailing = "ArrowRight",
                onClick = onUpgrade,
            )
        } else {
            AmberBtn(
                if (!isPaid) "Upgrade plan" else "Change plan",
                trailing = "ArrowRight",
                onClick = onUpgrade,
            )
        }
    }
    GreyBtn("Billing History", onClick = onBilling)
}

@Composable
internal fun UsageCardContent(credits: UserCredits, usage: Usage, planName: String) {
    Column {
        T("Plan features & usage", 13f, W.white, Wt.bold,
            Modifier.padding(bottom = 20.dp))
        // Plan allotment meters: caption minutes, exports, fonts.
        Column(verticalArrangement = Arrangement.spacedBy(24.dp)) {
            run {
                val meter = usage.sttMeter
                UsageRow(
                    "Caption minutes",
                    if (usage.sttLimitSeconds <= 0) "Unlimited"
                    else (meter?.let { "${Meter.formatMinSec(it.left)} / ${Meter.formatMinSec(it.limit)} left" } ?: ""),
                    meter?.pctUsed, usage.resetsAtMs,
                )
            }
            if (Tiers.exportsUnlimited(planName)) {
                UsageRow("Exports", "Unlimited", null, null)
            } else {
                val ex = usage.exportMeter
                UsageRow(
                    "Export minutes \u00b7 watermarked",
                    if (ex == null) "" else "${Meter.formatMinSec(ex.left)} / ${Meter.formatMinSec(ex.limit)} left",
                    ex?.pctUsed, usage.exportResetsAtMs,
                )
            }
            // The fonts row is fixed text with no meter or reset time.
            UsageRow("Custom fonts", "30 slots", null, null)
        }
        // Pack lines appear only when at least one plan pack exists, each built by PlanPacks.line
        // with dates formatted through fmtDate.
        if (credits.planPacks.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.padding(top = 20.dp)) {
                credits.planPacks.forEach { pack ->
                    T("Includes ${PlanPacks.line(pack) { fmtDate(it) }}.", 11f,
                        captionColor)
                }
            }
        }
    }
}
