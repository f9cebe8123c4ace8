/*
 * Turns taps on the timeline strip into changes of editor and controller state. Each tap goes
 * through hit, which gets the tap position packed into one Long plus the strip width and returns
 * one Hit case; the when below then runs exactly one branch. Logging before and after runs only
 * when TouchDemo.log is set. Lists and layout values are held as State references and read when
 * the tap arrives, so the handler sees current sounds, layers and clips without being rebuilt. The
 * clip, sound, caption and empty-space branches each clear the layer pick first.
 */
package com.rentaro.app.ui.editor.shell

import android.view.View
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import com.rentaro.app.ui.design.haptic
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.LaneMode
import com.rentaro.app.ui.editor.Selection
import com.rentaro.app.ui.editor.TrackEditor
import com.rentaro.app.ui.editor.touch.TouchDemo
import com.rentaro.core.edit.LayerRows
import com.rentaro.core.edit.StripGestures
import com.rentaro.core.model.MainClip

/**
 * Tap handling for the timeline strip: finds what the tap struck and updates the selection,
 * the picked sound, clip or layer, or the play position accordingly.
 */
internal class TimelineStripTapHandler(
    val view: View,
    val editor: TrackEditor,
    val controller: EditorController,
    val soundsRef: State<List<LaneSound>>,
    val layersRef: State<List<LayerRows.Layer>>,
    val densityRef: State<Density>,
    val hasSoundsRef: State<Boolean>,
    val mainTopRef: State<Int>,
    val extraHeightRef: State<Int>,
    val durRef: State<Long>,
    val blocksRef: State<List<StripBlock?>>,
    val clipsRef: State<List<MainClip>>,
    val layerPackRef: State<LayerRows.Packed>,
    val layersTopRef: State<Int>,
    val density: Density,
    val pps: MutableFloatState,
    val holdPick: MutableState<Boolean>,
    val kfPicked: MutableState<Long?>,
) : PointerInputEventHandler {

    /**
     * The tap is packed with x's float bits in the upper 32 bits and y's in the lower 32, masked
     * so y's sign bits don't spill into x; supplying an empty onLongPress means a held press fires
     * no tap.
     */
    override suspend fun PointerInputScope.invoke() = detectTapGestures(
        // Long presses are ignored.
        onLongPress = { },
        onTap = { at ->
            val hit = hit(
                densityRef, hasSoundsRef, mainTopRef, extraHeightRef, durRef,
                controller, editor, blocksRef, clipsRef, soundsRef,
                layerPackRef, layersTopRef, layersRef, this@TimelineStripTapHandler.density, pps,
                (at.x.toRawBits().toLong() shl 32) or (at.y.toRawBits().toLong() and 0xffffffffL), size.width.toFloat(),
            )
            if (TouchDemo.log) stripLog("tap at ${at.x.toInt()} ${at.y.toInt()} (strip px): ${hit.javaClass.simpleName}${when (hit) {
                is Hit.Clip -> " ${hit.id}"
                is Hit.Sound -> " ${hit.id}"
                is Hit.Layer -> " ${hit.key}"
                else -> ""
            }}")
            when (hit) {
                is Hit.KfMark -> {
                    // Pick the keyframe and seek to it within its clip.
                    haptic(view)
                    // The keyframe is remembered even if the clip has no span, in which case the
                    // play position stays put.
                    kfPicked.value = hit.t
                    editor.spans()[hit.clipId]?.let {
                        // The seek target is the span's outA plus the keyframe time, e.g. outA
                        // 2000 and t 350 give 2350.
                        val at = it.outA + hit.t
                        controller.seek(Math.round(at))
                    }
                }
                is Hit.Clip -> {
                    editor.soundId = null
                    editor.clearLayer()
                    // Tapping the clip that is already picked while the selection is a clip
                    // deselects it; any other tap selects the tapped clip.
                    if (editor.clipId == hit.id && controller.selection is Selection.Clip) {
                        editor.selectClip(null)
                    } else {
                        editor.selectClip(hit.id)
                    }
                }
                is Hit.Sound -> {
                    // The sound is looked up before any state changes; if the id is missing, the
                    // sound is still picked but no seek happens.
                    val sound = soundsRef.value.firstOrNull { it.id == hit.id }
                    editor.clearLayer()
                    editor.soundId = hit.id
                    if (controller.selection != Selection.None) controller.clearSelection()
                    editor.clipId = null
                    // Seeks to the sound's start plus its hitMs offset, e.g. 4000 plus 120 lands
                    // at 4120.
                    if (sound != null) controller.seek(sound.startMs + sound.hitMs)
                }
                is Hit.Layer -> {
                    val layer = layersRef.value.firstOrNull { it.key == hit.key }
                    // Re-tapping the layer already selected, or one no longer in the list, does
                    // nothing, not even haptics.
                    if (layer != null && editor.selectedLayer()?.key != hit.key) {
                        haptic(view)
                        editor.pickLayer(layer)
                    }
                }
                is Hit.Block -> {
                    // A tap on a caption selects it, or toggles it while several are picked.
                    haptic(view)
                    editor.soundId = null
                    editor.clearLayer()
                    val selection = controller.selection
                    // Toggling applies only in line mode with a line selection that already holds
                    // more than one caption, or while holdPick is set; otherwise a single picked
                    // caption is replaced.
                    if (controller.laneMode == LaneMode.LINES && selection is Selection.Lines &&
                        (selection.indices.size > 1 || holdPick.value)
                    ) {
                        // Several or holding: the tap toggles only this caption within.
                        val toggled = StripGestures.toggle(selection.indices, hit.index)
                        // An empty result becomes Selection.None rather than an empty Lines
                        // selection; the log prints indices one-based, so index 0 appears as
                        // caption 1.
                        controller.selection = if (toggled.isEmpty()) Selection.None else Selection.Lines(toggled)
                        stripLog(
                            "tap caption ${hit.index + 1} while picking: now ${toggled.map { it + 1 }}",
                        )
                    } else if (controller.laneMode == LaneMode.LINES) {
                        // Replace the selection with the tapped caption.
                        controller.selectLine(hit.index)
                    } else {
                        // In any other lane mode the index refers to controller.words, and an
                        // index past the end selects nothing.
                        controller.words.getOrNull(hit.index)?.let { controller.selectWord(it.id) }
                    }
                }
                // The caption handle does nothing at all: nothing starts, nothing stops.
                is Hit.Grip, is Hit.ClipGrip -> Unit
                // The layers grip does nothing either.
                is Hit.LayerGrip -> Unit
                Hit.Plus -> {
                    // Add a caption at the end.
                    haptic(view)
                    controller.addCaptionAtEnd()
                }
                // Nothing at all: clear everything.
                Hit.Empty -> {
                    // Clears the controller selection and every editor pick: sound, clip and
                    // layer.
                    controller.clearSelection()
                    editor.soundId = null
                    editor.clipId = null
                    editor.clearLayer()
                }
            }
            if (TouchDemo.log) stripLog("after the tap: selection ${controller.selection}, clip ${editor.clipId}, sound ${editor.soundId}, ${controller.project.captions.size} captions")
        },
    )
}
