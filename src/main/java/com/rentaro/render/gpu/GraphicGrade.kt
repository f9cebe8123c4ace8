package com.rentaro.render.gpu

/**
 * Pre-parsed colour grade + detail for the GPU path. Colour (3D LUT + saturation + hue bands)
 * and detail (denoise + sharpen + clarity) are separate so the renderer can bind only what it has.
 * A detail-only grade carries a null [lut].
 */
class GraphicGrade(
    val lut: ByteArray?,
    val sat: Float,
    val bands: Int,
    val bandA: FloatArray,
    val bandB: FloatArray,
    val bandAdj: FloatArray,
    val denoise: Float = 0f, val denoiseSigma: Float = 0f,
    val sharpen: Float = 0f, val sharpenSigma: Float = 0f,
    val clarity: Float = 0f, val claritySigma: Float = 0f,
    val key: Int,
) {
    /** True when there is an actual colour change to apply (a 3D LUT, saturation, or hue bands). */
    val colour: Boolean get() = lut != null || kotlin.math.abs(sat - 1f) > 0.002f || bands > 0
    /** True when there is any detail (denoise / sharpen / clarity). */
    val detail: Boolean get() = denoise > 0f || sharpen > 0f || clarity > 0f
    /** 16 floats — (cos θ, sin θ) pairs for 8 slots, θ read from every 4th entry of [bandAdj] (0 when out of range). */
    val bandCS: FloatArray by lazy {
        // Even i gives cos, odd i gives sin, of slot i / 2. For example, i = 5 is slot 2, read
        // from bandAdj[8].
        FloatArray(16) { i ->
            val k = (i / 2) * 4
            // A missing entry reads as 0°, giving (1, 0), so that slot has no rotation.
            val deg = if (k in bandAdj.indices) bandAdj[k] else 0f
            val rad = Math.toRadians(deg.toDouble())
            if (i % 2 == 0) Math.cos(rad).toFloat() else Math.sin(rad).toFloat()
        }
    }
}
