/*
 * Shows the controller's small sheets as overlays inside a Box, driven by `ctl.smallSheet`.
 * Whenever a sheet is open, a scrim fades in, and tapping it sets `smallSheet` to null.
 * `EDIT_TEXT` drops from the top as `EditCard`, and every other sheet springs up from the bottom.
 * The scrim is declared first, so the cards draw above it.
 */
package com.rentaro.app.ui.editor.shell

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.rentaro.app.ui.design.Ease
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.SmallSheet
import kotlin.math.sqrt

/**
 * No `WORD_COLOURS` entry equals this: each has alpha FF, since `toInt` keeps the low 32 bits of
 * the Long literal.
 */
private const val ANY_COLOUR = Int.MIN_VALUE

// ARGB word colours, stored as Int.
private val WORD_COLOURS: List<Int> = listOf(
    0xFFFACC15, 0xFFF87171, 0xFF4ADE80, 0xFFA78BFA, 0xFFFB923C,
    0xFF38BDF8, 0xFFF472B6, 0xFFFFFFFF, 0xFFE4E4E7, 0xFF6B7280,
).map { it.toInt() }

@Composable
fun BoxScope.SmallSheets(ctl: EditorController) {
    // This value is read once, so the scrim strength and all three visibility checks agree within
    // a composition.
    val smallSheet = ctl.smallSheet
    // Word colour and size sheets use a lighter scrim.
    val scrim = if (smallSheet == SmallSheet.WORD_COLOUR || smallSheet == SmallSheet.WORD_SIZE) 0.15f else 0.6f
    // Scrim; tapping it closes the sheet.
    AnimatedVisibility(
        visible = smallSheet != null,
        modifier = Modifier.matchParentSize(),
        enter = fadeIn(tween(150)), exit = fadeOut(tween(150)),
    ) {
        // A null indication means the tap shows no ripple, and `remember` keeps one interaction
        // source across recompositions.
        Box(
            Modifier.fillMaxSize()
                .background(W.black(scrim))
                .clickable(remember { MutableInteractionSource() }, null) { ctl.smallSheet = null },
        )
    }
    // Starting at minus the full height places the card just above the top edge before it slides
    // in.
    AnimatedVisibility(
        visible = smallSheet == SmallSheet.EDIT_TEXT,
        modifier = Modifier.align(Alignment.TopCenter),
        enter = slideInVertically(tween(260, easing = Ease.out)) { -it },
        exit = slideOutVertically(tween(200)) { -it },
    ) { EditCard(ctl) }
    // The damping ratio works out to 36/(2·√360) ≈ 36/37.95 ≈ 0.95 with stiffness 360, so the
    // sheet settles with almost no overshoot.
    AnimatedVisibility(
        visible = smallSheet != null && smallSheet != SmallSheet.EDIT_TEXT,
        modifier = Modifier.align(Alignment.BottomCenter),
        enter = slideInVertically(spring(36f / (2f * sqrt(360f)), 360f)) { it },
        exit = slideOutVertically(tween(200)) { it },
    ) {
        // When the sheet closes, the exit animation keeps composing this, so `smallSheet` may be
        // null here.
        smallSheetsContent(smallSheet, ctl)
    }
}
