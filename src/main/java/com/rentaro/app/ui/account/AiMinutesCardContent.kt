/*
 * Draws the AI minutes card: a heading with the minutes left, a usage note, and one tappable row
 * for each pack in Tiers.AI_PACKS. A tap goes through onAiPackClick, which passes purchase an
 * "ai:<type>" tag and the pack type. A row shows a spinner in place of its label only when
 * busyKind equals that same tag. While busy is true, every row is dimmed and cannot be pressed,
 * and prices are read from the buyerRegion state.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.rentaro.core.plan.BuyerRegion
import com.rentaro.app.ui.common.LoaderSpin
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r12
import com.rentaro.app.ui.design.surface
import com.rentaro.core.plan.ExportRules
import com.rentaro.core.plan.Tiers
import com.rentaro.core.plan.Usage


// Content of the AI minutes card: the minutes heading with the remaining count, a usage note,
// and the list of minute packs, each with its price and a busy spinner while it is being bought.
@Composable
internal fun aiMinutesCardContent(
    usage: Usage,
    busy: Boolean,
    purchase: Function2<*, *, Unit>,
    busyKind: String?,
    buyerRegion: State<BuyerRegion>,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        FlowRowLine {
            // With fill = false the heading may take up to its weighted share but is not stretched
            // to fill it.
            T("AI minutes", 14f, W.white, Wt.bold, Modifier.weight(1f, fill = false))
            // A null aiSecondsLeft shows "Unlimited". The pack suffix is added only when
            // aiPackSeconds is above zero, so with aiPackSeconds 0 just the "left" (or
            // "Unlimited") text appears.
            T(
                "" + (usage.aiSecondsLeft?.let { ExportRules.minLabel(it) + " left" } ?: "Unlimited") + "" + if (usage.aiPackSeconds > 0) " · " + ExportRules.minLabel(usage.aiPackSeconds) + " of it from packs, never expire" else "",
                12f,
                W.zinc400,
            )
        }
        T("Exporting an AI Edit uses AI minutes, one for each minute of video. Caption templates use none.", 12f, Z500, modifier = Modifier.padding(top = 4.dp))
        Column(modifier = Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            for (p in Tiers.AI_PACKS) {
                // The press modifier comes before the padding, so the whole padded row is
                // tappable. It is disabled while busy, so a second purchase cannot start from this
                // card.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .graphicsLayer { alpha = if (busy) 0.6f else 1f }
                        .surface(bg = W.white(0.04f), border = W.white(0.08f), shape = r12)
                        .press(enabled = !busy, shape = r12) { onAiPackClick(purchase, p) }
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The weight makes this box take the free width, pushing the price to the end
                    // of the row.
                    Box(contentAlignment = Alignment.TopStart, modifier = Modifier.weight(1f)) {
                        // This tag must match the "ai:<type>" string built in onAiPackClick, or
                        // this row's spinner never shows.
                        if (busyKind == "" + "ai:" + p.type + "") {
                            LoaderSpin(size = 14.dp, color = W.zinc200)
                        } else {
                            T("" + p.minutes + " AI min", 12f, W.zinc200, Wt.semibold)
                        }
                    }
                    // Reading buyerRegion.value here recomposes the row when the region state
                    // changes.
                    T(buyerRegion.value.priceLabel(p.type), 12f, W.zinc400, Wt.semibold)
                }
            }
        }
    }
}

/** A pack row was tapped: buy it, labelled "ai:<type>" so only its row spins. */
@Suppress("UNCHECKED_CAST")
private fun onAiPackClick(purchase: Function2<*, *, Unit>, pack: Tiers.AiPack) =
    (purchase as (String, String) -> Unit)("ai:${pack.type}", pack.type)
