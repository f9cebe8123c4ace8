/*
 * Draws the viewer overlays for the per-clip video AI tools and converts between view offsets and
 * points of a clip's picture. VideoAiOverlay asks VideoAi which tool is active. If that tool's
 * clip is the one under the playhead, it builds a ClipFrame through place. It then passes
 * toView/toPic closures to TrackPicker or LightHandles, or installs a tap handler for colour
 * picking. A LaunchedEffect keyed on the clip list warms up face detection and the cut-out, and a
 * bottom badge reports cut-out progress or failure and opens the remove-background inspector when
 * tapped. sample reads a source frame and averages a 3x3 patch into a hex colour.
 */
package com.rentaro.app.ui.editor.aitools.video

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.rentaro.app.ai.VideoAi
import com.rentaro.app.ui.common.LoaderSpin
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.pill
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.inspect.ai.hex
import com.rentaro.app.ui.editor.inspect.clipKeyer
import com.rentaro.core.ai.Relight
import com.rentaro.core.model.LookKeys
import com.rentaro.core.model.MainClip
import com.rentaro.core.model.MainTrack
import com.rentaro.core.model.MediaKind
import com.rentaro.render.ai.SourceFx
import com.rentaro.render.edit.ClipEffect
import com.rentaro.render.edit.ClipFrame
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/// Viewer annotations for the per-clip video tools: the track picker brackets,
/// the colour-pick tap target, the relight light handles, and the cut-out
/// progress / failure badge.
@Composable
fun VideoAiOverlay(ctl: EditorController) {
    val ai = VideoAi.of(ctl)
    // Passed only to the colour-pick tap handler, so work it starts is tied to this composition.
    val scope = rememberCoroutineScope()

    // Warm up face detection and the cut-out for the clips that need them.
    val clips: List<MainClip> = ctl.track.clips
    // Runs again whenever the clip list changes. Clips with a mediaId are skipped. The break means
    // ensureCutout is called at most once per run, even when several clips need it.
    LaunchedEffect(clips) {
        if (clips.any { SourceFx.wantsFaces(it) }) ai.ensureFaces()
        for (clip in clips) {
            if (clip.mediaId != null) continue
            if (clip.ai?.cutout != null || Relight.on(clip.ai?.relight)) {
                ctl.ensureCutout(); break
            }
        }
    }

    // The constraints give the view size in pixels, which is needed to scale output coordinates
    // into the viewer.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val d = LocalDensity.current
        val wPx = with(d) { maxWidth.toPx() }
        val hPx = with(d) { maxHeight.toPx() }
        val trackPick = ai.trackPick
        val colorPicking = ai.colorPicking
        val relightPanel = ai.relightPanel
        // When more than one tool state is set, the track picker wins, then colour picking, then
        // relight. colorPicking itself holds the clip id.
        val targetId = trackPick?.clipId ?: colorPicking ?: relightPanel?.clipId
        val clip = targetId?.let { ai.clip(it) }

        // Only the clip actually under the playhead can take a viewer handle.
        if (clip != null &&
            MainTrack.clipAtOut(ctl.track.clips, ctl.track.segs, ctl.positionMs.toDouble())?.clip?.id == clip.id
        ) {
            // Keyed on clip, playhead and view size, so the placement is recomputed as the
            // playhead moves or the viewer resizes.
            val f = remember(clip, ctl.positionMs, wPx, hPx) { place(ctl, ai, clip) }
            // View pixels per output pixel; for example, a 1920-wide output shown 960 px wide
            // gives sx 0.5.
            val sx = wPx / ctl.outWidth
            val sy = hPx / ctl.outHeight

            // These closures capture the current frame and scale, so the child overlays work only
            // in picture coordinates.
            fun toView(px: Double, py: Double): Offset = toView(f, sx, sy, px, py)
            fun toPic(l: Offset): Pair<Double, Double> = toPic(sx, sy, f, l)

            when {
                // Track picker: brackets around every tracked box.
                trackPick != null -> TrackPicker(ai, trackPick, ::toView, ::toPic)
                // Colour pick: one invisible tap target over the clip, top hint.
                colorPicking != null -> {
                    // Lets the tap handler read the latest clip value without its pointerInput
                    // being restarted for every clip change.
                    val nextClip = rememberUpdatedState(clip)
                    Box(
                        Modifier.fillMaxSize().pointerInput(clip.id, f, sx, sy, block = VideoAiTapHandler(scope, sx, sy, f, ai, ctl, nextClip)),
                    )
                    Box(
                        Modifier.align(Alignment.TopCenter).padding(8.dp)
                            .surface(W.black(0.7f), W.white(0.1f), pill)
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                    ) { T("Tap the colour to remove", 11f, W.zinc200, maxLines = 1) }
                }
                // Relight: a handle per light.
                relightPanel != null -> LightHandles(ai, clip, relightPanel, ::toView, ::toPic)
            }
        }

        // Cut-out progress / failure badge while any clip uses a cut-out;
        // tapping it opens the remove-background tool.
        val hasAi = ctl.track.clips.any { it.ai?.cutout != null }
        // The badge is shown only while at least one clip has a cut-out. Ready hides it, Failed
        // shows the red badge, and every other state shows the spinner.
        if (hasAi) {
            val cutout = ctl.cutout
            if (cutout !is EditorController.Cutout.Ready && cutout !is EditorController.Cutout.Failed) {
                val making = cutout as? EditorController.Cutout.Making
                Row(
                    Modifier.align(Alignment.BottomStart).padding(8.dp).height(28.dp)
                        .surface(W.black(0.8f), null, pill)
                        .press(shape = pill, onClick = { openRemoveBg(ctl, ai) })
                        .padding(horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    LoaderSpin(14.dp, W.white)
                    // Capped at 99 so the badge never reads 100% before the state turns Ready; for
                    // example, progress 0.996 rounds to 100 and is shown as 99. Any state other
                    // than Making has no percentage and reads "waiting".
                    val pct = making?.let { (it.progress * 100f).roundToInt().coerceIn(0, 99) }
                    T(pct?.let { "Cut-out $it%" } ?: "Cut-out waiting", 11f, W.white, Wt.semibold, maxLines = 1)
                }
            } else if (cutout is EditorController.Cutout.Failed) {
                Row(
                    Modifier.align(Alignment.BottomStart).padding(8.dp).height(28.dp)
                        .surface(Color(0xE6821A1A), null, pill)
                        .press(shape = pill, onClick = { openRemoveBg(ctl, ai) })
                        .padding(horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Lucide("AlertTriangle", 14.dp, W.red200)
                    T("Cut-out failed", 11f, W.red200, Wt.semibold, maxLines = 1)
                }
            }
        }
    }
}

// Opens the remove-background inspector on the first clip that has a cut-out.
private fun openRemoveBg(ctl: EditorController, ai: VideoAi) {
    // Does nothing when no clip has a cut-out.
    val clip = ctl.track.clips.firstOrNull { it.ai?.cutout != null } ?: return
    ai.openInspector(clip, "video", "removebg")
}

// Per-clip placement for the overlays at the current playhead position.
private fun place(ctl: EditorController, ai: VideoAi, c: MainClip): ClipFrame {
    val f = ClipFrame()
    val sp = ctl.track.spans()[c.id]
    // Without a span, the clip is treated as starting at 0 and lasting 1 ms.
    val outA = sp?.outA ?: 0.0
    val dur = (sp?.let { it.outB - it.outA }) ?: 1.0
    // Clip-local time, clamped into the span; for example, a playhead at 12500 with a span of
    // 10000..12000 gives 2000.
    val localMs = (ctl.positionMs - outA).coerceIn(0.0, dur)
    val media = c.mediaId?.let { ctl.track.media(it) }
    // Falls back to the project size, at least 1, when there is no media or it reports a zero
    // dimension, so the frame computation never divides by zero size.
    val mw = (media?.takeIf { it.width > 0 }?.width) ?: ctl.project.width.coerceAtLeast(1)
    val mh = (media?.takeIf { it.height > 0 }?.height) ?: ctl.project.height.coerceAtLeast(1)
    // Look keyframes are evaluated at the same clip-local time that the placement uses.
    val look = LookKeys.lookAt(c.look, c.kf, localMs.toLong())
    ClipFrame.compute(f, ctl.outWidth, ctl.outHeight, mw, mh, c.tx, c.kf, localMs, dur, c.anim, look, c.mask, null, c.ai?.cam, ctl.track.srcMs().toDouble())
    return f
}

/// Average the 3x3 source pixels around (u,v) → `#rrggbb` — the colour-pick
/// tool. Reads the clip's frame at the given time (or its still image).
fun sample(ai: VideoAi, c: MainClip, srcMs: Long, u: Double, v: Double): String? {
    // Returns null if there is no file, the image fails to decode, or the retriever throws.
    val file = ai.fileOf(c) ?: return null
    val bmp = if (c.mediaId != null && ai.ctl.track.media(c.mediaId)?.kind == MediaKind.IMAGE) {
        BitmapFactory.decodeFile(file.path) ?: return null
    } else {
        // getFrameAtTime takes microseconds, hence the factor of 1000. The retriever is released
        // in finally on both success and failure.
        val r = MediaMetadataRetriever()
        try {
            r.setDataSource(file.path)
            // A frozen clip samples its freeze frame.
            r.getFrameAtTime((c.freezeAt ?: srcMs) * 1000L, MediaMetadataRetriever.OPTION_CLOSEST)
        } catch (e: Exception) { null } finally { r.release() }
    } ?: return null
    // The centre is clamped to 1..size-2 so that the 3x3 window stays inside the bitmap; for
    // example, u = 1.0 on a 1920-wide frame gives 1918.
    val cx = (u * bmp.width).toInt().coerceIn(1, bmp.width - 2)
    val cy = (v * bmp.height).toInt().coerceIn(1, bmp.height - 2)
    var r = 0; var g = 0; var b = 0
    for (dy in -1..1) for (dx in -1..1) {
        val p = bmp.getPixel(cx + dx, cy + dy)
        // getPixel returns packed ARGB, and alpha is ignored.
        r += (p shr 16) and 0xff; g += (p shr 8) and 0xff; b += p and 0xff
    }
    // Integer division floors each channel's average of the nine samples.
    return "#%02x%02x%02x".format(r / 9, g / 9, b / 9)
}

/**
 * Draws corner brackets for every tracked box, with the selected box in amber, and hands each
 * gesture to trackPickDrag, which fills the drag state. When the target is "custom", the box being
 * dragged out, or else the saved selection, gets an extra amber bracket.
 */
@Composable
private fun TrackPicker(
    ai: VideoAi,
    pick: VideoAi.TrackPick,
    toView: (Double, Double) -> Offset,
    toPic: (Offset) -> Pair<Double, Double>,
) {
    // The box being dragged out in view space, reset when the clip or target changes.
    val drag = remember(pick.clipId, pick.target) { mutableStateOf<Pair<Offset, Offset>?>(null) }
    // The gesture loop is keyed only on clip and target, so it reads the pick through this state
    // to see new boxes and selections.
    val cur = rememberUpdatedState(pick)
    Box(
        Modifier.fillMaxSize().pointerInput(pick.clipId, pick.target) {
            awaitEachGesture { trackPickDrag(toPic, ai, cur, drag) }
        },
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Corner brackets around the rectangle spanned by a and b.
            fun brackets(a: Offset, b: Offset, color: Color) {
                val x0 = min(a.x, b.x)
                val x1 = max(a.x, b.x)
                val y0 = min(a.y, b.y)
                val y1 = max(a.y, b.y)
                // Arms are a quarter of the shorter side; for example, a 200x80 box gets 20 px
                // arms.
                val len = min(x1 - x0, y1 - y0) * 0.25f
                val stroke = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
                // The sign pairs make both arms at each corner point inward along the box edges.
                for ((p, dx, dy) in listOf(
                    Triple(Offset(x0, y0), 1f, 1f),
                    Triple(Offset(x1, y0), -1f, 1f),
                    Triple(Offset(x0, y1), 1f, -1f),
                    Triple(Offset(x1, y1), -1f, -1f),
                )) {
                    drawLine(color, p, p + Offset(dx * len, 0f), stroke.width, StrokeCap.Round)
                    drawLine(color, p, p + Offset(0f, dy * len), stroke.width, StrokeCap.Round)
                }
            }
            for (box in cur.value.boxes) {
                brackets(
                    toView(box.x, box.y),
                    toView(box.x + box.w, box.y + box.h),
                    if (box == cur.value.sel) W.amber400 else Color.White,
                )
            }
            val sel = cur.value.sel
            // A drag in progress takes precedence over the stored selection so that the new box is
            // shown while it is being drawn.
            if (cur.value.target == "custom") {
                val dragged = drag.value
                if (dragged != null) {
                    brackets(dragged.first, dragged.second, W.amber400)
                } else if (sel != null) {
                    brackets(toView(sel.x, sel.y), toView(sel.x + sel.w, sel.y + sel.h), W.amber400)
                }
            }
        }
    }
}

@Composable
private fun LightHandles(
    ai: VideoAi,
    c: MainClip,
    edit: VideoAi.RelightEdit,
    toView: (Double, Double) -> Offset,
    toPic: (Offset) -> Pair<Double, Double>,
) {
    // Draws nothing when the clip has no relight rig.
    val rig = c.ai?.relight ?: return
    // Keyframed light positions are stored in percent, so the rig's 0..1 values are multiplied by
    // 100 as defaults and the results divided back.
    val keyer = clipKeyer(ai.ctl, c)
    // Light positions (0..1 of the source) at the current keyframe values.
    val pos = rig.lights.mapIndexed { i, light ->
        Offset(
            keyer.value("rl_${i}_x", light.x * 100f) / 100f,
            keyer.value("rl_${i}_y", light.y * 100f) / 100f,
        )
    }
    // The gesture loop is keyed only on clip id, so rig, positions and edit are read through this
    // state to stay current.
    val cur = rememberUpdatedState(Triple(rig, pos, edit))
    // Handle radius in pixels, used for drawing and also passed to lightHandleDrag.
    val r = with(LocalDensity.current) { 11.dp.toPx() }
    Box(
        Modifier.fillMaxSize().pointerInput(c.id) {
            awaitEachGesture { lightHandleDrag(toPic, toView, ai, c, cur, r) }
        },
    ) {
        Canvas(Modifier.fillMaxSize()) {
            pos.forEachIndexed { i, p ->
                val at = toView(p.x.toDouble(), p.y.toDouble())
                val light = rig.lights[i]
                // A dark halo 2 dp wider is drawn first for contrast. Lights that are off are
                // drawn at 40% opacity, and the selected light gets an amber ring.
                drawCircle(Color.Black.copy(alpha = 0.45f), r + 2.dp.toPx(), at)
                drawCircle(hex(light.color).copy(alpha = if (light.off) 0.4f else 1f), r, at)
                drawCircle(
                    if (i == edit.sel) W.amber400 else Color.White,
                    r,
                    at,
                    style = Stroke(2.dp.toPx()),
                )
            }
        }
    }
}

/** A point of the clip's picture, in output pixels, to a view offset; [sx], [sy] are view pixels per output pixel. */
internal fun toView(f: ClipFrame, sx: Float, sy: Float, px: Double, py: Double): Offset =
    ClipFrame.project(f.fwd, px, py).let { (vx, vy) ->
        Offset((vx * sx).toFloat(), (vy * sy).toFloat())
    }

/** A view offset back to the point of the clip's picture it shows. */
internal fun toPic(sx: Float, sy: Float, f: ClipFrame, l: Offset): Pair<Double, Double> {
    // Removes the view scale first, then applies the frame's inverse 3x3 matrix, read column-major
    // as the indices show.
    val lx = l.x / sx; val ly = l.y / sy
    val inv = f.inv
    // The homogeneous coordinate; dividing by it undoes a projective (perspective) mapping as well
    // as an affine one.
    val w = inv[2] * lx + inv[5] * ly + inv[8]
    return ((inv[0] * lx + inv[3] * ly + inv[6]) / w).toDouble() to
        ((inv[1] * lx + inv[4] * ly + inv[7]) / w).toDouble()
}
