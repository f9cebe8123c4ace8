/*
 * Two composables: a pulsing loading placeholder sized per tab, and an amber button whose row
 * holds an optional spinner, a text label and an optional trailing icon. The placeholder fades its
 * whole column with one shared infinite transition. The button dims itself when disabled and hands
 * its click handler to press.
 */
package com.rentaro.app.ui.account

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.animation.core.RepeatMode
import com.rentaro.app.ui.common.LoaderSpin
import com.rentaro.app.ui.common.TA
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R12
import com.rentaro.app.ui.design.R16
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.surface

// Pulsing placeholder blocks; the overview tab shows two, other tabs one.
@Composable internal fun Skeletons(tab: Tab) {
  val t = rememberInfiniteTransition(label = "pulse")
  // Alpha runs from 1 to 0.5 over 1000 ms, then reverses, looping forever.
  val a by t.animateFloat(1f, 0.5f, infiniteRepeatable(tween(1000), RepeatMode.Reverse), label = "a")
  // Setting alpha on the column's layer makes every block pulse in step.
  Column(Modifier.graphicsLayer { alpha = a }, verticalArrangement = Arrangement.spacedBy(16.dp)) {
    // Heights are in dp. The overview tab gets 176 and 160 with a 16 dp gap between them; any
    // other tab gets a single 224 block.
    val blocks = if (tab == Tab.OVERVIEW) listOf(176, 160) else listOf(224)
    for (h in blocks) Box(Modifier.fillMaxWidth().height(h.dp).background(W.white(0.06f), R16))
  }
}

/**
 * The enabled flag is passed to press and also drops the button's alpha to 0.6. Padding is applied
 * after surface and press, so it sits inside the drawn and pressable area.
 */
@Composable fun AmberBtn(label: String, enabled: Boolean = true, size: Float = 13f, padH: Int = 20, padV: Int = 10, trailing: String? = null, modifier: Modifier = Modifier, spin: Boolean = false, labelA: AnnotatedString? = null, onClick: () -> Unit) {
  Row(
    modifier.graphicsLayer { alpha = if (enabled) 1f else 0.6f }.surface(W.amber500, null, R12).press(enabled, 0.97f, shape = R12, onClick = onClick).padding(horizontal = padH.dp, vertical = padV.dp),
    horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically,
  ) {
    // The spinner is shown beside the label and does not replace it.
    if (spin) LoaderSpin(14.dp, W.black)
    // When labelA is given it is used instead of label. Only the plain label is limited to two
    // lines.
    if (labelA != null) TA(labelA, size, W.black, Wt.bold, align = TextAlign.Center)
    else T(label, size, W.black, Wt.bold, align = TextAlign.Center, maxLines = 2)
    if (trailing != null) Lucide(trailing, 14.dp, W.black)
  }
}
