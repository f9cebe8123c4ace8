package com.rentaro.render.captions.looks

import android.util.Log
import com.rentaro.render.captions.looks.contract.CleanLook
import com.rentaro.render.captions.looks.contract.DrawInput
import com.rentaro.render.captions.looks.contract.FontNeed
import com.rentaro.render.captions.looks.contract.LookColours
import com.rentaro.render.captions.looks.contract.LookFrame
import com.rentaro.render.captions.looks.finch.FinchLooks
import com.rentaro.render.captions.looks.heron.HeronLooks
import com.rentaro.render.captions.looks.kestrel.KestrelLooks
import com.rentaro.render.captions.looks.kit.KIT_FONTS
import com.rentaro.render.captions.looks.kit.plainCaptions
import com.rentaro.render.captions.looks.lark.LarkLooks
import com.rentaro.render.captions.looks.wren.WrenLooks

/** All caption looks, keyed by code. */
object AllLooks {
    /** Code → look. */
    val ALL: Map<String, CleanLook> by lazy {
        // Map plus keeps the later value on a duplicate code, so a Finch code overrides the same
        // code from any earlier family.
        KestrelLooks.LOOKS + HeronLooks.LOOKS + LarkLooks.LOOKS +
            WrenLooks.LOOKS + FinchLooks.LOOKS
    }

    /**
     * Null for an unknown code; callers pass that null on to drawLookSafely and fontsForLook.
     */
    fun cleanLookFor(code: String): CleanLook? = ALL[code]

    /** The look's own fonts plus the kit's fonts. */
    fun fontsForLook(look: CleanLook?): List<FontNeed> =
        (look?.fonts.orEmpty()) + KIT_FONTS

    /**
     * Fallback colours for plain captions when there is no look or the look has no colours of its
     * own.
     */
    private val UNKNOWN_LOOK_COLOURS = LookColours("#ffffff", "#f2c200")

    /** Draw one frame; if the look fails (other than out of memory) or is
     *  missing, fall back to plain captions for that frame. */
    fun drawLookSafely(look: CleanLook?, input: DrawInput, t: Double): LookFrame =
        if (look == null) plainCaptions(input, t, UNKNOWN_LOOK_COLOURS)
        else try {
            look.draw(input, t)
        } catch (e: Throwable) {
            // Out-of-memory is rethrown so it is not hidden behind a fallback frame.
            if (e is OutOfMemoryError) throw e
            // Only this frame falls back; the next frame calls the look again.
            Log.w("CleanLooks", "${look.code} draw failed at $t", e)
            plainCaptions(input, t, look.colours ?: UNKNOWN_LOOK_COLOURS)
        }
}
