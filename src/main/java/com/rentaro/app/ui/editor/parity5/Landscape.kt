package com.rentaro.app.ui.editor.parity5

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.hairline

/* ═══════════════════════════════════════════════════════════════════════════
   Landscape layout.

   The top bar spans the full width. Below it, the canvas column (canvas bar
   and live preview) sits on the LEFT taking the remaining width; a
   fixed-width GUTTER of `sideW` dp on the RIGHT stacks the lower tool panel
   above the bottom bar.
   ─────────────────────────────────────────────────────────────────────────── */

@Composable
fun LandscapeEditor(
    sideW: Int,
    top: @Composable () -> Unit,
    canvasBar: @Composable () -> Unit,
    preview: @Composable () -> Unit,
    lower: @Composable () -> Unit,
    bottomBar: @Composable () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        top()
        // The fixed-width gutter is measured first and the canvas column gets what remains, e.g.
        // 900 dp wide with sideW 320 leaves 580 dp for the canvas.
        Row(Modifier.fillMaxWidth().weight(1f)) {
            // ── Canvas column (left) ──
            Column(Modifier.weight(1f).fillMaxHeight()) {
                canvasBar()
                // Black inset around the preview.
                Box(
                    Modifier.fillMaxWidth().weight(1f)
                        .background(W.black)
                        .padding(6.dp),
                    contentAlignment = Alignment.Center,
                ) { preview() }
            }
            // ── Gutter (right) — lower tool panel and bottom bar ──
            Column(
                Modifier.width(sideW.dp).fillMaxHeight()
                    .hairline(color = W.white(0.06f), left = true),
            ) {
                // Weight gives the tool panel only the height the bottom bar leaves, and clipping
                // stops a taller panel from drawing over the bottom bar.
                Box(Modifier.fillMaxWidth().weight(1f).clipToBounds(), contentAlignment = Alignment.TopStart) {
                    lower()
                }
                // Unweighted, so it keeps its own height at the foot of the gutter.
                bottomBar()
            }
        }
    }
}
