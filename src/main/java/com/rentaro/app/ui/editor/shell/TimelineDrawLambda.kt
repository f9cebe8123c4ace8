/*
 * Wraps drawTimelineItem as a Function4 of a Canvas, a Long and two Floats. All timeline drawing
 * state is captured once in the constructor, and each invoke supplies only those four per-call
 * arguments, which are appended after the captured values.
 */
package com.rentaro.app.ui.editor.shell

import android.graphics.Canvas
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.TrackEditor
import com.rentaro.core.edit.LayerRows
import com.rentaro.core.model.MainClip
import com.rentaro.core.model.MainTrack
import kotlin.jvm.functions.Function4

/**
 * Live Compose holders such as pps, kfPicked, holdPick and tapState are stored as objects, so
 * drawTimelineItem receives the holders themselves rather than values fixed when this object was
 * built.
 */
class TimelineDrawLambda(
    val scope: DrawScope,
    val startPx: Float,
    val endPx: Float,
    val measurer: TextMeasurer,
    val controller: EditorController,
    val sounds: List<LaneSound>,
    val soundsRef: State<List<LaneSound>>,
    val hasSounds: Boolean,
    val blocks: List<StripBlock>,
    val editor: TrackEditor,
    val layerPack: LayerRows.Packed,
    val layersTop: Int,
    val layers: List<LayerRows.Layer>,
    val selectedKeys: Set<String>,
    val layer: LayerRows.Layer?,
    val mainTop: Int,
    val extraHeight: Int,
    val dur: Long,
    val strip: ThumbStrip,
    val clips: List<MainClip>,
    val spans: Map<Long, MainTrack.Span>,
    val clip: MainClip?,
    val pps: MutableFloatState,
    val offsetMs: Long,
    val kfs: List<KfMark>,
    val kfPicked: MutableState<Long>,
    val kfColors: Map<Long, Color>,
    val holdPick: MutableState<Boolean>,
    val marks: List<KfMark>?,
    val xs: FloatArray,
    val cache: HashMap<Long, ThumbStrip>,
    val tapState: MutableState<Long>,
) : Function4<Canvas, Long, Float, Float, Unit> {
    /**
     * Arguments are positional, so the order here must match drawTimelineItem's parameter list
     * exactly; a new captured field has to be inserted at the matching place, before p1 to p4.
     */
    override fun invoke(p1: Canvas, p2: Long, p3: Float, p4: Float) =
        drawTimelineItem(
            scope, startPx, endPx, measurer, controller, sounds, soundsRef, hasSounds,
            blocks, editor, layerPack, layersTop, layers, selectedKeys, layer, mainTop,
            extraHeight, dur, strip, clips, spans, clip, pps, offsetMs, kfs, kfPicked,
            kfColors, holdPick, marks, xs, cache, tapState,
            p1, p2, p3, p4,
        )
}
