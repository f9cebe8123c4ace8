package com.rentaro.app.ui.editor.matte

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import com.rentaro.render.matte.MaskPack

internal suspend fun AwaitPointerEventScope.trackFixDrag(
    fx: MatteFixer,
    pack: MaskPack,
    ring: MutableState<Offset?>,
) {
    val down = awaitFirstDown()
    // A press outside the behind area only sets the outside flag and is not consumed.
    if (!fx.insideBehind()) {
        fx.outside = true
        return
    }
    fx.outside = false
    val (m) = fx.outToMask(size.width, size.height, pack.aspect)
    fun px(offset: Offset) = maskPoint(m, offset.x, offset.y)
    down.consume()
    ring.value = down.position
    // Points the mapping returns null for are skipped rather than drawn.
    px(down.position)?.let { fx.begin(it.first, it.second) }
    var event = awaitPointerEvent()
    while (true) {
        if (event.changes.size > 1) {
            // With more than one pointer down, the stroke restarts at the first pointer.
            px(event.changes[0].position)?.let { fx.begin(it.first, it.second) }
        } else {
            val change = event.changes.firstOrNull { it.id == down.id }
            // Lifting the first pointer, or losing it from the event, ends the stroke.
            if (change == null || !change.pressed) break
            change.consume()
            ring.value = change.position
            px(change.position)?.let { fx.move(it.first, it.second) }
        }
        event = awaitPointerEvent()
    }
    ring.value = null
    fx.end(pack)
}

/** Screen point ([x], [y]) through the 3×3 column-major matrix [m] to mask UV, or null where the
 *  projection has no finite point. */
internal fun maskPoint(m: FloatArray, x: Float, y: Float): Pair<Float, Float>? {
    val w = m[2] * x + m[5] * y + m[8]
    if (w == 0f || !w.isFinite()) return null
    return (m[0] * x + m[3] * y + m[6]) / w to (m[1] * x + m[4] * y + m[7]) / w
}
