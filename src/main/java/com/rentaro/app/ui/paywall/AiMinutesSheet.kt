/*
 * Shows a bottom sheet that sells AI minute packs when an export is short of AI minutes, and is
 * drawn only while a need is given. The need picks the wording: soft means the export already went
 * through, and hard means it is blocked and shows the amount needed. The payments region,
 * collected as state, sets each pack's price label and whether the GST note appears. One
 * remembered checkout object takes each pack tap, and its flags dim the rows, block repeat taps
 * and choose the status lines. The same checkout is passed to CheckoutHost at the end, and a
 * successful payment calls onPaid and then onClose.
 */
package com.rentaro.app.ui.paywall

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.rentaro.app.AppGraph
import com.rentaro.app.ui.common.CenterModal
import com.rentaro.app.ui.common.swallowClicks
import com.rentaro.app.ui.common.tapAnywhere
import com.rentaro.app.ui.design.FixedFontScale
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R12
import com.rentaro.app.ui.design.R8
import com.rentaro.app.ui.design.RTop16
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.core.plan.ExportRules
import com.rentaro.core.plan.Tiers

/**
 * Sheet that sells AI minute packs when an export needs more AI minutes than are left.
 *
 * It is open while [need] is non-null. Not now appears only when the export
 * already went through ([AiMinutesNeed.soft]).
 */
@Composable
fun AiMinutesSheet(
    graph: AppGraph,
    need: AiMinutesNeed?,
    onClose: () -> Unit,
    onPaid: () -> Unit,
) {
    FixedFontScale {
        // collectAsState with no initial value requires a StateFlow, so prices and the GST note
        // recompose whenever the payments region changes.
        val region by graph.payments.region.collectAsState()
        // This one checkout instance is read throughout the sheet (paying, error, awaitingTab,
        // pending, label) and handed to CheckoutHost below, so all of them see the same purchase
        // state.
        val checkout = rememberCheckout(graph)
        val open = need != null

        // Back is claimed only while a need is present; when the sheet is closed, back presses
        // fall through to other handlers.
        BackHandler(enabled = open) { onClose() }

        CenterModal(open, W.black(0.7f), {}, 80f, 1f, 40, true) {
            // A tap anywhere on the backdrop closes the sheet; the panel sits at the bottom center
            // like a sheet rising from the screen edge.
            Box(Modifier.fillMaxSize().tapAnywhere(onClose), contentAlignment = Alignment.BottomCenter) {
                // Re-checking need here lets the body read its fields directly; with no need, the
                // backdrop is drawn empty.
                if (need != null) {
                // Falls back to the default pack when the need names none or an unknown one.
                val pack = need.pack?.takeIf(Tiers::isAiPackType) ?: "ai_pack_10"
                // swallowClicks stops taps on the panel from reaching the backdrop's tapAnywhere,
                // which would otherwise close the sheet on every tap. navigationBarsPadding keeps
                // the content above the system navigation bar.
                Column(
                    Modifier
                        .fillMaxWidth().surface(
                        bg = Color(0xFF0C0C10),
                        border = W.white(0.08f),
                        shape = RTop16,
                    )
                        .swallowClicks().navigationBarsPadding()
                        .padding(20.dp),
                    verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Weight 1f gives the text all width left over, which keeps the close
                        // button pinned to the right edge.
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            T(
                                if (need.soft) "Your export is done. AI minutes are used up"
                                else "More AI minutes for this export",
                                size = 16f, color = W.White,
                                weight = Wt.Bold,
                            )
                            // Only the soft case adds this reassurance line, since that export has
                            // already finished.
                            if (need.soft) {
                                T(
                                    "We let this one through. Add a pack so the next AI Edit exports without a stop.",
                                    12.5f, W.Zinc400, modifier = Modifier.padding(top = 4.dp),
                                )
                            }
                            // The hard path states how many AI minutes the export needs.
                            need.needed?.takeIf { !need.soft }?.let { seconds ->
                                val left = need.remaining
                                    ?.let { "; ${ExportRules.spokenMinSec(it)} left" }
                                    ?: ""
                                // With needed 300 and remaining 120, this reads "This video needs"
                                // plus spokenMinSec(300), then "; " plus spokenMinSec(120) and "
                                // left." When remaining is null, the left clause is an empty
                                // string and the sentence ends right after the needed amount.
                                T(
                                    "This video needs ${ExportRules.spokenMinSec(seconds)} of AI minutes$left.",
                                    12.5f, W.Zinc400, modifier = Modifier.padding(top = 4.dp),
                                )
                            }
                        }
                        // The X calls the same onClose as the backdrop and back, and it is always
                        // shown, so the hard path can still be dismissed.
                        Box(Modifier.press(shape = R8, onClick = onClose).padding(4.dp), contentAlignment = Alignment.TopStart) {
                            Lucide("X", 16.dp, W.Zinc400)
                        }
                    }

                    // Explains how AI minutes are counted.
                    T(
                        "AI Edits use AI minutes when you export them, one for each minute of video; caption templates never do. A pack adds them at once, works on any plan and never expires.",
                        12.5f, W.Zinc400, modifier = Modifier.padding(top = 12.dp),
                        leading = 1.625f,
                    )

                    // Rows follow the order of Tiers.AI_PACKS, and every pack is offered whichever
                    // one the need suggested.
                    Column(Modifier.padding(top = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                        for (option in Tiers.AI_PACKS) {
                            // Selection only changes colours; any row can be tapped to buy its own
                            // type, not just the selected one.
                            val selected = option.type == pack
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .graphicsLayer { alpha = if (checkout.paying) 0.6f else 1f }
                                    .surface(
                                        bg = if (selected) W.Amber500 else W.white(0.04f),
                                        border = if (selected) null else W.white(0.08f),
                                        shape = R12,
                                    )
                                    .press(enabled = !checkout.paying, shape = R12) {
                                        // Presses are disabled and rows dimmed to 0.6 alpha while
                                        // checkout.paying is true, which blocks a second purchase
                                        // during one in flight. On success, onPaid runs before
                                        // onClose, so the caller learns of the payment before the
                                        // sheet closes.
                                        checkout.pay(option.type, onPaid = { onPaid(); onClose() })
                                    }
                                    .padding(horizontal = 16.dp, vertical = 12.dp),
                                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The label uses the pack's minutes, while the price beside it
                                // comes from the region for that pack type.
                                T(
                                    "${option.minutes} AI minutes",
                                    size = 14f,
                                    color = if (selected) W.Black else W.White,
                                    weight = Wt.Semibold,
                                    modifier = Modifier.weight(1f),
                                )
                                // Price in the buyer's region.
                                T(
                                    region.priceLabel(option.type), size = 13f,
                                    color = if (selected) W.Black else W.White,
                                    weight = Wt.Semibold,
                                )
                            }
                        }
                    }
                    // GST is mentioned only when the region adds it.
                    T(
                        "Paid once${if (region.gstAdded) " · + 18% GST" else ""} · never expires",
                        10.5f, W.Zinc500, modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        align = TextAlign.Center,
                    )

                    // Failure feedback sits under the price note and receives the paying flag
                    // along with the error and failure values.
                    CheckoutFailureNotice(
                        checkout.error, checkout.failure, checkout.paying,
                        Modifier.padding(top = 12.dp),
                    ) { }

                    // These status lines use separate ifs, so several can show at once when more
                    // than one checkout flag is true.
                    if (checkout.awaitingTab) T(
                        "Finish paying in the checkout tab. This updates by itself.",
                        12f, W.Zinc300, modifier = Modifier.fillMaxWidth().padding(top = 12.dp), align = TextAlign.Center,
                    )
                    // Pending tells the buyer not to pay again, because the purchase is expected
                    // to finish without further action.
                    if (checkout.pending) T(
                        "Your purchase is pending. It unlocks on its own once Google Play completes it, so please do not pay again.",
                        12f, W.Zinc300, modifier = Modifier.fillMaxWidth().padding(top = 12.dp), align = TextAlign.Center,
                    )
                    // Both the confirming and checking states show the checkout's own label text
                    // rather than fixed wording.
                    if (checkout.confirming || checkout.checking) T(
                        checkout.label,
                        12f, W.Zinc300, modifier = Modifier.fillMaxWidth().padding(top = 12.dp), align = TextAlign.Center,
                    )

                    // Only the soft case gets a Not now button. The hard case offers text alone,
                    // so it closes through the X, back or a backdrop tap.
                    if (need.soft) {
                        Box(
                            Modifier.padding(top = 16.dp).fillMaxWidth().press(shape = R12, onClick = onClose).padding(vertical = 8.dp),
                            contentAlignment = Alignment.Center,
                        ) { T("Not now", 12.5f, W.Zinc300, Wt.Semibold) }
                    } else {
                        // A hint in plain text, not a button.
                        T(
                            "Or switch this video to a caption template: it exports on caption minutes, with no AI minutes.",
                            11.5f, W.Zinc500, modifier = Modifier.padding(top = 16.dp),
                            leading = 1.625f,
                        )
                    }
                }
                }
            }
        }

        // CheckoutHost is composed outside CenterModal, so it stays in the composition whether or
        // not the sheet is open.
        CheckoutHost(checkout)
    }
}
