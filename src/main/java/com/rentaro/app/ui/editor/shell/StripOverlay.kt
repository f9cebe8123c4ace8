/*
 * Draws the editor's timeline strip with the playhead held at the horizontal centre, so a time
 * maps to screen x as centre plus (time minus playhead) times pixels per millisecond. hitKx
 * applies that mapping to a point inside a clip span. drawStripOverlay takes one of two paths. On
 * API 29 and above with a hardware-accelerated canvas, it hands the body to TimelineBodyCache
 * under a list of keys and a recording lambda, then calls paintTimelineStrip. On any other canvas
 * it calls only paintTimelineStrip. Either way the playhead is drawn last.
 */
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
    waveform: FloatArray,
    clipExtra: Int,
    clip: MainClip?,
    editor: TrackEditor,
    pickedLayers: Set<String>,
    selectedLayer: LayerRows.Layer?,
    layersTop: Int,
    blocks: List<StripBlock?>,
    cache: TimelineBodyCache,
    basePxPerMsState: MutableFloatState,
    kfPickedState: MutableState<Long?>,
    trimShiftState: MutableState<Pair<String, Double>?>,
    trimState: MutableState<Triple<String, Long, Long>?>,
    measurer: TextMeasurer,
    spinnerAngle: State<Float>?,
    showSounds: Boolean,
    sounds: List<LaneSound>,
    packed: LayerRows.Packed,
    layers: List<LayerRows.Layer>,
    clipTop: Int,
    totalDurMs: Long,
    clips: List<MainClip>,
    spans: Map<String, MainTrack.Span>,
    words: List<TWord>,
    layerLabels: Map<String, String>,
    editSegs: List<EditSeg>,
    thumbCache: HashMap<String, ImageBitmap?>,
) {
    // Uses the same pxPerMs helper as hitKx, so tap positions from hitKx line up with what is
    // painted here.
    val pxPerMs = pxPerMs(density, basePxPerMsState)
    // Read once so the active-band search, the cache keys and both paint calls all use one
    // playhead time for this frame.
    val positionMs = controller.positionMs
    val dp = density.density
    // The playhead time lands on this x. For example, with width 1000, span.outA 2000, offsetMs
    // 500, positionMs 2300 and 0.1 px/ms, hitKx gives 500 + 200 × 0.1 = 520.
    val centreX = size.width / 2f
    val nativeCanvas = drawContext.canvas.nativeCanvas
    // Both conditions must hold for the cached path. Otherwise each frame paints the whole strip
    // directly.
    if (Build.VERSION.SDK_INT >= 29 && nativeCanvas.isHardwareAccelerated) {
        // Index of the band holding the playhead, -1 when none does.
        val activeIndex = blocks.indexOfFirst { it != null && positionMs <= it.e && it.s <= positionMs }
        // Everything the cached body depends on; a change in any of these rebuilds it.
        val cacheKeys = listOf(
            controller.stripKey, controller.selection, controller.laneMode, zoomDpOf(basePxPerMsState),
            strip?.version, waveform, size, clipExtra, clip?.id,
            editor.soundId, controller.realigning, clip?.kf, longOf(kfPickedState),
            pairOfStringDouble(trimShiftState), pickedLayers, selectedLayer?.key, tripleOf(trimState), layersTop,
            activeIndex, layoutDirection,
        )
        // The lambda forwards the recorder, plus the anchor time, centre x and width that the
        // cache passes in, to timelineStripRecord with the same inputs as the direct paint.
        cache.draw(nativeCanvas, cacheKeys, positionMs, pxPerMs, size.width, size.height) { rec, bodyAnchorMs, bodyCentreX, recordW ->
            timelineStripRecord(this, pxPerMs, dp, measurer, controller, blocks, spinnerAngle, showSounds, sounds,
                editor, packed, layersTop, layers, pickedLayers, selectedLayer, clipTop, clipExtra, totalDurMs, strip, clips,
                spans, clip, basePxPerMsState, positionMs, words, trimState, layerLabels,
                trimShiftState, editSegs, waveform, thumbCache, kfPickedState, rec, bodyAnchorMs, bodyCentreX, recordW)
        }
        // Still runs after the cache draw, with the live playhead time and centreX. Its final
        // argument is 2 here and 3 in the direct branch.
        paintTimelineStrip(this, pxPerMs, dp, measurer, controller, blocks, spinnerAngle, showSounds, sounds,
            editor, packed, layersTop, layers, pickedLayers, selectedLayer, clipTop, clipExtra, totalDurMs, strip, clips,
            spans, clip, basePxPerMsState, positionMs, words, trimState, layerLabels,
            trimShiftState, editSegs, waveform, thumbCache, kfPickedState, positionMs, centreX, 2)
    } else {
        paintTimelineStrip(this, pxPerMs, dp, measurer, controller, blocks, spinnerAngle, showSounds, sounds,
            editor, packed, layersTop, layers, pickedLayers, selectedLayer, clipTop, clipExtra, totalDurMs, strip, clips,
            spans, clip, basePxPerMsState, positionMs, words, trimState, layerLabels,
            trimShiftState, editSegs, waveform, thumbCache, kfPickedState, positionMs, centreX, 3)
    }

    // Playhead: a soft amber band, the gradient line, and a rotated square cap at the top.
    val glow = W.amber400.a(0.25f)
    // Serves both as the glow's half-width and as the cap's corner radius.
    val cornerPx = 3f * dp
    // Centred on the playhead. With density 2, it spans centreX − 6 to centreX + 6 over the full
    // height.
    drawRect(glow, Offset(centreX - cornerPx, 0f), Size(6f * dp, size.height))
    val lineBrush = Brush.verticalGradient(listOf(W.playheadTop, W.playheadBottom))
    // A 2 dp line centred on centreX, inside the wider glow.
    drawRect(lineBrush, Offset(centreX - 1f * dp, 0f), Size(2f * dp, size.height))
    val capHalf = 5f * dp
    // The pivot (centreX, 5 dp) is the centre of the 10 dp square drawn from (centreX − 5 dp, 0).
    // The square therefore turns in place into a diamond sitting on the line.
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
