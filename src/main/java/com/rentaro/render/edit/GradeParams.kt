package com.rentaro.render.edit

import com.rentaro.core.model.LookSettings
import com.rentaro.core.model.Looks
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Look → grade parameters: a per-channel tone LUT, saturation, effect strengths and up to 8 HSL
 * bands, each described by two hue planes and an adjustment vec4.
 */
class GradeParams(look: LookSettings?) {
    /** 256-entry RGBA tone LUT: each channel's 33-knot table interpolated at byte/255.
     *  Null = no tone curve. */
    val lut: ByteArray?

    private val adjustments = Looks.adjustments(look)

    /** saturation factor (1.0 = neutral) */
    val sat = Looks.saturation(look)

    // Strengths scaled from the 0..100 adjustments; 0.5 or less counts as off.
    val vignette = if (adjustments.getValue("vignette") > 0.5f) adjustments.getValue("vignette") / 100f * 0.85f else 0f
    /**
     * Example: grain 50 → 0.5·0.6 = 0.3.
     */
    val grain = if (adjustments.getValue("grain") > 0.5f) adjustments.getValue("grain") / 100f * 0.6f else 0f
    val sharpen = if (adjustments.getValue("sharpen") > 0.5f) adjustments.getValue("sharpen") / 100f * 1.2f else 0f
    val clarity = if (adjustments.getValue("clarity") > 0.5f) adjustments.getValue("clarity") / 100f * 0.6f else 0f

    /** Each present hue band → two vec4 plane coefficient sets + (hue degrees, sat scale, contrast, lift). */
    val bandA = FloatArray(32) // up to 8 bands × vec4
    val bandB = FloatArray(32)
    val bandAdj = FloatArray(32) // hue, sat, contrast, lift (degrees for hue)
    var bands = 0
        private set

    /**
     * True when no step would change a pixel.
     */
    val identity: Boolean

    init {
        val tables = Looks.toneTables(look, 33)
        // Layout is [byte·4 + channel]: R, G and B come from tables[0..2], and alpha is always
        // 255.
        this.lut = if (tables == null) null else ByteArray(1024) { idx ->
            val i = idx / 4
            val c = idx % 4
            if (c == 3) {
                0xFF.toByte()
            } else {
                // Linear interpolation between the two knots around byte value i.
                val t = tables[c]
                val pos = i / 255f * 32f
                // pos spans 0..32 across the 33 knots. Clamping to 31 keeps knot+1 in range. At i
                // = 255, pos = 32 gives knot 31 with fraction 1, which is t[32].
                val knot = pos.toInt().coerceAtMost(31)
                val v = t[knot] + (t[knot + 1] - t[knot]) * (pos - knot)
                ((v * 255f + 0.5f).toInt().coerceIn(0, 255)).toByte()
            }
        }

        // Plane through the gray axis at the given hue:
        // weight = sign·scale·(−sinθ·R + (√3/2·cosθ + sinθ/2)·G + (−√3/2·cosθ + sinθ/2)·B)
        fun initPlane(scale: Double, d: Double, hueDeg: Double, sign: Double, dst: FloatArray, band: Int) {
            val theta = hueDeg * PI / 180.0
            val ct = cos(theta)
            val st = sin(theta)
            val off = band * 4
            // Component 3 is never written and stays 0. For gray input (R = G = B) the three
            // weights sum to zero, so neutral pixels fall outside every band.
            dst[off + 0] = (-st * scale * sign).toFloat()
            val half = st / 2.0
            dst[off + 1] = ((ct * d + half) * scale * sign).toFloat()
            dst[off + 2] = ((-ct * d + half) * scale * sign).toFloat()
        }

        val sqrt3o2 = sqrt(3.0) / 2.0
        for (name in Looks.HSL_BANDS) {
            val hsl = look?.hsl?.get(name) ?: continue
            // Empty or malformed bands are skipped without using one of the 8 slots.
            if (hsl.size != 3 || hsl.all { it == 0f }) continue
            if (bands >= 8) break
            val hue = Looks.HSL_BAND_HUE.getValue(name).toDouble()
            // Two planes 32° either side of the band hue, with opposite signs. LookBitmap
            // multiplies their clamped values, so weight is nonzero only where both are positive.
            // The scale of 4 makes that weight reach 1 quickly.
            initPlane(4.0, sqrt3o2, hue - 32.0, 1.0, bandA, bands)
            initPlane(4.0, sqrt3o2, hue + 32.0, -1.0, bandB, bands)
            val lun = hsl[2] / 100f
            // ±100 shifts hue by ±32°.
            bandAdj[bands * 4 + 0] = hsl[0] / 100f * 32f
            // −100 → 0 (gray) and +100 → 2. max keeps the factor from going negative.
            bandAdj[bands * 4 + 1] = max(0f, hsl[1] / 100f + 1f)
            // +100 gives contrast 0.55 and lift 0.45, so 0 → 0.45 and 1 → 1. −100 gives 0.45 with
            // no lift, which darkens by scaling.
            bandAdj[bands * 4 + 2] = if (lun > 0) 1f - lun * 0.45f else 1f + lun * 0.55f
            bandAdj[bands * 4 + 3] = if (lun > 0) lun * 0.45f else 0f
            bands++
        }

        // Uses the same 0.002 saturation tolerance that LookBitmap checks per pixel.
        identity = lut == null && abs(sat - 1f) < 0.002f && vignette == 0f && grain == 0f &&
            sharpen == 0f && clarity == 0f && bands == 0
    }
}
