package com.rentaro.render.captions.engine

import android.graphics.Canvas
import android.graphics.RectF
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.WordProbe
import com.rentaro.render.captions.style.CaptionKit

/**
 * Draw one word honoring its pose with [Canvas] save/translate/rotate/scale/
 * restore. Without a pose and without a listening probe, the word goes straight
 * to [GlyphBrush.draw].
 *
 * Geometry chosen from the pose:
 * - dx/dy  via `translate` (em-based, multiplied by the run's px and [s])
 * - rot    via `rotate(deg, about word center)`
 * - scale  via `scale(sx,sy, about word center)`
 * - op     passed to the brush as the glyph opacity
 *
 * [s] maps word positions and [bx] into canvas coordinates.
 */
object PosedWord {
    /**
     * All transforms sit between save and restoreToCount, so nothing leaks into later words.
     */
    fun draw(
        canvas: Canvas, kit: CaptionKit, w: TWord, run: Run,
        x: Float, baseline: Float, bx: RectF, look: WordLook, s: Float,
        t: Double,
        probe: Boolean = true,
    ) {
        // Probe only when asked and a listener is attached.
        val probing = probe && WordProbe.listening()
        val pose = kit.wordPose(w, t)
        // Fast path: nothing to transform or report, so the canvas is left unsaved.
        if (pose == null && !probing) {
            GlyphBrush.draw(canvas, run, x, baseline, bx, look, s)
            return
        }
        val px = run.px
        val sc = canvas.save()
        if (pose != null) {
            // Translating first means the rotate and scale pivots below sit at the displaced word
            // center.
            if (pose.dxEm != 0f || pose.dyEm != 0f) {
                canvas.translate(pose.dxEm * px * s, pose.dyEm * px * s)
            }
            if (pose.rot != 0f) {
                canvas.rotate(pose.rot, bx.centerX() * s, bx.centerY() * s)
            }
            if (pose.sx != 1f || pose.sy != 1f) {
                canvas.scale(pose.sx, pose.sy, bx.centerX() * s, bx.centerY() * s)
            }
        }
        // Report the word's box and em size, under the pose transform, to the probe.
        if (probing) {
            // Recorded after the transforms so the probe sees the posed box. The em size includes
            // the canvas's own scale.
            WordProbe.record(
                canvas, w.id,
                bx.left * s, bx.top * s, bx.right * s, bx.bottom * s,
                px * s * WordProbe.scaleOf(canvas),
            )
        }
        // When the pose is null (probe-only path), the word draws fully opaque.
        GlyphBrush.draw(canvas, run, x, baseline, bx, look, s, pose?.op ?: 1f)
        canvas.restoreToCount(sc)
    }
}
