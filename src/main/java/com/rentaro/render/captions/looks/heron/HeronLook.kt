/*
 * Adapts a HeronStyle to the CleanLook contract. The tags and the photo flag are fixed, while the
 * behind-layer flag and the colours are read from the style. The draw and groups methods hand
 * their work to drawHeron and heronGroups. Both get the same HeronLookDef, which is built once
 * from the code, name and style when the look is made.
 */
package com.rentaro.render.captions.looks.heron

import com.rentaro.render.captions.looks.contract.CleanLook
import com.rentaro.render.captions.looks.contract.DrawInput
import com.rentaro.render.captions.looks.contract.FontNeed
import com.rentaro.render.captions.looks.contract.LookColours
import com.rentaro.render.captions.looks.contract.LookFrame
import com.rentaro.render.captions.looks.contract.ShownGroup
import com.rentaro.render.captions.looks.kit.plan.CheckedPlan
import com.rentaro.render.captions.looks.kit.plan.PlanChecker
import com.rentaro.render.captions.looks.kit.plan.TAMARIND_PLAN

/** A Heron look, drawn by the shared Heron engine. */
class HeronLook(
    override val code: String,
    override val name: String,
    val style: HeronStyle,
    override val fonts: List<FontNeed>,
) : CleanLook {
    override val family = "tamarind"
    override val engine = "heron"
    override val usesPhotos = true
    // Everything not drawn in front also uses the behind layer.
    override val usesBehind = style.sides != "front"

    private val def = HeronLookDef(code, name, style)
    /**
     * Only the text and accent colours of the style are exposed.
     */
    override val colours = LookColours(style.colours.text, style.colours.accent)

    val plan: PlanChecker<CheckedPlan> = TAMARIND_PLAN

    /**
     * The time t goes to drawHeron unchanged.
     */
    override fun draw(input: DrawInput, t: Double): LookFrame = drawHeron(def, input, t)
    override fun groups(input: DrawInput): List<ShownGroup> = heronGroups(def, input)
}
