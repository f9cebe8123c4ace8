package com.rentaro.app.ui.editor

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.inspect.Keyer
import com.rentaro.core.edit.KfMarks
import com.rentaro.core.model.ClipTransform
import com.rentaro.core.model.Kf
import com.rentaro.core.model.MainClip
import com.rentaro.core.model.MainTrack
import com.rentaro.core.model.Overlay
import com.rentaro.render.edit.ClipFrame

// Direct handles on the preview: the selected overlay clip (NONE mode) and the main clip in Move
// video mode. Frames are placed in output pixels and drawn scaled to the preview.

private fun overlayBox(o: Overlay) = ClipFrame.Box(o.x, o.y, o.w, o.rot, o.opacity, o.shape, o.fit == "contain")

/** The overlay [o]'s frame in output px ([w]×[h]) at [t] ms into it. */
private fun overlayFrame(ctl: EditorController, o: Overlay, w: Int, h: Int, t: Long): ClipFrame {
    val m = ctl.track.media(o.mediaId)
    val f = ClipFrame()
    ClipFrame.compute(f, w, h, (m?.width ?: 0).takeIf { it > 0 } ?: w, (m?.height ?: 0).takeIf { it > 0 } ?: h,
        null, o.kf, t.toDouble(), o.durationMs.toDouble(), o.anim, o.look, o.mask, overlayBox(o))
    return f
}

/** The overlay's keyed path on the preview (scale [s] from output px), or null with under two keys. */
internal fun overlayHandlesRoute(o: Overlay, w: Int, h: Int, s: Float): KfMarks.Route? {
    val f = ClipFrame()
    return KfMarks.route(KfMarks.positionTimes(o.kf)) { t ->
        ClipFrame.compute(f, w, h, w, h, null, o.kf, t.toDouble(), o.durationMs.toDouble(), null, null, null, overlayBox(o))
        val c = ClipFrame.project(f.fwd, 0.5, 0.5)
        (c.first * s).toFloat() to (c.second * s).toFloat()
    }
}

/** Writes a handle drag: a keyed property gets a key at [t], an unkeyed one its base value. */
internal fun overlayHandlesSet(o: Overlay, tr: TrackEditor, t: Long, x: Float, y: Float, width: Float, rotDeg: Float) =
    tr.patchOverlay(o.id, "overlay-handles-${o.id}") { cur ->
        var kf = cur.kf
        var next = cur
        fun put(prop: String, v: Float, base: (Overlay) -> Overlay) {
            if (!kf?.get(prop).isNullOrEmpty()) kf = Kf.set(kf, prop, t, v) else next = base(next)
        }
        put("x", x) { it.copy(x = x) }
        put("y", y) { it.copy(y = y) }
        put("w", width) { it.copy(w = width) }
        put("rot", rotDeg) { it.copy(rot = rotDeg) }
        next.copy(kf = kf)
    }

/** The quad, corner dots, rotate knob and keyed route of a frame. */
private fun DrawScope.handles(f: ClipFrame, s: Float, route: KfMarks.Route?) {
    fun at(u: Double, v: Double) = ClipFrame.project(f.fwd, u, v).let { Offset((it.first * s).toFloat(), (it.second * s).toFloat()) }
    val corners = listOf(at(0.0, 0.0), at(1.0, 0.0), at(1.0, 1.0), at(0.0, 1.0))
    val p = Path().apply { moveTo(corners[0].x, corners[0].y); corners.drop(1).forEach { lineTo(it.x, it.y) }; close() }
    drawPath(p, W.amber400, style = Stroke(1.5f.dp.toPx()))
    corners.forEach { drawCircle(W.white, 6.dp.toPx(), it); drawCircle(W.amber400, 6.dp.toPx(), it, style = Stroke(1.5f.dp.toPx())) }
    val top = at(0.5, 0.0); val c = at(0.5, 0.5)
    val up = (top - c).let { d -> d / d.getDistance().coerceAtLeast(1f) }
    val knob = top + up * 22.dp.toPx()
    drawLine(W.amber400, top, knob, 1.5f.dp.toPx())
    drawCircle(W.amber400, 7.dp.toPx(), knob)
    route?.let { r ->
        for (i in 1 until r.line.size) drawLine(W.white(0.5f), Offset(r.line[i - 1].x, r.line[i - 1].y), Offset(r.line[i].x, r.line[i].y), 1.dp.toPx())
        r.keys.forEach { k -> drawCircle(W.amber300, 4.dp.toPx(), Offset(k.x, k.y)) }
    }
}

/** Handles of the overlay clip open in the inspector, while the playhead is inside it. */
@Composable
fun OverlayHandles(ctl: EditorController, modifier: Modifier) {
    val id = (ctl.track.inspector as? Inspector.Overlay)?.id ?: return
    val o = ctl.project.timeline.overlays.firstOrNull { it.id == id } ?: return
    val t = ctl.positionMs - o.startMs
    if (ctl.playing || t < 0 || t > o.durationMs) return
    val w = ctl.outWidth; val h = ctl.outHeight
    if (w <= 0 || h <= 0) return
    val f = overlayFrame(ctl, o, w, h, t)
    Canvas(modifier.pointerInput(o, t, w, h) { with(overlayHandlesGesture(w, ctl, o, overlayBox(o), h, f, ctl.track, t)) { invoke() } }) {
        val s = size.width / w
        handles(f, s, overlayHandlesRoute(o, w, h, s))
    }
}

/** The clip Move video works on: the selected main clip, else the one under the playhead. */
internal fun moveVideoClip(ctl: EditorController): MainClip? =
    ctl.track.selectedClip() ?: MainTrack.clipAtOut(ctl.track.clips, ctl.track.segs, ctl.positionMs.toDouble())?.clip

/** The clip's frame in output px at [localMs] into its span. */
private fun clipFrame(ctl: EditorController, c: MainClip, localMs: Double, lenMs: Double, tx: ClipTransform? = c.tx): ClipFrame {
    val m = c.mediaId?.let { ctl.track.media(it) }
    val f = ClipFrame()
    ClipFrame.compute(f, ctl.outWidth, ctl.outHeight, (m?.width ?: 0).takeIf { it > 0 } ?: ctl.project.width.coerceAtLeast(1),
        (m?.height ?: 0).takeIf { it > 0 } ?: ctl.project.height.coerceAtLeast(1), tx, c.kf, localMs, lenMs, null, null, null)
    return f
}

/** The clip's keyed path on the preview (scale [s]), or null with under two keys. */
internal fun clipRoute(c: MainClip, w: Int, h: Int, s: Float): KfMarks.Route? {
    val f = ClipFrame()
    return KfMarks.route(KfMarks.positionTimes(c.kf)) { t ->
        ClipFrame.compute(f, w, h, w, h, c.tx, c.kf, t.toDouble(), Double.MAX_VALUE, null, null, null)
        val p = ClipFrame.project(f.fwd, 0.5, 0.5)
        (p.first * s).toFloat() to (p.second * s).toFloat()
    }
}

/** Writes a Move video drag: keyed properties get a key at the playhead, the rest the base transform. */
internal fun setMoveHandles(clip: MainClip, handleTransform: ClipTransform, editor: TrackEditor, keyer: Keyer, next: ClipTransform) {
    var kf = keyer.kf
    var base = handleTransform
    fun put(prop: String, v: Float, was: Float, b: (ClipTransform) -> ClipTransform) {
        if (v == was) return
        if (keyer.has(prop)) kf = Kf.set(kf, prop, keyer.t, v) else base = b(base)
    }
    put("x", next.x, handleTransform.x) { it.copy(x = next.x) }
    put("y", next.y, handleTransform.y) { it.copy(y = next.y) }
    put("scale", next.scale, handleTransform.scale) { it.copy(scale = next.scale) }
    put("rot", next.rot, handleTransform.rot) { it.copy(rot = next.rot) }
    editor.patchClip(clip.id, "move-video-${clip.id}") { it.copy(tx = base, kf = kf) }
}

/** The Move video handles over the preview frame. */
@Composable
fun MoveVideoHandles(ctl: EditorController, modifier: Modifier) {
    val clip = moveVideoClip(ctl) ?: return
    val sp = ctl.track.spans()[clip.id] ?: return
    val w = ctl.outWidth; val h = ctl.outHeight
    if (w <= 0 || h <= 0) return
    val len = sp.outB - sp.outA
    val local = (ctl.positionMs - sp.outA).coerceIn(0.0, len)
    val tx = clip.tx ?: ClipTransform()
    val keyer = Keyer(clip.kf, local.toLong(), len.toLong(),
        { k -> ctl.track.patchClip(clip.id, "move-video-${clip.id}") { it.copy(kf = k) } },
        { ms -> ctl.seek((sp.outA + ms).toLong()) })
    val shown = tx.copy(x = keyer.value("x", tx.x), y = keyer.value("y", tx.y),
        scale = keyer.value("scale", tx.scale), rot = keyer.value("rot", tx.rot))
    val f = clipFrame(ctl, clip, local, len)
    Box(modifier) {
        Canvas(Modifier.fillMaxSize().pointerInput(clip, local) {
            with(MoveVideoPointerHandler(ctl, w, h, f, shown, clip, tx, ctl.track, keyer)) { invoke() }
        }) {
            val s = size.width / w
            handles(f, s, clipRoute(clip, w, h, s))
        }
    }
}

/** Under the Move video preview: the clip's placement in words and a reset. */
@Composable
fun MoveVideoBottom(ctl: EditorController, modifier: Modifier) {
    val clip = moveVideoClip(ctl)
    val tx = clip?.tx ?: ClipTransform()
    Row(
        modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        T(if (clip == null) "No clip under the playhead" else
            "x ${tx.x.toInt()}%  y ${tx.y.toInt()}%  size ${(tx.scale * 100).toInt()}%  ${tx.rot.toInt()}°",
            12f, W.zinc300, modifier = Modifier.weight(1f), maxLines = 1)
        if (clip != null && !tx.isIdentity) {
            Box(Modifier.surface(W.white(0.1f), null).press { ctl.track.patchClip(clip.id, "move-video-${clip.id}") { it.copy(tx = null) } }
                .padding(horizontal = 12.dp, vertical = 8.dp)) { T("Reset", 12f, W.zinc200, Wt.semibold) }
        }
    }
}
