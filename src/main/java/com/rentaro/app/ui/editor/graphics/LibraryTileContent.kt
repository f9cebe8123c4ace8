package com.rentaro.app.ui.editor.graphics

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt

/**
 * Draws one library tile: the preview, then badges layered on top. It needs
 * BoxWithConstraintsScope for maxWidth and align.
 */
@Composable
internal fun androidx.compose.foundation.layout.BoxWithConstraintsScope.LibraryTileContent(
    density: androidx.compose.ui.unit.Density, id: String, palette: String,
    params: Map<String, Any?>, frame: Float?, editor: GraphicsEditor,
    badge: String?, meta: com.rentaro.render.graphics.GraphicsLibrary.Meta, heightDp: Int,
) {
    // heightDp is read as dp, so heightDp = 80 at density 2.0 gives h = 160 pixels, while the width fills the
    // tile.
    val w = with(density) { maxWidth.roundToPx() }; val h = with(density) { heightDp.dp.roundToPx() }
    // The node is rebuilt whenever id, width, height, palette, params or frame changes. It starts as null,
    // which shows the placeholder.
    val node by androidx.compose.runtime.produceState<android.graphics.RenderNode?>(null, id, w, h, palette, params, frame) {
        produceTile(editor, id, params, w, h, frame, palette)(this)
    }
    val current = node
    if (current == null) {
        // Pulsing placeholder while the preview node is being produced.
        val p by rememberInfiniteTransition("pulse").animateFloat(
            1f, 0.5f, infiniteRepeatable(tween(1000), RepeatMode.Reverse), "p",
        )
        androidx.compose.foundation.layout.Box(
            androidx.compose.ui.Modifier.fillMaxSize().alpha(p).background(W.white(0.03f)),
        )
    }
    else androidx.compose.foundation.layout.Box(
        androidx.compose.ui.Modifier.fillMaxSize().drawBehind {
            // A RenderNode can only be played back on a hardware-accelerated canvas.
            val nc = drawContext.canvas.nativeCanvas
            // On a software canvas the tile draws nothing.
            if (nc.isHardwareAccelerated) nc.drawRenderNode(current)
        },
    )

    // "Full screen" gets inverted colours (amber fill, black text), unlike other badge labels.
    if (badge != null) {
        androidx.compose.foundation.layout.Box(
            androidx.compose.ui.Modifier.align(Alignment.TopEnd).padding(4.dp).clip(
                androidx.compose.foundation.shape.RoundedCornerShape(4.dp),
            ).background(if (badge == "Full screen") W.amber400 else W.black(0.6f)).padding(horizontal = 4.dp, vertical = 1.dp),
        ) { T(badge, 9f, if (badge == "Full screen") W.black else W.amber200, Wt.Semibold, maxLines = 1) }
    }
    // Sits top-start so it never overlaps the label badge at top-end.
    if (meta.screen) {
        androidx.compose.foundation.layout.Box(
            androidx.compose.ui.Modifier.align(Alignment.TopStart).padding(4.dp).clip(
                androidx.compose.foundation.shape.RoundedCornerShape(4.dp),
            ).background(W.black(0.6f)).padding(2.dp),
        ) { Lucide("Monitor", 10.dp, W.amber300) }
    }
    // Always drawn, even while the preview is still loading.
    androidx.compose.foundation.layout.Box(
        androidx.compose.ui.Modifier.align(Alignment.BottomEnd).padding(4.dp).size(20.dp)
            .clip(androidx.compose.foundation.shape.CircleShape).background(W.amber400),
        contentAlignment = Alignment.Center,
    ) { Lucide("Plus", 12.dp, W.black) }

}
