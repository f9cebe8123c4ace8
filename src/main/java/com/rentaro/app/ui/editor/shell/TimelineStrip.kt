/*
 * Draws the editor's timeline strip: the film scrolls under a playhead fixed at the horizontal
 * centre, with an optional sound lane, packed layer rows and the main clip track stacked by dp
 * offsets computed from the controller's state. On each composition it derives caption blocks (per
 * line or per word), sound-lane entries and layer geometry from EditorController, memoising the
 * costly ones on ctl.stripKey, and passes everything to drawStripOverlay on one Canvas. Two
 * pointerInput handlers share the surface: TimelineStripTapHandler and an inline drag that scrubs
 * by seeking and then flings. Both restart only when the lane mode or block count changes, so they
 * read live values through rememberUpdatedState holders. When TouchDemo.log is on, the strip
 * records its window position and debounced effects log the screen coordinates of blocks, clips,
 * sounds, layers and keyframe diamonds.
 */
package com.rentaro.app.ui.editor.shell

import kotlinx.coroutines.launch
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.foundation.gestures.awaitFirstDown
import android.util.Log
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.LaneMode
import com.rentaro.app.ui.editor.Selection
import com.rentaro.app.ui.editor.touch.TouchDemo
import com.rentaro.core.align.RealignPlan
import com.rentaro.core.edit.KfMarks
import com.rentaro.core.edit.LayerRows
import com.rentaro.core.model.Sfx
import com.rentaro.core.sfx.SfxLibrary
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

private const val KF_HOLD_MS = 450L

private var lastTrimLog: String? = null

@Composable
fun TimelineStrip(
    ctl: EditorController,
    thumbs: ThumbStrip?,
    waveform: FloatArray?,
    extraHeight: Int = 0,
) {
    val density = LocalDensity.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // Keeps up to 64 text layouts cached, so block and layer labels are not remeasured on every
    // frame.
    val measure = rememberTextMeasurer(64)
    val ppsState = remember { mutableFloatStateOf(80f) }
    // The logs convert this with pps * density / 1000 to screen px per ms, so it acts as dp per
    // second. At the default 80 and density 2.5, one millisecond spans 0.2 px.
    var pps by ppsState   // px / second
    val pulse = remember { Animatable(0f) }
    val tr = ctl.track
    val hasSounds = ctl.hasSfx
    // The vertical bands stack as sound lane, layer rows, then main track. With sounds and a layer
    // height of 54, layersTop is 90, mainTop is 144 and totalH is 194 + extraHeight. The main
    // track therefore gets 50 + extraHeight dp below mainTop.
    val laneH = if (hasSounds) 26 else 0
    val layerPack = ctl.layerPack
    val layerH = LayerRows.heightDp(layerPack.rows)
    val layersTop = laneH + 64
    val mainTop = layersTop + layerH
    val totalH = laneH + 114 + layerH + extraHeight
    // Memoised on the strip key.
    val layers =
        remember(ctl.stripKey) { LayerRows.layersOf(ctl.project) }
    // Keyed on the same stripKey as layers, so every label map entry matches a layer in the list
    // it was built from.
    val layerLabels =
        remember(ctl.stripKey) {
            layers.associate { it.key to layerLabel(ctl, it) }
        }
    val selInstance = tr.selectedLayer()
    // Keys of every selected layer. Both the drawing and the layer log star these.
    val pickedLayers = layers.filter { tr.isLayerSelected(it) }.map { it.key }.toSet()
    val kfSheet = remember { mutableStateOf<Pair<String, Long>?>(null) }
    // Read during composition so a new thumbnail version recomposes the strip.
    thumbs?.version
    val peakTextCache =
        remember { HashMap<String, Any>() }
    val bodyCache =
        remember { TimelineBodyCache() }
    val words = ctl.words
    val lines = ctl.lines
    // Held at 1 ms or more so the scrub clamp 0..dur and the drawn track always have a positive
    // span.
    val dur = ctl.outDurationMs.coerceAtLeast(1)
    val tl = tr.clips
    val editSegs = tr.segs
    // Maps a clip id to its span on the output timeline. outA and outB are read as output
    // milliseconds below. It is only recomputed when stripKey changes.
    val spans =
        remember(ctl.stripKey) { tr.spans() }
    // Null unless the current selection is a clip. Keyframe state and the diamond log follow this
    // value.
    val selClip = if (ctl.selection is Selection.Clip) tr.selectedClip() else null
    val pendingHold = remember { mutableStateOf<Any?>(null) }
    // A live trim drag (clip, start, end) and its push on the clips after it; the strip's thumbnails.
    val trimState = remember { mutableStateOf<Triple<String, Long, Long>?>(null) }
    val trimShiftState = remember { mutableStateOf<Pair<String, Double>?>(null) }
    val thumbCache = remember { HashMap<String, androidx.compose.ui.graphics.ImageBitmap?>() }
    val fling = remember { Animatable(0f) }
    // The picked keyframe and the open graph sheet; both reset when the selected clip changes.
    val kfPickedState = remember { mutableStateOf<Long?>(null) }
    var kfPicked by kfPickedState
    var kfGraph by
        remember { mutableStateOf<Pair<String, Long>?>(null) }
    val sheetClipId = selClip?.id
    // Keyed on the clip id only, so editing the same clip keeps the picked keyframe, while picking
    // another clip clears both. This also runs on first composition.
    LaunchedEffect(sheetClipId) {
        kfPicked = null
        kfGraph = null
    }
    // Strip geometry in window coords + width, for the touch-demo checks below.
    var stripAt by
        remember { mutableStateOf(Offset.Zero to 0) }
    // Touch demo: logs the selected clip's keyframe diamonds in screen px.
    if (TouchDemo.log) {
        LaunchedEffect(
            selClip?.kf,
            selClip?.id,
            stripAt,
            ctl.positionMs,
            pps,
        ) {
            val clipK = selClip ?: return@LaunchedEffect
            val diamonds = KfMarks.times(clipK.kf)
            if (diamonds.isEmpty()) return@LaunchedEffect
            // Every key change cancels this effect and restarts it, so the log appears only after
            // 1.2 s with no change in playhead, zoom, layout or keyframes.
            delay(1200)
            val d = density.density
            val (o, w) = stripAt
            val sp = spans[clipK.id] ?: return@LaunchedEffect
            // Places the diamond row about two thirds down the main track, one dp up. With d 2,
            // extraHeight 0 and mainTop 144: o.y + 288 + round(52.8) - 2 = o.y + 339.
            val cy = o.y + mainTop * d + ((extraHeight + 40) * d * 0.66f).roundToInt() - 1f * d
            val parts =
                diamonds.joinToString("; ") { t ->
                    val x = o.x + w / 2f + (sp.outA + t - ctl.positionMs) * (pps * d / 1000f)
                    "t=$t at ${x.toInt()} ${cy.toInt()}" +
                        if (x < o.x || x > o.x + w) " (off the strip)" else ""
                }
            Log.i("RentaroTouch", "clip diamonds on the strip (playhead ${ctl.positionMs} ms): $parts")
        }
    }
    // Word id → style id, from the line overrides that set one.
    val lineStyleMap by remember {
        // derivedStateOf without remember keys recomputes whenever the project style state it
        // reads changes, and skips recomposition when the resulting map is equal.
        derivedStateOf {
            ctl.project.style.lines
                .mapNotNull { (k, ov) -> ov.styleId?.let { k to it } }
                .toMap()
        }
    }
    // Spin angle, only while some lines are realigning.
    val shimmer =
        if (ctl.realigning.isNotEmpty()) {
            // Created only while some line is realigning. It yields a State turning 0 to 360 once
            // per second, and drawStripOverlay receives null otherwise.
            rememberInfiniteTransition(label = "realign").animateFloat(
                initialValue = 0f,
                targetValue = 360f,
                animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing)),
                label = "spin",
            )
        } else {
            null
        }

    // One entry per line or word; null where it falls outside the output timeline.
    val blocks =
        if (ctl.laneMode == LaneMode.LINES) {
            val styles = lineStyleMap
            val realigning = ctl.realigning
            // The nulls are kept rather than filtered out, so a block's index always equals its
            // line or word index. The log numbers blocks with bi + 1.
            lines.mapIndexed { li, ln ->
                place(tr, ln.startMs, ln.endMs)?.let { (x, wpx) ->
                    StripBlock(
                        x,
                        wpx,
                        ln.words.joinToString(" ") { it.text },
                        ln.words
                            .firstOrNull()
                            ?.id
                            ?.let { styles[it] },
                        ln.startMs,
                        ln.endMs,
                        false,
                        RealignPlan.unverifiedCaption(ln.words),
                        li in realigning,
                    )
                }
            }
        } else {
            words.map { w ->
                place(tr, w.startMs, w.endMs)?.let { (x, wpx) ->
                    StripBlock(
                        x,
                        wpx,
                        w.text,
                        when {
                            // When a word is both spot and emphasis, only "Spot" is shown.
                            w.spot -> "Spot"
                            w.emphasis -> "Emph"
                            else -> null
                        },
                        w.startMs,
                        w.endMs,
                    )
                }
            }
        }
    // The gesture handlers restart only when the lane mode or block count changes. They read this
    // holder so that block positions moved by edits or seeks are picked up without a restart.
    val blocksState = rememberUpdatedState(blocks)   // read fresh by the gesture handlers
    val holdPickState = remember { mutableStateOf(false) }
    var holdPick by holdPickState
    // Leaving a line selection drops the hold pick.
    LaunchedEffect(ctl.selection) { if (ctl.selection !is Selection.Lines) holdPick = false }
    // Touch demo: logs the blocks visible on the strip and the current captions.
    if (TouchDemo.log) {
        LaunchedEffect(
            blocks,
            stripAt,
            ctl.positionMs,
            pps,
            ctl.laneMode,
            ctl.selection,
        ) {
            delay(1200)
            val d = density.density
            val (o, w) = stripAt
            // stripAt keeps its initial width of 0 until onGloballyPositioned has run, so nothing
            // is logged before the first layout.
            if (w <= 0) return@LaunchedEffect
            val pxPerMs = pps * d / 1000f
            val playX = o.x + w / 2f
            val visible =
                blocks.mapIndexedNotNull { bi, b ->
                    if (b != null) {
                        val x0 = (b.s - ctl.positionMs) * pxPerMs + playX
                        val x1 = (b.e - ctl.positionMs) * pxPerMs + playX
                        // A block counts as visible when any part of it overlaps [o.x, o.x + w]. A
                        // block ending left of the strip or starting right of it is dropped.
                        if (x1 < o.x || x0 > o.x + w) {
                            null
                        } else {
                            "#${bi + 1} ${x0.toInt()}..${x1.toInt()} (${b.ss}-${b.se} ms)"
                        }
                    } else {
                        null
                    }
                }
            Log.i(
                "RentaroTouch",
                "strip ${ctl.laneMode} blocks at y ${(o.y + 40f * d).toInt()}, playhead ${ctl.positionMs}" +
                    " ms at x ${playX.toInt()}, selected ${ctl.selection}: ${visible.joinToString("; ")}",
            )
            val captions =
                ctl.lines.mapIndexed { li, ln ->
                    "${li + 1} '${ln.words.joinToString(" ") { it.text }}' ${ln.startMs}-${ln.endMs}"
                }
            Log.i("RentaroTouch", "captions now: ${captions.joinToString("; ")}")
        }
    }
    // Sound blocks for the lane, placed on the output timeline so each sound's hit lands on its word.
    val laneSfx =
        remember(ctl.stripKey) {
            if (!hasSounds) {
                emptyList()
            } else {
                // Resolves each sound instance to a time through the words. Instances with no
                // resolved time, or whose time has no output position, are dropped by mapNotNull.
                val at = Sfx.resolveAt(ctl.project.timeline.sfx, words)
                ctl.project.timeline.sfx.mapNotNull { inst ->
                    at[inst.id]?.let { tr.outMs(it) }?.let { out ->
                        val hit = SfxLibrary.hitMs(inst.sfxId)
                        // The start is moved back by the sound's hit offset so the hit lands on
                        // the word. An output time of 5000 with a hit of 120 starts the block at
                        // 4880.
                        LaneSound(inst.id, out - hit, hit, SfxLibrary.durationMs(inst.sfxId), tr.sfxLabel(inst))
                    }
                }
            }
        }
    // These holders give the long-lived pointer coroutines the latest value after every
    // recomposition without restarting them.
    val clipsRef = rememberUpdatedState(tl)
    val soundsRef = rememberUpdatedState(laneSfx)
    val durRef = rememberUpdatedState(dur)
    val hasSoundsRef = rememberUpdatedState(hasSounds)
    val mainTopRef = rememberUpdatedState(mainTop)
    val extraHeightRef = rememberUpdatedState(extraHeight)
    val densityRef = rememberUpdatedState(density)
    val layersRef = rememberUpdatedState(layers)
    val layerPackRef = rememberUpdatedState(layerPack)
    val layersTopRef = rememberUpdatedState(layersTop)
    // Touch demo: logs the sound lane, the main track and its clips.
    if (TouchDemo.log) {
        LaunchedEffect(
            stripAt,
            ctl.positionMs,
            pps,
            hasSounds,
            dur,
            laneSfx,
            tr.soundId,
            tl,
            ctl.selection,
            extraHeight,
        ) {
            delay(1200)
            val d = density.density
            val (o, w) = stripAt
            if (w <= 0) return@LaunchedEffect
            val pxPerMs = pps * d / 1000f
            val playX = o.x + w / 2f
            val sounds = soundsRef.value
            // Without sounds there is no lane, so the lane part reads "none".
            val laneAt = if (hasSounds) "at y ${(o.y + 75f * d).toInt()}" else "none"
            val soundParts =
                sounds.joinToString("") { sound ->
                    "; ${sound.id} ${((sound.startMs - ctl.positionMs) * pxPerMs + playX).toInt()}.." +
                        "${(playX + (sound.startMs + soundWidthMs(ppsState, sound) - ctl.positionMs) * pxPerMs).toInt()}"
                }
            Log.i(
                "RentaroTouch",
                "lanes: sounds $laneAt$soundParts; main track y ${(o.y + mainTop * d).toInt()}.." +
                    "${(o.y + (mainTop + 40 + extraHeight) * d).toInt()}; plus at " +
                    "${((dur - ctl.positionMs) * pxPerMs + playX + 24f * d).toInt()} ${(o.y + 40f * d).toInt()}",
            )
            // This uses fresh spans instead of the memoised map, so the log reflects edits made
            // since stripKey last changed.
            val clipSpans = tr.spans()
            val clipY = (o.y + (mainTop + (extraHeight + 40) / 2f) * d).toInt()
            val parts =
                tr.clips.mapIndexedNotNull { ci, c ->
                    clipSpans[c.id]?.let { sp ->
                        "#${ci + 1}${if (c.id == tr.clipId) "*" else ""} " +
                            "${((sp.outA - ctl.positionMs) * pxPerMs + playX).toInt()}.." +
                            "${((sp.outB - ctl.positionMs) * pxPerMs + playX).toInt()} (${sp.outA}-${sp.outB} ms)"
                    }
                }
            Log.i("RentaroTouch", "main clips at y $clipY: ${parts.joinToString("; ")}")
        }
    }
    // Touch demo: logs the layer rows and where each layer bar sits.
    if (TouchDemo.log) {
        LaunchedEffect(
            stripAt,
            ctl.positionMs,
            pps,
            layers,
            layerPack,
            pickedLayers,
            mainTop,
        ) {
            delay(1200)
            val d = density.density
            val (o, w) = stripAt
            if (w <= 0) return@LaunchedEffect
            val rows = layerPack.rows
            val kinds = layerPack.kinds.joinToString()
            val y = (o.y + mainTop * d).toInt()
            // Row pitch used only by this log: a row's y is layersTop + row * 27 + 12 dp, and a
            // layer missing from rowOf is put in row 0.
            val rowDp = 27
            Log.i(
                "RentaroTouch",
                "layer rows $rows ($kinds), main track at y $y: " +
                    layers.joinToString("; ") { layer ->
                        val (x0, x1) = layerX(ctl, density, ppsState, layer, w.toFloat(), d)
                        val row = layerPack.rowOf[layer.key] ?: 0
                        "${layer.key}${if (layer.key in pickedLayers) "*" else ""} '${layerLabels[layer.key]}'" +
                            " x ${(o.x + x0).toInt()}..${(o.x + x1).toInt()}" +
                            " y ${(o.y + (layersTop + row * rowDp + 12f) * d).toInt()}" +
                            " (${layer.startMs}-${layer.startMs + layer.durationMs} ms)"
                    },
            )
        }
    }
    Box(
        Modifier
            .fillMaxWidth()
            .height(totalH.dp)
            .background(W.strip)
            .then(
                if (TouchDemo.log) {
                    // Only registered while logging, so stripAt stays at its zero value otherwise.
                    Modifier.onGloballyPositioned { stripAt = it.positionInWindow() to it.size.width }
                } else {
                    Modifier
                },
            )
            .pointerInput(ctl.laneMode, blocks.size, TimelineStripTapHandler(
                view, tr, ctl, soundsRef, layersRef, densityRef, hasSoundsRef, mainTopRef, extraHeightRef, durRef,
                blocksState, clipsRef, layerPackRef, layersTopRef, density, ppsState, holdPickState, kfPickedState,
            ))
            .pointerInput(ctl.laneMode, blocks.size, timelineStripPointerHandler {
                // A horizontal drag scrubs the film under the fixed playhead; a fling coasts on.
                val down = awaitFirstDown(requireUnconsumed = false)
                // Any running fling is stopped at once, so a touch catches the coasting film.
                scope.launch { flingStop(fling) }
                val (_, dx0) = awaitDragOutcome(down)
                // A null horizontal outcome means the gesture was not a drag, so there is no
                // scrub.
                if (dx0 == null) return@timelineStripPointerHandler
                ctl.scrubbing(true)
                val start = ctl.positionMs
                val velocity = VelocityTracker()
                while (true) {
                    val ev = awaitPointerEvent()
                    // The loop follows only the first pointer and ends when it lifts or disappears
                    // from the event.
                    val c = ev.changes.firstOrNull { it.id == down.id } ?: break
                    if (!c.pressed) break
                    c.consume()
                    velocity.addPosition(c.uptimeMillis, c.position)
                    // Content follows the finger, so dragging right moves time back. At 0.2 px/ms,
                    // a 100 px drag from 3000 ms seeks to 2500. The result is clamped to 0..dur.
                    ctl.seek((start - ((c.position.x - down.position.x) / pxPerMs(density, ppsState)).toLong()).coerceIn(0L, durRef.value))
                }
                val v = velocity.calculateVelocity().x
                // The release velocity in px/s is passed to the fling, which continues scrubbing
                // from the current position.
                scope.launch { flingScrub(fling, ctl, v, density, ppsState, durRef.value) }
            }),
    ) {
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(totalH.dp)
                .graphicsLayer(),
        ) {
            // A missing waveform is passed as an empty array, so the drawing never gets null.
            drawStripOverlay(
                ctl, density, thumbs, waveform ?: FloatArray(0), extraHeight, selClip, tr, pickedLayers, selInstance,
                layersTop, blocks, bodyCache, ppsState, kfPickedState, trimShiftState, trimState, measure, shimmer,
                hasSounds, laneSfx, layerPack, layers, mainTop, dur, tl, spans, words, layerLabels, editSegs,
                thumbCache,
            )
        }
    }
    // The graph sheet shows while kfGraph is set. Dismissing it clears kfGraph, and so does the
    // clip-change effect above.
    kfGraph?.let { KfGraphSheet(ctl, it) { kfGraph = null } }
}
