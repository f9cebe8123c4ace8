/*
 * Renders one subscription plan as a Compose card, taking tier names and limits from Tiers and
 * ExportRules, prices from the buyer region, and any discount from the payments coupon flow on the
 * app graph. The caller's ready, current and busy flags and its in-flight payingId decide which
 * controls appear and which one spins. Taps go back through onTopUp for a one-time payment and
 * onChoose for a subscription or plan change. Apart from the collected coupon, the card keeps no
 * state of its own.
 */
package com.rentaro.app.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.rentaro.app.AppGraph
import com.rentaro.app.ui.common.LoaderSpin
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.pill
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r12
import com.rentaro.app.ui.design.surface
import com.rentaro.core.plan.BuyerRegion
import com.rentaro.core.plan.ExportRules
import com.rentaro.core.plan.Tiers
import com.rentaro.core.plan.UserCredits

// Lucide icon name per plan id.
private val PLAN_ICON = mapOf(
    "free" to "Sparkles", "starter" to "Zap", "editor" to "Crown",
    "pro" to "Clapperboard", "premiere" to "Clapperboard",
)

/**
 * One plan card: icon, name and "CURRENT" badge, the monthly price, the benefit bullets,
 * then the plan's controls. Without [ready] it offers a one-time payment (plus a monthly
 * renewal row unless the region sells passes only); with [ready] it shows "Your plan" for
 * the current plan, otherwise an upgrade/downgrade button.
 */
@Composable
internal fun PlanCardContent(
    itemId: String, graph: AppGraph, ready: Boolean, busy: Boolean, payingId: String?,
    current: Boolean, onTopUp: (String) -> Unit, onChoose: (String) -> Unit,
    credits: UserCredits, region: State<BuyerRegion>, analytics4k: Boolean,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // "✨ Free  CURRENT"
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(bottom = 4.dp)) {
            // itemId must be one of the five PLAN_ICON keys, because getValue throws for any other
            // id; the limit maps below are read the same way.
            Lucide(PLAN_ICON.getValue(itemId), 14.dp, color = W.amber400)
            T(Tiers.name(itemId), 14f, W.white, Wt.bold)
            if (current) Box(Modifier.surface(
                Color.Transparent, W.amber400.a(0.3f), pill,
            ).padding(horizontal = 8.dp, vertical = 2.dp), contentAlignment = Alignment.TopStart) {
                T("CURRENT", 9f, W.amber300, Wt.bold)
            }
        }

        // This SKU, for example "editor_month", is used for the discount and the one-time price,
        // while the headline and renewal labels use the "subscription_editor" key.
        val sku = "${itemId}_month"
        // Collected so that a code applied or removed here reprices the card.
        val coupon by graph.payments.coupon.collectAsState()
        // With no coupon the discount is 0 and the payments lookup is skipped, so priceTagA gets
        // the undiscounted amount.
        val percentOff = if (coupon == null) 0 else graph.payments.percentFor(sku)
        // Regional price, suffixed /mo.
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start,
            modifier = Modifier.padding(bottom = 12.dp)) {
            // This label does not use percentOff; only the one-time button below reflects a
            // coupon.
            T(region.value.priceLabel("subscription_$itemId"), 24f, W.white, Wt.black, leading = 1.3333334f)
            T(" /mo", 12f, Z500, modifier = Modifier.padding(bottom = 4.dp))
        }

        // Benefits: caption minutes, AI-edit minutes, clean exports with their max resolution,
        // every feature, and queue priority for Pro.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start,
            modifier = Modifier.padding(bottom = 20.dp)) {
            // listOfNotNull drops the null entry, so "pro" gets five bullets and every other plan
            // four; analytics4k swaps both the caption-limit table and the resolution wording, and
            // toInt truncates any fractional minute limit before formatting.
            listOfNotNull(
                "· ${ExportRules.minLabel((if (analytics4k) Tiers.STT_LIMITS_4K else Tiers.STT_LIMITS).getValue(itemId).toInt())} of captions every 30 days",
                "· ${ExportRules.minLabel(Tiers.AI_LIMITS.getValue(itemId).toInt())} of AI minutes for AI Edits",
                "· Unlimited clean exports" + (if (analytics4k) ", up to 4K" else ", up to 1080p"),
                "· Every feature, no watermark",
                if (itemId == "pro") "· Exports first in the queue" else null,
            ).forEach { T(it, 12f, W.zinc400) }
        }

        when {
            // One-time payment; the amount comes from priceTagA in the buyer's currency.
            !ready -> {
                // label is already an AnnotatedString, so it is joined with the AnnotatedString
                // pieces below and passed as labelA, with the plain label left empty.
                val label = priceTagA(region.value, sku, percentOff)
                // The "once:" prefix keeps the two payment paths apart: paying once for editor
                // sets payingId to "once:editor" and spins this button, while "editor" spins the
                // renewal row.
                AmberBtn(
                    label = "", enabled = !busy, size = 12f, padV = 10,
                    modifier = Modifier.fillMaxWidth(), spin = payingId == "once:$itemId",
                    labelA = if (current) AnnotatedString("Add 30 days · ") + label
                    else AnnotatedString("Pay ") + label + AnnotatedString(" once"),
                ) { onTopUp(itemId) }
                // Monthly subscription row, hidden where only passes are sold.
                if (!region.value.passesOnly) {
                    // While busy, the row is dimmed to 0.6 alpha and press is disabled, so a
                    // second payment cannot start during the first.
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                            .graphicsLayer { alpha = if (busy) 0.6f else 1.0f }
                            .surface(W.white(0.03f), W.white(0.07f), r12)
                            .press(enabled = !busy, shape = r12) { onChoose(itemId) }
                            .padding(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The spinner shows only for a subscription purchase of this same plan.
                        if (payingId == itemId) LoaderSpin(14.dp, W.zinc400)
                        T(
                            "Renews monthly · ${region.value.priceLabel("subscription_$itemId")}/mo",
                            11.5f, W.zinc400, Wt.semibold,
                        )
                    }
                }
                // The footnote tracks the button text above: for the current plan it explains that
                // the extra 30 days add to the time remaining.
                T(
                    if (current) "stacks onto the days you have left" else "Paid once · 30 days · nothing renews",
                    10f, Z600, align = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                )
            }
            // This branch is reached only once ready is true, so the current plan shows a plain
            // label with no action.
            current -> Box(
                Modifier.fillMaxWidth()
                    .surface(W.white(0.04f), null, r12)
                    .padding(10.dp), contentAlignment = Alignment.Center
            ) { T("Your plan", 12f, Z500, Wt.bold) }
            else -> {
                // Direction of the change follows the tier rank of the user's plan.
                val cta = if (Tiers.rank(itemId) > Tiers.rank(credits.plan)) "Upgrade to ${Tiers.name(itemId)}"
                          else "Downgrade to ${Tiers.name(itemId)}"
                // The spinner keys on the bare itemId, the same value the renewal row uses on the
                // not-ready path.
                AmberBtn(cta, enabled = !busy, modifier = Modifier.fillMaxWidth(),
                    spin = payingId == itemId, size = 12f) { onChoose(itemId) }
            }
        }
    }
}
