/*
 * Draws one template as a tappable card with a caption. The 9:16 card shows either a poster with a
 * preview video or a centred text sample, plus an optional badge and a check mark when the
 * template is active. The name sits below, with an optional variant line. For tiles without a
 * sample, a gesture loop sets a tapped flag, and TilePreviewVideo plays only while the tile is
 * active or tapped and sheetShown() is true. A tap anywhere on the column calls onPick.
 */
package com.rentaro.app.ui.editor.style

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r12
import com.rentaro.app.ui.editor.shell.sheetShown
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
internal fun Tile(tpl: TemplateCatalogue.Tpl, active: Boolean, variant: String?, onPick: () -> Unit) {
    val ctx = LocalContext.current
    // Keyed on tpl.id, so a tile recomposed for a different template starts untapped.
    var tapped by remember(tpl.id) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Tiles without a text sample track presses, so their preview can play
    // while the tile is touched.
    val touchTracking = if (tpl.sample == null) {
        Modifier.pointerInput(tpl.id) {
            // Held across gestures inside this pointerInput block, so a new press can cancel a
            // reset from the previous gesture that has not run yet.
            var release: Job? = null
            awaitEachGesture {
                // Passing requireUnconsumed = false means the press still registers when another
                // pointer handler has already consumed the down event.
                awaitFirstDown(requireUnconsumed = false)
                release?.cancel()
                tapped = true
                // Returns on release or on cancellation, and in both cases the reset below is
                // launched.
                waitForUpOrCancellation()
                // The reset runs as a stored Job, so the next press's cancel() can stop it before
                // it clears the flag.
                release = scope.launch { tapped = false }
            }
        }
    } else {
        Modifier
    }
    // touchTracking comes before press in the chain, so both see the same gesture; a tap still
    // reaches onPick.
    Column(Modifier.then(touchTracking).press(pressScale = 1f, onClick = onPick)) {
        // The ring and shadow come before clip, so they can draw outside the rounded clip; the
        // backgrounds and image come after it, so they are cut to r12. Sample tiles get a
        // transparent base with a gradient on top, while poster tiles get a solid dark fill.
        Box(
            Modifier.fillMaxWidth().aspectRatio(9f / 16)
                .then(if (active) Modifier.activeRing() else Modifier)
                .then(
                    if (active)
                        Modifier.shadow(
                            9.dp,
                            r12,
                            ambientColor = Color(0x29F59E0B),
                            spotColor = Color(0x29F59E0B),
                        )
                    else Modifier
                )
                .clip(r12)
                .background(if (tpl.sample == null) Color(0xFF0B0B0E) else Color.Transparent)
                .then(
                    if (tpl.sample != null)
                        Modifier.background(Brush.linearGradient(listOf(Color(0xFF0F0F16), Color(0xFF09090F))))
                    else Modifier
                )
                .border(1.dp, if (active) W.amber400 else W.white(0.07f), r12),
            contentAlignment = Alignment.TopStart,
        ) {
            if (tpl.sample == null) {
                // AI edit tiles show their card on top of the poster.
                AiEditCards.of(tpl.id)?.let { AiEditCard(it) }
                // The cached poster if there is one, otherwise load it.
                val still = Posters.cached(tpl.id) ?: produceState<android.graphics.Bitmap?>(null, tpl.id) {
                    value = Posters.load(ctx, tpl.id)
                }.value
                still?.let { bm ->
                    val image = remember(bm) { bm.asImageBitmap() }
                    androidx.compose.foundation.Image(
                        image,
                        null,
                        Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
                // Only the active or touched tile plays its preview, and only
                // while the sheet is shown.
                TilePreviewVideo(
                    tpl.id,
                    (active || tapped) && sheetShown(),
                )
            } else {
                // The 8dp side padding keeps wrapped sample text off the card edges.
                Box(Modifier.fillMaxSize().padding(horizontal = 8.dp), Alignment.Center) {
                    T(tpl.sample, 11f, W.white, Wt.bold, leading = 1.2f, align = TextAlign.Center)
                }
            }
            // The badge lands at the top-left through the box's TopStart alignment, and
            // RoundedCornerShape(50) makes it a pill.
            tpl.badge?.let { badge ->
                Box(
                    Modifier.padding(6.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Brush.linearGradient(listOf(Color(0xFFFF6900), Color(0xFFF54900))))
                        .padding(horizontal = 6.dp, vertical = 3.dp),
                ) { T(badge, 8f, W.white(0.95f), Wt.bold, leading = 1f) }
            }
            // The check mark goes top-right, away from the badge at top-left.
            if (active) {
                Box(
                    Modifier.align(Alignment.TopEnd).padding(6.dp).size(16.dp)
                        .clip(CircleShape).background(W.emerald500),
                    Alignment.Center,
                ) { T("✓", 9f, W.white, Wt.bold, leading = 1f) }
            }
        }
        // The name is limited to one line and turns amber on the active tile.
        T(
            tpl.name, 11f,
            if (active) W.amber300 else W.zinc300,
            Wt.semibold,
            Modifier.padding(start = 2.dp, top = 6.dp, end = 2.dp),
            leading = 1.25f, maxLines = 1,
        )
        // The variant caption appears only when a variant is given.
        variant?.let { T(it, 9.5f, W.zinc500, modifier = Modifier.padding(horizontal = 2.dp), maxLines = 1) }
    }
}
