package com.rentaro.render.captions.engine

import android.graphics.Canvas
import android.graphics.Color
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * The single word-painter. Draws one run's ink onto a canvas through its
 * [Pose] and an optional resolved shadow stack:
 *   • pose.dx/dy, pose.scale — translate, and scale about the given pivot
 *   • pose.blur — blurs the fill and widens every shadow's sigma
 *   • pose.opacity < ~1 + shadows → everything is drawn inside one alpha layer
 *     so shadows and fill fade together instead of showing through each other
 *   • run.edgeDx — the face's ink-edge bearing nudge
 *
 * Composes the [Ink] atoms (textShadow/alphaTint).
 */
internal object WordInk {

    /** Returns immediately when the pose is essentially fully transparent. */
    fun draw(
        canvas: Canvas,
        run: Run,
        x: Float,               // ink left-ish origin x (layout, pre-scale)
        baseline: Float,        // layout baseline y
        color: Int,             // the face's ink color
        s: Float,               // caption scale (layout → device pixels)
        shadows: List<Shadow> = emptyList(),
        pose: Pose = Pose.REST,
        pivotX: Float = x + run.width / 2f,  // the pose's scale pivot (ink center)
        pivotY: Float = baseline,
        /** The text to paint. [run] still supplies the face geometry
         *  (paint/px/width). Default = the whole word. */
        text: String = run.text,
    ) {
        // At or below 0.002 the opacity rounds to alpha 0 of 255.
        if (pose.opacity <= 0.002f) return
        val bx = (x + pose.dx + run.edgeDx) * s
        val by = (baseline + pose.dy) * s
        val scaled = pose.scale != 1f
        if (scaled) {
            canvas.save()
            canvas.scale(pose.scale, pose.scale, (pivotX + pose.dx) * s, (pivotY + pose.dy) * s)
        }
        // Fading with shadows: draw inside one alpha layer at the pose opacity and
        // paint the shadows and fill at full alpha within it.
        val layered = pose.opacity < 0.999f && shadows.isNotEmpty()
        // Inside the layer the opacity is applied once by the layer, so the shadows and fill use
        // full alpha; applying it to both would square the fade.
        val fillA = if (layered) 1f else pose.opacity
        if (layered) {
            // Largest ink reach of any shadow (blur plus offset), so the layer bounds hold it.
            var memberRadius = pose.blur * 3f
            for (sh in shadows) {
                // Three sigmas covers nearly all of a Gaussian's visible spread.
                memberRadius = maxOf(memberRadius, sh.sigma * 3f + maxOf(abs(sh.dx), abs(sh.dy)) + pose.blur * 3f)
            }
            val reach = (memberRadius + run.px * 0.5f) * s
            canvas.saveLayerAlpha(
                bx - reach, by - (run.ascent + run.px) * s - reach,
                run.width * s + bx + reach, (run.descent + run.px) * s + by + reach,
                (pose.opacity * 255).toInt().coerceIn(0, 255),
            )
        }
        // Shadow stack first, last entry painted first.
        for (i in shadows.indices.reversed()) {
            val sh = shadows[i]
            if (Color.alpha(sh.color) != 0) {
                // Stacking two Gaussian blurs adds their variances, so the radii combine as a root
                // sum of squares: shadow sigma 3 with pose blur 4 gives 5.
                val sigma = if (pose.blur > 0f) sqrt(sh.sigma * sh.sigma + pose.blur * pose.blur) else sh.sigma
                Ink.textShadow(canvas, run, text, bx, by, Ink.alphaTint(sh.color, fillA), sigma * s, sh.dx * s, sh.dy * s)
            }
        }
        val fill = Ink.alphaTint(color, fillA)
        if (pose.blur > 0f) {
            Ink.textShadow(canvas, run, text, bx, by, fill, pose.blur * s, 0f, 0f)
        } else {
            // This sets the color on the run's shared paint, and it stays set after the draw.
            run.paint.color = fill
            canvas.drawText(text, bx, by, run.paint)
        }
        if (layered) canvas.restore()
        // Restores in the reverse of save order: the alpha layer first, then the scale.
        if (scaled) canvas.restore()
    }
}
