/*
 * Waits for a press, finds the light whose on-screen position lies closest to it, and drags that
 * light only if the press lands near enough. The rig, the light view positions and the edit are
 * read from cur once, at press time. Each move maps the accumulated pointer position back to
 * picture space and clamps it. It then either patches the clip's keyframes for that light or
 * replaces the light in the rig through setRelight.
 */
package com.rentaro.app.ui.editor.aitools.video

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange

import com.rentaro.app.ai.VideoAi
import com.rentaro.app.ui.editor.inspect.clipKeyer
import com.rentaro.core.model.Kf
import com.rentaro.core.model.MainClip
import com.rentaro.core.model.RelightRig

/**
 * Pointer handler of [LightHandles]: picks the light handle nearest to the press
 * and drags it, either keyframing its position or updating the relight rig.
 */
internal suspend fun AwaitPointerEventScope.lightHandleDrag(
    toPic: (Offset) -> Pair<Double, Double>,
    toView: (Double, Double) -> Offset,
    ai: VideoAi,
    c: MainClip,
    cur: State<Triple<RelightRig, List<Offset>, VideoAi.RelightEdit>>,
    r: Float,
) {
    // requireUnconsumed = false lets a press that another handler already consumed still start a
    // light drag.
    val down = awaitFirstDown(requireUnconsumed = false)
    val (rig, lights, edit) = cur.value
    val nearest = lights.indices.minByOrNull { i ->
        val pv = toView(lights[i].x.toDouble(), lights[i].y.toDouble())
        kotlin.math.hypot((pv.x - down.position.x).toDouble(), (pv.y - down.position.y).toDouble())
            .toFloat()
    } ?: return
    val nv = toView(lights[nearest].x.toDouble(), lights[nearest].y.toDouble())
    // The press must lie within 2.5 handle radii of the nearest light. For example, r = 8 gives 20
    // px. Otherwise the function returns without consuming, so other handlers can take the
    // gesture.
    if (!(kotlin.math.hypot((nv.x - down.position.x).toDouble(), (nv.y - down.position.y).toDouble())
        .toFloat() < r * 2.5f)
    ) return
    val i = nearest
    down.consume()
    edit.select(i)
    // acc starts at the press point and adds each positionChange, so the light follows the
    // finger's path rather than snapping to a handle centre.
    var acc = down.position
    while (true) {
        val e = awaitPointerEvent()
        // The drag ends when an event has no changes or the pointer is released.
        val ch = e.changes.firstOrNull() ?: break
        if (!ch.pressed) break
        ch.consume()
        acc += ch.positionChange()
        // Project the dragged screen point back onto the picture.
        // A light may sit outside the subject, so allow a margin
        // rather than hard-clamping to 0..1.
        val (px, py) = toPic(acc)
        // The picture position is clamped to a half-picture margin on each side. For example, px =
        // 1.8 becomes 1.5.
        val nx = px.coerceIn(-0.5, 1.5).toFloat()
        val ny = py.coerceIn(-0.5, 1.5).toFloat()
        val base = clipKeyer(ai.ctl, c)
        // When the clip's keyer has an rl_ entry for this light, the position is keyframed at
        // base.t instead of editing the rig.
        if (base.has("rl_${i}_x") || base.has("rl_${i}_y")) {
            // Keyframe values are stored in percent, so nx = 0.25 is written as 25.
            val kf = Kf.set(base.kf, "rl_${i}_x", base.t, nx * 100f)
            val kf2 = Kf.set(kf, "rl_${i}_y", base.t, ny * 100f)
            ai.ctl.track.patchClip(c.id, "ai-${c.id}-light") { it.copy(kf = kf2) }
        } else {
            // The rig is rebuilt on each event from the press-time snapshot, with only light i
            // changed.
            val newLights = rig.lights.mapIndexed { idx, l ->
                if (idx == i) l.copy(x = nx, y = ny) else l
            }
            ai.setRelight(c, "light-$i", rig.copy(lights = newLights))
        }
    }
}
