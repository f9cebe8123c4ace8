/*
 * Shows a bottom-anchored modal that lists every entry of Tiers.CLIP_PACKS as a pressable card and
 * highlights the one whose type equals best. Pressing a card calls checkout.pay with that pack
 * type unless ClipsDemo.active is non-null. On success it calls onPaid and then onClose. The
 * single checkout object from rememberCheckout controls the dimming and disabling of the cards and
 * the status lines under the list. The payments region supplies each price label and decides
 * whether GST is appended.
 */
package com.rentaro.app.ui.clips

import android.util.Log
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
import com.rentaro.app.data.clips.ClipsDemo
import com.rentaro.app.ui.common.CenterModal
import com.rentaro.app.ui.common.swallowClicks
import com.rentaro.app.ui.common.tapAnywhere
import com.rentaro.app.ui.design.FixedFontScale
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r12
import com.rentaro.app.ui.design.r8
import com.rentaro.app.ui.design.rTop16
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.paywall.CheckoutFailureNotice
import com.rentaro.app.ui.paywall.CheckoutHost
import com.rentaro.app.ui.paywall.rememberCheckout
import com.rentaro.core.plan.Tiers

/**
 * Sheet offering the one-time clip minute packs. The buy runs through the
 * shared checkout, like the other purchases.
 */
@Composable
fun ClipPacksSheet(
    graph: AppGraph,
    open: Boolean,
    best: String,
    onClose: () -> Unit,
    onPaid: (type: String) -> Unit,
) {
    // Everything below, CheckoutHost included, is composed inside this fixed font scale.
    FixedFontScale {
    // Collected as state, so the price lines recompose whenever the payments region changes.
    val region by graph.payments.region.collectAsState()
    // The cards, the status lines and CheckoutHost all read this one remembered checkout, so they
    // always show the same purchase attempt.
    val checkout = rememberCheckout(graph)

    // Enabled only while open, so a back press is not taken while the sheet is hidden.
    BackHandler(open) { onClose() }

    CenterModal(
        open,
        W.black(0.70f),
        {},
        85f,
        1f,
        40,
        true,
    ) {
        // Tapping outside the sheet closes it; the sheet itself swallows clicks.
        Box(
            Modifier.fillMaxSize().tapAnywhere(onClose),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // swallowClicks keeps taps on the sheet from reaching the outer tapAnywhere, which
            // would otherwise close it.
            Column(
                Modifier.fillMaxWidth()
                    .surface(Color(0xFF0C0C10), W.white(0.08f), rTop16)
                    .swallowClicks()
                    .navigationBarsPadding()
                    .padding(20.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    T(
                        "Clips from your long videos",
                        16f,
                        W.white,
                        Wt.bold,
                        Modifier.weight(1f),
                    )
                    // The close button calls the same onClose as an outside tap and the back
                    // handler.
                    Box(
                        Modifier.press(onClick = onClose, shape = r8).padding(4.dp),
                        contentAlignment = Alignment.TopStart,
                    ) { Lucide("X", 16.dp, W.zinc400) }
                }
                // The minute rules in this text are only displayed; nothing in this sheet computes
                // or enforces them.
                T(
                    "A podcast, an interview or a talk in, short clips out, " +
                        "captioned and ready to post. Clip minutes are the length " +
                        "of the part you clip, at least 5 a video. " +
                        "60 minutes of video free every month " +
                        "on any plan; a pack adds more and never expires.",
                    12.5f,
                    W.zinc400,
                    modifier = Modifier.padding(top = 8.dp),
                    leading = 1.625f,
                )
                Column(
                    Modifier.padding(top = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // hero is an exact string match against best. If no pack type matches, no card
                    // is highlighted; if several share that type, all of them are.
                    Tiers.CLIP_PACKS.forEach { pack ->
                        val hero = pack.type == best
                        // While checkout.paying is true, every card drops to 0.6 alpha and press
                        // is disabled, so a second pack cannot be started mid-payment. The hero
                        // card gets an amber fill with no border, and the others get a faint white
                        // fill and border.
                        Column(
                            Modifier.fillMaxWidth()
                                .graphicsLayer { alpha = if (checkout.paying) 0.6f else 1f }
                                .surface(
                                    if (hero) W.amber500 else W.white(0.04f),
                                    if (hero) null else W.white(0.08f),
                                    r12
                                )
                                .press(
                                    enabled = !checkout.paying,
                                    onClick = {
                                        Log.i("RentaroClips", "pack ${pack.type} pressed")
                                        // Catalogue only in the demo.
                                        if (ClipsDemo.active != null) return@press
                                        checkout.pay(pack.type) {
                                            // Runs only in the success callback, so onPaid
                                            // receives the pack type before the sheet is asked to
                                            // close.
                                            onPaid(pack.type)
                                            // Closing after payment hides the modal, but
                                            // CheckoutHost stays composed because it sits outside
                                            // CenterModal.
                                            onClose()
                                        }
                                    },
                                    shape = r12,
                                )
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalArrangement = Arrangement.Top,
                        ) {
                            // Text turns black on the amber hero card and white on the dark cards.
                            T(
                                Tiers.clipPackLabel(pack),
                                15f,
                                if (hero) W.black else W.white,
                                Wt.semibold,
                            )
                            // With a price label X, this reads "X + GST, paid once" when
                            // region.gstAdded is true and "X, paid once" otherwise.
                            T(
                                "${region.priceLabel(pack.type)}${if (region.gstAdded) " + GST" else ""}, paid once",
                                13f,
                                if (hero) W.black.copy(alpha = 0.75f) else W.zinc400,
                                modifier = Modifier.padding(top = 2.dp),
                            )
                        }
                    }
                }
                // Sits below the whole list, so a failure shows here whichever pack was pressed.
                CheckoutFailureNotice(checkout.error, checkout.failure, checkout.paying, Modifier.padding(top = 12.dp)) {}
                // Shown while checkout.awaitingTab is true, meaning payment continues in a
                // separate checkout tab.
                if (checkout.awaitingTab) T(
                    "Finish paying in the checkout tab. This updates by itself.",
                    12f,
                    W.zinc300,
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    align = TextAlign.Center,
                )
                // A Play purchase settling in the background.
                if (checkout.pending) T(
                    "Your purchase is pending. It unlocks on its own once Google Play completes it, so please do not pay again.",
                    12f,
                    W.zinc300,
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    align = TextAlign.Center,
                )
                // The confirming and checking states share one line whose wording comes from
                // checkout.label.
                if (checkout.confirming || checkout.checking) T(
                    checkout.label,
                    12f,
                    W.zinc300,
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    align = TextAlign.Center,
                )
            }
        }
    }
    // Placed outside CenterModal and not gated on open, so it is composed even while the sheet is
    // closed.
    CheckoutHost(checkout)
    }
}
