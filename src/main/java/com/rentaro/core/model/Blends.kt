/*
 * Maps blend-mode names to integer codes, blends RGB float triples and composites a premultiplied
 * RGBA source over an RGB backdrop. over un-premultiplies the source, and mix then picks a blend.
 * Hue, saturation, color and luminosity use the lum/sat helpers on the whole triple. Every other
 * mode goes through channel, one component at a time. The result is interpolated by alpha and
 * clamped.
 */
package com.rentaro.core.model

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

object Blends {
    const val NORMAL = 0
    const val MULTIPLY = 1
    const val SCREEN = 2
    const val OVERLAY = 3
    const val DARKEN = 4
    const val LIGHTEN = 5
    const val COLOR_DODGE = 6
    const val COLOR_BURN = 7
    const val HARD_LIGHT = 8
    const val SOFT_LIGHT = 9
    const val DIFFERENCE = 10
    const val EXCLUSION = 11
    const val HUE = 12
    const val SATURATION = 13
    const val COLOR = 14
    const val LUMINOSITY = 15
    const val PLUS_LIGHTER = 16

    private val BY_NAME = mapOf(
        "normal" to NORMAL, "multiply" to MULTIPLY, "screen" to SCREEN,
        "overlay" to OVERLAY, "darken" to DARKEN, "lighten" to LIGHTEN,
        "color-dodge" to COLOR_DODGE, "color-burn" to COLOR_BURN,
        "hard-light" to HARD_LIGHT, "soft-light" to SOFT_LIGHT,
        "difference" to DIFFERENCE, "exclusion" to EXCLUSION, "hue" to HUE,
        "saturation" to SATURATION, "color" to COLOR, "luminosity" to LUMINOSITY,
        "plus-lighter" to PLUS_LIGHTER, "add" to PLUS_LIGHTER
    )

    /**
     * Returns null both for unknown names and for "normal", so a non-null result always means a
     * non-normal mode; "add" gives 16.
     */
    fun codeOf(name: String?): Int? = name?.let { BY_NAME[it] }?.takeIf { it != NORMAL }
    /**
     * mapOf keeps insertion order, so PLUS_LIGHTER maps back to "plus-lighter" rather than "add";
     * unknown codes fall back to "normal".
     */
    fun nameOf(code: Int): String = BY_NAME.entries.firstOrNull { it.value == code }?.key ?: "normal"

    fun channel(mode: Int, cb: Float, cs: Float): Float = when (mode) {
        MULTIPLY -> cb * cs
        SCREEN -> cb + cs - cb * cs
        DARKEN -> min(cb, cs)
        LIGHTEN -> max(cb, cs)
        DIFFERENCE -> abs(cb - cs)
        EXCLUSION -> cb + cs - 2f * cb * cs
        HARD_LIGHT -> hardLight(cb, cs)
        // Overlay is hard light with the arguments swapped, so the backdrop decides the branch.
        OVERLAY -> hardLight(cs, cb)
        COLOR_DODGE -> when {
            // The guards keep cs = 1 from dividing by zero; cb = 0.5, cs = 0.75 gives 0.5 / 0.25 =
            // 2, capped to 1.
            cb <= 0f -> 0f; cs >= 1f -> 1f; else -> min(1f, cb / (1f - cs))
        }
        COLOR_BURN -> when {
            // The cs <= 0 guard comes before the division by cs.
            cb >= 1f -> 1f; cs <= 0f -> 0f; else -> 1f - min(1f, (1f - cb) / cs)
        }
        SOFT_LIGHT -> if (cs <= 0.5f) cb - (1f - 2f * cs) * cb * (1f - cb)
        else cb + (2f * cs - 1f) * ((if (cb <= 0.25f) ((16f * cb - 12f) * cb + 4f) * cb else sqrt(cb)) - cb)
        else -> cs // normal and unknown modes take the source value
    }

    fun lum(c: FloatArray) = 0.3f * c[0] + 0.59f * c[1] + 0.11f * c[2]
    /**
     * Pulls out-of-range components toward the luminosity along a line, so lum is kept while the
     * components move back into 0..1.
     */
    private fun clipColor(c: FloatArray): FloatArray {
        val l = lum(c); val n = min(c[0], min(c[1], c[2])); val x = max(c[0], max(c[1], c[2]))
        val o = c.copyOf()
        if (n < 0f) for (i in 0..2) o[i] = l + (o[i] - l) * l / (l - n)
        if (x > 1f) for (i in 0..2) o[i] = l + (o[i] - l) * (1f - l) / (x - l)
        return o
    }
    private fun setLum(c: FloatArray, l: Float): FloatArray {
        val d = l - lum(c)
        return clipColor(floatArrayOf(c[0] + d, c[1] + d, c[2] + d))
    }
    fun sat(c: FloatArray) = max(c[0], max(c[1], c[2])) - min(c[0], min(c[1], c[2]))
    /**
     * A grey input (max equals min) yields all zeros; otherwise components are rescaled so the
     * minimum becomes 0 and the maximum becomes s.
     */
    private fun setSat(c: FloatArray, s: Float): FloatArray {
        val out = FloatArray(3)
        val x = max(c[0], max(c[1], c[2])); val n = min(c[0], min(c[1], c[2]))
        // Example: c = (0.2, 0.6, 0.4), s = 0.8 gives (0, 0.8, 0.4).
        if (x > n) for (i in 0..2) out[i] = (c[i] - n) * s / (x - n)
        return out
    }

    /** Applies the blend function of [mode] to [cb] and [cs]; NORMAL returns a copy of [cs]. */
    fun mix(mode: Int, cb: FloatArray, cs: FloatArray): FloatArray = when (mode) {
        NORMAL -> cs.copyOf()
        HUE -> setLum(setSat(cs, sat(cb)), lum(cb))
        SATURATION -> setLum(setSat(cb, sat(cs)), lum(cb))
        COLOR -> setLum(cs, lum(cb))
        LUMINOSITY -> setLum(cb, lum(cs))
        else -> FloatArray(3) { channel(mode, cb[it], cs[it]) }
    }

    /**
     * Composites the premultiplied overlay [src] over the backdrop [cb] with blend [mode].
     * Returns cb·(1−a) + B(cb, cs)·a, clamped to 0..1.
     */
    fun over(mode: Int, cb: FloatArray, src: FloatArray): FloatArray {
        val a = src[3].coerceIn(0f, 1f)
        // Plus-lighter adds premultiplied channels directly and caps each at 1, without
        // interpolating by alpha.
        if (mode == PLUS_LIGHTER) {
            return FloatArray(3) { (cb[it] + src[it]).let { v -> if (v > 1f) 1f else v } }
        }
        // Zero alpha returns the backdrop unchanged and also keeps the division below from
        // dividing by zero.
        if (a <= 0f) return cb.copyOf(3)
        // Example: src = (0.25, 0.5, 0, 0.5) gives cs = (0.5, 1, 0).
        val cs = FloatArray(3) { (src[it] / a).coerceIn(0f, 1f) } // un-premultiplied source colour
        val mixed = mix(mode, cb, cs)
        return FloatArray(3) { (cb[it] * (1f - a) + mixed[it] * a).coerceIn(0f, 1f) }
    }

    /**
     * For cs <= 0.5 this multiplies by 2·cs; above that it screens with 2·cs − 1.
     */
    private fun hardLight(cb: Float, cs: Float): Float {
        if (cs <= 0.5f) return cb * 2f * cs
        val f = cs * 2f - 1f
        return cb + f - cb * f
    }
}
