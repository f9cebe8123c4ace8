/*
 * makeLook turns one Lark style into a `CleanLook`. The colours and font needs are worked out once
 * and shared by every call on the returned object. `draw` feeds the output of `composeFrame` into
 * `renderFrame`, and `groups` turns the beats from `beatsFor` into shown groups. Both catch any
 * failure except `OutOfMemoryError` and fall back, to plain captions or to no groups.
 */
package com.rentaro.render.captions.looks.lark

import com.rentaro.render.captions.looks.contract.CleanLook
import com.rentaro.render.captions.looks.contract.CleanWord
import com.rentaro.render.captions.looks.contract.DrawInput
import com.rentaro.render.captions.looks.contract.FontNeed
import com.rentaro.render.captions.looks.contract.LookColours
import com.rentaro.render.captions.looks.contract.LookFrame
import com.rentaro.render.captions.looks.contract.ShownGroup
import com.rentaro.render.captions.looks.kit.plainCaptions

/// Build a `CleanLook` from one Lark style. Also registers the style, see [registerStyle].
fun makeLook(style: LarkStyle): CleanLook {
    registerStyle(style)
    // The side colour goes into the extra-colour map under the key "side".
    val looksColours = LookColours(style.colours.text, style.colours.accent, mapOf("side" to style.colours.side))
    val fontNeeds = fontsOf(style)
    return object : CleanLook {
        override val code = style.code
        override val name = style.name
        override val family = "monsoon"
        override val engine = "lark"
        override val usesBehind = true
        override val usesCamera = true
        override val colours = looksColours
        override val fonts: List<FontNeed> = fontNeeds

        override fun draw(input: DrawInput, t: Double): LookFrame =
            try {
                // Non-finite times fall back to plain captions.
                if (t.isFinite()) {
                    // The frame is sized from `input.frame`, and `input.lite` is passed through to
                    // `renderFrame`.
                    renderFrame(
                        composeFrame(style, input, t),
                        style, input.frame.width, input.frame.height, input.lite, t,
                    )
                } else {
                    plainCaptions(input, t, looksColours)
                }
            } catch (e: Throwable) {
                // Memory exhaustion is rethrown and not hidden behind the fallback.
                if (e is OutOfMemoryError) throw e
                plainCaptions(input, t, looksColours)
            }

        override fun groups(input: DrawInput): List<ShownGroup> =
            try {
                // Each beat becomes one group holding its words' ids in beat order, plus the
                // beat's open and close.
                beatsFor(input).map { beat ->
                    ShownGroup(beat.words.map { word: CleanWord -> word.id }, beat.open, beat.close)
                }
            } catch (e: Throwable) {
                if (e is OutOfMemoryError) throw e
                emptyList()
            }
    }
}
