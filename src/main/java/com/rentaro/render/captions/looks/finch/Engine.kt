/*
 * Turns a FinchTheme into a CleanLook with fixed family and engine labels and the theme's colours
 * and fonts. draw builds a render context from the cached plan, a 3D stage and the input frame,
 * then hands it to renderFrame. groups reads the same cachedPlan, so the reported beats match what
 * draw renders. Failures drop to plain captions, and then to an empty frame.
 */
package com.rentaro.render.captions.looks.finch

import com.rentaro.render.captions.looks.contract.CleanLook
import com.rentaro.render.captions.looks.contract.DrawInput
import com.rentaro.render.captions.looks.contract.FontNeed
import com.rentaro.render.captions.looks.contract.LookColours
import com.rentaro.render.captions.looks.contract.LookFrame
import com.rentaro.render.captions.looks.contract.ShownGroup
import com.rentaro.render.captions.looks.kit.followInputOf
import com.rentaro.render.captions.looks.kit.plainCaptions
import com.rentaro.render.captions.looks.kit.stage3dFor

/** Builds the finch caption look for [theme]; falls back to plain captions on failure. */
fun finchLook(theme: FinchTheme): CleanLook = object : CleanLook {
    override val family = "monsoon"
    override val engine = "finch"
    override val name = theme.name
    override val code = theme.code
    // The side colours go in the extras map under the keys textSide and accentSide, beside the
    // main text and accent colours.
    override val colours = LookColours(theme.text, theme.accent, mapOf("textSide" to theme.textSide, "accentSide" to theme.accentSide))
    override val fonts = theme.face.fonts
    override val usesBehind = true
    override val usesCamera = true

    override fun draw(input: DrawInput, t: Double): LookFrame {
        return try {
            // non-finite time → plain captions
            if (t.isFinite()) {
                val plan = cachedPlan(theme, input)
                val stage = stage3dFor(input.camera, input.frame)
                // The plan's own letters setting wins, and the theme's letters apply only when the
                // plan leaves it null.
                val drawLetters = plan.options.letters ?: theme.letters
                // A frame rate of zero or less is replaced by 30.0 before it reaches the context.
                renderFrame(RenderCtx(
                    theme = theme, plan = plan,
                    w = input.frame.width, h = input.frame.height,
                    t = t, stage = stage, lite = input.lite,
                    fps = if (input.frame.fps > 0) input.frame.fps else 30.0,
                    letters = drawLetters, person = followInputOf(input), aspect = input.frame.aspect
                ))
            } else plainCaptions(input, t, colours)
        } catch (e: Exception) {
            // If the fallback throws as well, an empty LookFrame is returned, so draw does not
            // pass an Exception on.
            try { plainCaptions(input, t, colours) } catch (e2: Exception) { LookFrame() }
        }
    }

    // Each planned beat becomes one group of its word ids with its open and close values, and any
    // exception yields an empty list.
    override fun groups(input: DrawInput): List<ShownGroup> =
        try { cachedPlan(theme, input).beats.map { plan ->
            ShownGroup(plan.beat.words.map { it.w.id }, plan.open, plan.close)
        } } catch (e: Exception) { emptyList() }
}
