/*
 * Shows a scrollable panel holding the editor for the item the track's inspector currently
 * selects, and builds a Keyer for a main clip. The scroll state is wrapped in StickyScroll and
 * provided through LocalSticky to the nested inspectors. clipKeyer converts the global playhead
 * into clip-local time using the clip's span.
 */
package com.rentaro.app.ui.editor.inspect

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.Inspector
import com.rentaro.app.ui.editor.touch.LocalSticky
import com.rentaro.app.ui.editor.touch.StickyScroll
import com.rentaro.app.ui.editor.touch.stickyContentOf
import com.rentaro.core.model.MainClip

@Composable
fun ItemInspector(ctl: EditorController) {
    val state = rememberScrollState()
    // Keyed on the scroll state, so recomposition reuses one StickyScroll.
    val scroll = remember(state) { StickyScroll(state) }
    CompositionLocalProvider(LocalSticky provides scroll) {
        Column(
            Modifier.fillMaxSize().background(W.styleSheet).verticalScroll(state)
                .then(stickyContentOf(scroll)).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            when (val ins = ctl.track.inspector) {
                is Inspector.Clip -> ClipInspector(ctl, ins.id)
                is Inspector.Adjustment -> AdjustmentInspector(ctl, ins.id)
                is Inspector.Audio -> SoundInspector(ctl, ins.id)
                is Inspector.Overlay -> OverlayInspector(ctl, ins.id)
                // With nothing selected, the column stays empty.
                null -> {}
            }
        }
    }
}

fun clipKeyer(ctl: EditorController, c: MainClip): Keyer {
    val sp = ctl.track.spans()[c.id]
    // offsetMs 는 클립 span 의 outA 를 기준으로 한 현재 재생 위치
    val ancMs = sp?.outA?.toLong() ?: 0L
    // A missing span gives 0 for both anchor and length; otherwise outA 2000 and outB 5000 give a
    // length of 3000.
    val totalMs = sp?.let { (it.outB - it.outA).toLong() } ?: 0L
    // With the playhead at 3500 and outA 2000, t is 1500. seekLocal adds the anchor back before
    // seeking.
    return Keyer(
        kf = c.kf,
        t = ctl.positionMs - ancMs,
        lenMs = totalMs,
        writeKf = { m -> ctl.track.patchClip(c.id, "kf-${c.id}") { it.copy(kf = m) } },
        seekLocal = { off -> ctl.seek(ancMs + off) },
    )
}
