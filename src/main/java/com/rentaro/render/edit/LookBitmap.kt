/*
 * Grades a still bitmap on the CPU with the same parameters [GradeParams] derives from the look.
 * Each pixel passes in a fixed order through the tone LUT, then the saturation matrix, then each
 * HSL band, then the vignette. All matrices are built once per call, before the pixel loop. Source
 * alpha is dropped and every output pixel is opaque. Grain, sharpen and clarity are not applied
 * here.
 */
package com.rentaro.render.edit

import android.graphics.Bitmap

import com.rentaro.core.model.LookSettings
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Applies a look to a still bitmap on the CPU, using the parameters from [GradeParams]:
 * tone LUT, saturation, per-band HSL and vignette.
 */
object LookBitmap {
    /**
     * Returns a new bitmap; pixels are read into a copy, so [src] is left as it was.
     */
    fun apply(src: Bitmap, look: LookSettings?): Bitmap {
        val p = GradeParams(look)
        val w = src.width; val h = src.height
        val px = IntArray(w * h)
        src.getPixels(px, 0, w, 0, 0, w, h)

        val lut = p.lut                       // 256-entry RGBA tone LUT, indexed [byte*4 + ch]
        val satM = satMatrix(p.sat)
        val bn = p.bands
        // Per-band hue and saturation matrices come from bandAdj slots 0 (hue degrees) and 1
        // (saturation scale) of each four-float group.
        val bAdj = Array(bn) { hueMatrix(p.bandAdj[it * 4].toDouble()) }
        val bSat = Array(bn) { satMatrix(p.bandAdj[it * 4 + 1]) }

        for (y in 0 until h) {
            for (x in 0 until w) {
                val i = y * w + x
                val argb = px[i]
                var r = ((argb shr 16) and 0xFF) / 255f
                var g = ((argb shr 8) and 0xFF) / 255f
                var b = (argb and 0xFF) / 255f

                if (lut != null) {            // per-channel tone LUT
                    // The LUT stores four bytes per level, so the index is level·4 + channel; r =
                    // 0.5 rounds to 128 and reads index 512.
                    r = (lut[(r * 255f + 0.5f).toInt().coerceIn(0, 255) shl 2].toInt() and 0xFF) / 255f
                    g = (lut[((g * 255f + 0.5f).toInt().coerceIn(0, 255) shl 2) + 1].toInt() and 0xFF) / 255f
                    b = (lut[((b * 255f + 0.5f).toInt().coerceIn(0, 255) shl 2) + 2].toInt() and 0xFF) / 255f
                }

                if (abs(p.sat - 1f) > 0.002f) {   // saturation
                    val o = mul(satM, r, g, b); r = o[0]; g = o[1]; b = o[2]
                }

                for (bi in 0 until p.bands) {     // per-band HSL, applied in order
                    // The weight is the product of two clamped plane values, so it is nonzero only
                    // between the band's two hue planes. The coefficients of each plane sum to
                    // zero, so gray pixels get weight 0.
                    val wgt = (p.bandA[bi*4]*r + p.bandA[bi*4+1]*g + p.bandA[bi*4+2]*b).coerceIn(0f, 1f) *
                        (p.bandB[bi*4]*r + p.bandB[bi*4+1]*g + p.bandB[bi*4+2]*b).coerceIn(0f, 1f)
                    if (wgt <= 0f) continue
                    var c = floatArrayOf(r, g, b)
                    if (abs(p.bandAdj[bi*4]) > 0.001f) c = mul(bAdj[bi], c[0], c[1], c[2])
                    if (abs(p.bandAdj[bi*4+1] - 1f) > 0.001f) c = mul(bSat[bi], c[0], c[1], c[2])
                    val lift = p.bandAdj[bi*4+3]
                    // Each channel blends toward contrast·c + lift, clamped, by wgt. For lightness
                    // 50 the contrast is 0.775 and the lift is 0.225, so c = 0.4 maps to 0.535.
                    r += ((c[0] * p.bandAdj[bi*4+2] + lift).coerceIn(0f, 1f) - r) * wgt
                    g += ((c[1] * p.bandAdj[bi*4+2] + lift).coerceIn(0f, 1f) - g) * wgt
                    b += ((c[2] * p.bandAdj[bi*4+2] + lift).coerceIn(0f, 1f) - b) * wgt
                }

                if (p.vignette > 0f) {
                    val x0 = (x + 0.5f) / w - 0.5f; val y0 = (y + 0.5f) / h - 0.5f
                    // Dividing by √½ scales the radius so the corners are at 1. Darkening starts
                    // at 0.45 and reaches 1 − vignette at the corners, so vignette 0.85 leaves
                    // 0.15 there.
                    val rr = kotlin.math.sqrt(x0*x0 + y0*y0) / 0.70710677f
                    val f = 1f - ((rr - 0.45f) / 0.55f).coerceIn(0f, 1f) * p.vignette
                    r *= f; g *= f; b *= f
                }

                val ri = (r * 255f + 0.5f).toInt().coerceIn(0, 255)
                val gi = (g * 255f + 0.5f).toInt().coerceIn(0, 255)
                val bi = (b * 255f + 0.5f).toInt().coerceIn(0, 255)
                px[i] = (0xFF shl 24) or (ri shl 16) or (gi shl 8) or bi
            }
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }

    /**
     * Each output channel is clamped to 0..1.
     */
    private fun mul(m: FloatArray, r: Float, g: Float, b: Float) = floatArrayOf(
        (m[0]*r + m[1]*g + m[2]*b).coerceIn(0f, 1f),
        (m[3]*r + m[4]*g + m[5]*b).coerceIn(0f, 1f),
        (m[6]*r + m[7]*g + m[8]*b).coerceIn(0f, 1f),
    )

    /** Row-major 3x3 saturation matrix (Rec.709 luma weights). */
    fun satMatrix(s: Float): FloatArray {
        // Every row sums to 1, so grays are unchanged. s = 1 gives the identity, and s = 0 turns
        // every row into the luma weights.
        val a2 = 0.715f - s * 0.715f; val a3 = 0.072f - s * 0.072f; val a1 = 0.213f - s * 0.213f
        return floatArrayOf(
            0.787f * s + 0.213f, a2, a3,
            a1, 0.285f * s + 0.715f, a3,
            a1, a2, s * 0.928f + 0.072f,
        )
    }

    /** Row-major 3x3 rotating hue about the gray axis. */
    fun hueMatrix(deg: Double): FloatArray {
        // At 0° this reduces to the identity matrix.
        val a = deg * Math.PI / 180.0
        val c = cos(a).toFloat(); val si = sin(a).toFloat()
        val g = 0.715f - c * 0.715f
        val gs = si * 0.715f
        val bl = 0.072f - c * 0.072f
        val rd = 0.213f - c * 0.213f
        return floatArrayOf(
            c * 0.787f + 0.213f - si * 0.213f, g - gs, si * 0.928f + bl,
            0.143f * si + rd, 0.285f * c + 0.715f + 0.14f * si, bl - 0.283f * si,
            rd - 0.787f * si, g + gs, c * 0.928f + 0.072f + si * 0.072f,
        )
    }
}
