/*
 * Draws the paywall card inside a parent that knows its own size, and sends the user's actions on
 * to pay and close. On each recomposition it reads credits, region, card note and the offer-shown
 * flag from their State holders. It passes these to Body along with a remembered callback for
 * choosing a pack. Choosing a pack calls pay, and tapping the corner icon calls close. Both calls
 * get the same offerTried, exitPct and offerShownState holders, so the buy and dismiss paths share
 * that mutable state.
 */
package com.rentaro.app.ui.paywall

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.rentaro.app.AppGraph
import com.rentaro.app.ui.common.SW
import com.rentaro.app.ui.common.swallowClicks
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r16
import com.rentaro.app.ui.design.r8
import com.rentaro.app.ui.design.surface
import com.rentaro.core.plan.BuyerRegion
import com.rentaro.core.plan.UserCredits
import com.rentaro.core.plan.VideoPackTest
import kotlinx.coroutines.CoroutineScope

/**
 * Accent colour for the hairline along the top edge of the card.
 */
private val ACCENT = SW.paywallCta

// Paywall card: scrollable body, an accent hairline along the top edge and a close button in the top-end corner.
@Composable
internal fun BoxWithConstraintsScope.paywallCard(
    state: CheckoutState,
    graph: AppGraph,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    context: PaywallContext,
    projectRef: String?,
    arm: VideoPackTest.Arm?,
    videoClean: suspend () -> Boolean,
    creditsState: State<UserCredits?>,
    note: String?,
    androidContext: Context,
    onPurchaseResult: (PaidWhat, PaymentResult?) -> Unit,
    regionState: State<BuyerRegion>,
    cardNoteState: State<String?>,
    offerShownState: MutableState<Boolean>,
    beforeState: MutableState<UserCredits?>,
    offerTried: MutableState<Boolean>,
    exitPct: MutableState<Int?>,
) {
    // The card is at most 448dp wide and at most 92% of the parent's maxHeight tall, so an 800dp
    // parent allows up to 736dp. The Column scrolls whatever does not fit.
    Box(
        modifier = Modifier
            .widthIn(max = 448.dp)
            .fillMaxWidth()
            .heightIn(max = maxHeight * 0.92f)
            .shadow(24.dp, r16)
            .surface(W.paywallCard, W.white(0.08f), r16)
            .swallowClicks()
    ) {
        // The padding comes after verticalScroll, so the 24dp inset scrolls with the content
        // rather than staying fixed at the card edge.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(24.dp)
        ) {
            // These values are read inside the Column's content, so a change to any of these State
            // holders recomposes this block.
            val credits = creditsState.value
            val region = regionState.value
            val cardNote = cardNoteState.value
            val offerShown = offerShownState.value
            // Only the PACK arm sets this; a null arm or any other arm gives false.
            val isPackArm = arm == VideoPackTest.Arm.PACK
            // The lambda is rebuilt only when one of the listed keys changes, so Body receives the
            // same callback instance between those changes.
            val onSelectPack: (String) -> Unit = remember(
                creditsState, state, projectRef, graph, androidContext, scope, videoClean, onPurchaseResult, onDismiss
            ) {
                { packId: String ->
                    pay(
                        state, projectRef, creditsState, beforeState, graph, androidContext, scope, videoClean,
                        onPurchaseResult, onDismiss, offerShownState, offerTried, exitPct, packId
                    )
                }
            }
            // Body is given the values read above, not the State holders themselves.
            Body(graph, context, note, credits, region, cardNote, offerShown, state, isPackArm, onSelectPack)
        }

        // Drawn after the Column in the same Box, so this 1dp line sits on top at the card's top
        // edge. It fades to transparent at both ends, with a translucent accent in the middle.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(
                    Brush.horizontalGradient(
                        listOf(Color.Transparent, ACCENT.copy(alpha = 0.4392157f), Color.Transparent)
                    )
                )
        )

        // Remembered on its keys, like onSelectPack, so press gets a stable handler.
        val onClose: () -> Unit = remember(state, graph, scope, onDismiss) {
            { close(state, graph, scope, onDismiss, offerTried, exitPct, offerShownState) }
        }
        // As the last child, this button is drawn above the body. The inner 6dp padding surrounds
        // the 16dp icon, giving a 28dp press area, and the outer 12dp sets it in from the corner.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(12.dp)
                .press(shape = r8, onClick = onClose)
                .padding(6.dp)
        ) {
            Lucide("X", 16.dp, W.zinc500)
        }
    }
}
