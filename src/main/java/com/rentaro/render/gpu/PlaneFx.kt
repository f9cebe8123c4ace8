package com.rentaro.render.gpu

/**
 * A per-plane effect carried inside its [Plane]: the layer transform, the layer size and the
 * effect parameters.
 */
class PlaneFx(
    /** The layer transform as three rows of three floats. */
    val toLayer: FloatArray,
    /** The layer size. */
    val w: Float,
    val h: Float,
    val pix: Float = 0f,
    val warp: Float = 0f,
    val split: Float = 0f,
    val bright: Float = 1f,
    val hue: Float = 0f,
    val opacity: Float = 1f,
    val look: GraphicGrade? = null,
    /** Whether the effect changes over time. */
    val anim: Boolean = false,
) {
    /** A hash over the transform, size, parameters and the look's key. */
    fun hashKey(): Long {
        // Floats enter by raw bits, so 0f and -0f hash differently; anim is not part of the hash.
        var acc = 1469598103934665603L
        fun mix(f: Float) {
            acc = (acc xor f.toRawBits().toLong()) * 0x100000001B3L
        }
        for (v in toLayer) mix(v)
        mix(w); mix(h)
        mix(pix); mix(warp); mix(split); mix(bright); mix(hue); mix(opacity)
        // A missing look mixes in 7, the same as a look whose key is 7.
        acc = (acc xor (look?.key?.toLong() ?: 7L)) * 0x100000001B3L
        return acc
    }

    /** The effect with the transform scaled by [s]. */
    fun scaled(s: Float): PlaneFx {
        // Copied so the original transform stays unchanged.
        val m = toLayer.copyOf()
        // Scale the first two entries of each row.
        for (i in 0..2) { m[i * 3] *= s; m[i * 3 + 1] *= s }
        return PlaneFx(m, w, h, pix, warp, split, bright, hue, opacity, look, anim)
    }
}
