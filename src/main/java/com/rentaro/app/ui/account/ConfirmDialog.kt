/*
 * Two composables: a modal confirmation overlay that dims the screen and offers Cancel and OK, and
 * a full-width bordered container. In the dialog, the back gesture, a tap on the backdrop and the
 * Cancel button all call onCancel, while only OK calls onOk. The dialog holds no state, so hiding
 * it is up to the caller's callbacks.
 */
package com.rentaro.app.ui.account

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r16
import com.rentaro.app.ui.design.surface

@Composable
internal fun ConfirmDialog(text: String, onCancel: () -> Unit, onOk: () -> Unit) {
    // While the dialog is composed, back is intercepted and routed to onCancel instead of leaving
    // the screen.
    BackHandler { onCancel() }
    // The backdrop fills the screen and gets a press handler bound to onCancel, so tapping outside
    // the card cancels.
    Box(
        modifier = Modifier.fillMaxSize().background(W.black(.70f)).then(Modifier.press(pressScale = 1f, onClick = onCancel)).padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The card's no-op press handler keeps taps on its body from reaching the backdrop's
        // onCancel.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .surface(W.paywallCard, W.white(.10f), r16)
                .then(Modifier.press(pressScale = 1f, onClick = {})) // swallow
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            ) {
            T(text, 13f, W.Zinc200, leading = 1.5f)
            // spacedBy with Alignment.End packs both buttons against the right edge with 10dp
            // between them.
            Row(
                Modifier.fillMaxWidth().padding(top = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
                verticalAlignment = Alignment.Top,
            ) {
                GreyBtn("Cancel", padH = 16, padV = 8, size = 12f, onClick = onCancel)
                AmberBtn("OK", padH = 20, padV = 8, size = 12f, onClick = onOk)
            }
        }
    }
}

@Composable
fun Card(
    modifier: Modifier = Modifier,
    padding: Int = 24,
    bg: Color = W.white(.02f),
    border: Color = W.white(.07f),
    content: @Composable () -> Unit,
) {
    // The caller's modifier comes first and padding comes last, so padding sits inside the surface
    // and border.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .surface(bg, border, r16)
            .padding(padding.dp),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}
