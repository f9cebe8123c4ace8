package com.rentaro.app.ui.editor.shell

import android.os.Build
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.TrackEditor
import com.rentaro.core.edit.LayerRows
import androidx.compose.ui.graphics.ImageBitmap
import com.rentaro.core.model.EditSeg
import com.rentaro.core.model.TWord
import com.rentaro.core.model.MainClip
import com.rentaro.core.model.MainTrack
import java.util.HashMap

/** Screen x of the point [offsetMs] into [span], measured from the playhead at the strip's centre. */
internal fun hitKx(
    width: Float,
    span: MainTrack.Span,
    controller: EditorController,
    density: Density,
    basePxPerMsState: MutableFloatState,
    offsetMs: Long,
): Float =
    width / 2f + (span.outA + offsetMs - controller.positionMs).toFloat() * pxPerMs(density, basePxPerMsState)

/**
 * Draws the strip body (through [cache] when the canvas is hardware accelerated, directly otherwise)
 * and then the playhead on top of it.
 */
internal fun DrawScope.drawStripOverlay(
    controller: EditorController,
    density: Density,
    strip: ThumbStrip?,
    thumbSlots: FloatArray,
    slotCount: Int,
    clip: MainClip?,
    editor: TrackEditor,
    multi: Set<String>,
    layer: LayerRows.Layer?,
    packedRows: Int,
    order: List<StripBlock?>,
    cache: TimelineBodyCache,
    basePxPerMsState: MutableFloatState,
    liveWeldState: MutableState<Long?>,
    countdownEditKeyState: MutableState<Pair<String, Double>?>,
    liveOffsetState: MutableState<Triple<String, Long, Long>?>,
    measurer: TextMeasurer,
    rowsState: State<Float>?,
    looping: Boolean,
    ruler: List<LaneSound>,
    packed: LayerRows.Packed,
    clusters: List<LayerRows.Layer>,
    stripRows: Int,
    totalDurMs: Long,
    cues: List<MainClip>,
    spanRows: Map<String, MainTrack.Span>,
    idleOrder: List<TWord>,
    parsedLayers: Map<String, String>,
    labelParts: List<EditSeg>,
    cueNearest: HashMap<String, ImageBitmap?>,
) {
    val pxPerMs = pxPerMs(density, basePxPerMsState)
    // Read once so the active band, the cache and every paint call agree on the same playhead
    // time.
    val positionMs = controller.positionMs
    val dp = density.density
    val centreX = size.width / 2f
    val nativeCanvas = drawContext.canvas.nativeCanvas
    // The cache is used only on API 29 or later with a hardware-accelerated canvas. Any other
    // canvas repaints the full body on every draw through the else branch.
    if (Build.VERSION.SDK_INT >= 29 && nativeCanvas.isHardwareAccelerated) {
        // Index of the band holding the playhead, -1 when none does.
        val activeIndex = order.indexOfFirst { it != null && positionMs <= it.e && it.s <= positionMs }
        // Everything the cached body depends on; a change in any of these rebuilds it.
        val cacheKeys = listOf(
            controller.stripKey, controller.selection, controller.laneMode, zoomDpOf(basePxPerMsState),
            strip?.version, thumbSlots, size, slotCount, clip?.id,
            editor.soundId, controller.realigning, clip?.kf, longOf(liveWeldState),
            pairOfStringDouble(countdownEditKeyState), multi, layer?.key, tripleOf(liveOffsetState), packedRows,
            activeIndex, layoutDirection,
        )
        // The block paints at the anchor time and centre x that the cache passes in, not at the
        // current position, so the cached body can be reused as the playhead moves.
        cache.draw(nativeCanvas, cacheKeys, positionMs, pxPerMs, size.width, size.height) { rec, bodyAnchorMs, bodyCentreX, recordW ->
            timelineStripRecord(this, pxPerMs, dp, measurer, controller, order, rowsState, looping, ruler,
                editor, packed, packedRows, clusters, multi, layer, stripRows, slotCount, totalDurMs, strip, cues,
                spanRows, clip, basePxPerMsState, positionMs, idleOrder, liveOffsetState, parsedLayers,
                countdownEditKeyState, labelParts, thumbSlots, cueNearest, liveWeldState, rec, bodyAnchorMs, bodyCentreX, recordW)
        }
        // This second paint uses the live position and centre and lands on top of the cached body.
        paintTimelineStrip(this, pxPerMs, dp, measurer, controller, order, rowsState, looping, ruler,
            editor, packed, packedRows, clusters, multi, layer, stripRows, slotCount, totalDurMs, strip, cues,
            spanRows, clip, basePxPerMsState, positionMs, idleOrder, liveOffsetState, parsedLayers,
            countdownEditKeyState, labelParts, thumbSlots, cueNearest, liveWeldState, positionMs, centreX, 2)
    } else {
        paintTimelineStrip(this, pxPerMs, dp, measurer, controller, order, rowsState, looping, ruler,
            editor, packed, packedRows, clusters, multi, layer, stripRows, slotCount, totalDurMs, strip, cues,
            spanRows, clip, basePxPerMsState, positionMs, idleOrder, liveOffsetState, parsedLayers,
            countdownEditKeyState, labelParts, thumbSlots, cueNearest, liveWeldState, positionMs, centreX, 3)
    }

    // Playhead: a soft amber band, the gradient line, and a rotated square cap at the top.
    val glow = W.amber400.a(0.25f)
    // Also used as the glow's half-width, which centres the 6dp band on the playhead. At density 2
    // it spans centreX - 6 to centreX + 6 px.
    val cornerPx = 3f * dp
    drawRect(glow, Offset(centreX - cornerPx, 0f), Size(6f * dp, size.height))
    val lineBrush = Brush.verticalGradient(listOf(W.playheadTop, W.playheadBottom))
    // The offset of -1dp centres the 2dp line on centreX.
    drawRect(lineBrush, Offset(centreX - 1f * dp, 0f), Size(2f * dp, size.height))
    val capHalf = 5f * dp
    // The pivot is the centre of the 10dp square, so the cap turns in place into a diamond on the
    // line.
    rotate(45f, Offset(centreX, capHalf)) {
        val capSize = 10f * dp
        drawRoundRect(
            W.amber400,
            Offset(centreX - capHalf, 0f),
            Size(capSize, capSize),
            CornerRadius(cornerPx, cornerPx),
        )
    }
}
