/*
 * Defines the slider vocabulary and the built-in presets, and turns a LookSettings into
 * per-channel tone lookup tables. adjustments() resolves and clamps every slider. toneTables()
 * runs those values through a fixed chain for each sample: exposure and white balance, gamma,
 * contrast, the tonal bands and fade, then optional curves through curveAt() and colour wheels
 * through wheelShift(). Saturation is not baked into the tables; saturation() returns it as a
 * separate scale. Nothing here holds mutable state.
 */
package com.rentaro.core.model

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

// Shared look-grading engine. The engine itself is pure (no Compose import); colours appear only
// as the ARGB constants for the HSL panel's band selector dots.
object Looks {

    /**
     * The key set and order of the map that adjustments() returns; a key stored in
     * LookSettings.adj but absent here is dropped.
     */
    val ADJUSTMENTS = listOf("brightness", "contrast", "saturation", "exposure", "highlights", "shadows",
        "whites", "blacks", "brilliance", "temperature", "tint", "fade", "vignette",
        "sharpen", "clarity", "grain", "denoise")

    val LABEL: Map<String, String> = mapOf(
        "brightness" to "Brightness", "contrast" to "Contrast", "saturation" to "Saturation",
        "exposure" to "Exposure", "highlights" to "Highlights", "shadows" to "Shadows",
        "whites" to "Whites", "blacks" to "Blacks", "brilliance" to "Brilliance",
        "temperature" to "Temperature", "tint" to "Tint", "fade" to "Fade", "vignette" to "Vignette",
        "sharpen" to "Sharpen", "clarity" to "Clarity", "grain" to "Grain", "denoise" to "Reduce noise"
    )

    /**
     * Each of the 17 ADJUSTMENTS keys appears in exactly one group.
     */
    val GROUPS: List<Pair<String, List<String>>> = listOf(
        "Light" to listOf("exposure", "brightness", "contrast", "highlights", "shadows", "whites", "blacks", "brilliance"),
        "Colour" to listOf("saturation", "temperature", "tint"),
        "Effects" to listOf("denoise", "sharpen", "clarity", "fade", "vignette", "grain")
    )

    // Work as one-way 0..100 instead of two-way -100..100.
    val ONE_WAY = setOf("fade", "vignette", "sharpen", "clarity", "grain", "denoise")

    val HSL_BANDS = listOf("red", "orange", "yellow", "green", "cyan", "blue", "purple", "magenta")
    /**
     * Band centres in hue degrees; the spacing is uneven (blue 228, magenta 312), not every 45°.
     */
    val HSL_BAND_HUE: Map<String, Float> = mapOf(
        "red" to 0f, "orange" to 30f, "yellow" to 60f, "green" to 120f,
        "cyan" to 180f, "blue" to 228f, "purple" to 270f, "magenta" to 312f
    )
    val HSL_BAND_COLOR: Map<String, Long> = mapOf(  // ARGB for the band selector dots
        "red" to 0xFFEF4444, "orange" to 0xFFF97316, "yellow" to 0xFFEAB308, "green" to 0xFF22C55E,
        "cyan" to 0xFF06B6D4, "blue" to 0xFF3B82F6, "purple" to 0xFF8B5CF6, "magenta" to 0xFFD946EF
    )

    /**
     * wheelShift iterates this list; any name other than shadows, midtones or highlights gets a
     * flat mask of 1.
     */
    val WHEELS = listOf("shadows", "midtones", "highlights", "offset")

    data class Preset(val id: String, val name: String, val look: LookSettings)

    val BUILT_IN: List<Preset> = listOf(
        Preset("brighten", "Brighten", buildLookSettings(
            "exposure" to 18, "shadows" to 22, "highlights" to -10)),
        Preset("punch", "Punchy", buildLookSettings(
            "contrast" to 28, "saturation" to 22, "clarity" to 30, "blacks" to -12)),
        Preset("warm", "Warm", buildLookSettings(
            "temperature" to 32, "tint" to 6, "saturation" to 8)),
        Preset("cool", "Cool", buildLookSettings(
            "temperature" to -30, "tint" to -4, "contrast" to 8)),
        Preset("soft", "Soft", buildLookSettings(
            "contrast" to -18, "highlights" to -20, "fade" to 18)),
        Preset("moody", "Moody", buildLookSettings(
            "exposure" to -14, "contrast" to 22, "saturation" to -24, "shadows" to -18, "vignette" to 40)),
        Preset("matte", "Matte", buildLookSettings(
            "fade" to 34, "contrast" to -8, "saturation" to -10)),
        Preset("vivid", "Vivid", buildLookSettings(
            "saturation" to 40, "contrast" to 14, "whites" to 10)),
        Preset("mono", "Black and white", buildLookSettings(
            "saturation" to -100, "contrast" to 24)),
        Preset("teal", "Teal and orange", buildLookSettings(
            "temperature" to 14, "tint" to -10, "contrast" to 18, "saturation" to 14,
            curves = mapOf("b" to listOf(listOf(0f, 0.12f), listOf(0.5f, 0.5f), listOf(1f, 0.9f))))),
        Preset("film", "Film", buildLookSettings(
            "fade" to 22, "grain" to 34, "contrast" to 10, "temperature" to 8)),
        Preset("night", "Night", buildLookSettings(
            "exposure" to -20, "temperature" to -36, "saturation" to -20, "contrast" to 12))
    )

    /**
     * Numbers become Float; if a key repeats, associate keeps the last pair. Fields other than adj
     * and curves take LookSettings' own defaults.
     */
    private fun buildLookSettings(
        vararg pairs: Pair<String, Number>,
        curves: Map<String, List<List<Float>>> = emptyMap()
    ): LookSettings =
        LookSettings(adj = pairs.associate { it.first to it.second.toFloat() }, curves = curves)

    // The one resolved adjustments map (0 for unset). Two-way channels -100..100, one-way 0..100.
    fun adjustments(l: LookSettings?): Map<String, Float> = ADJUSTMENTS.associateWith {
        // Examples: a stored vignette of -20 becomes 0, a contrast of 150 becomes 100 and a
        // missing key becomes 0.
        val min = if (it in ONE_WAY) 0f else -100f
        ((l?.adj?.get(it) ?: 0f)).coerceIn(min, 100f)
    }

    // Monotone cubic (Fritsch–Carlson) through sorted control points: a smooth curve with no
    // over/under-shoot, so the graded ramp stays monotonic.
    fun curveAt(pts: List<List<Float>>?, x: Double): Double {
        // With fewer than two points the curve is the identity.
        if (pts == null || pts.size < 2) return x
        // Outside the first and last x, the curve holds flat at the end y values.
        if (x <= pts[0][0]) return pts[0][1].toDouble()
        if (x >= pts.last()[0]) return pts.last()[1].toDouble()
        val n = pts.size
        // Secant slopes per segment; the 1e-6 floor keeps two points with the same x from dividing
        // by zero.
        val d = DoubleArray(n - 1) { i ->
            (pts[i + 1][1] - pts[i][1]) / max(1e-6, (pts[i + 1][0] - pts[i][0]).toDouble())
        }
        val m = DoubleArray(n)
        m[0] = d[0]
        for (i in 1 until n - 1) {
            // A zero tangent where the slope changes sign keeps each point that is a local peak or
            // dip from being overshot.
            m[i] = if (d[i - 1] * d[i] <= 0) 0.0 else (d[i - 1] + d[i]) / 2.0
        }
        m[n - 1] = d[n - 2]
        for (i in 0 until n - 1) {
            // A flat segment gets zero tangents at both ends, so it stays exactly flat.
            if (abs(d[i]) < 1e-9) { m[i] = 0.0; m[i + 1] = 0.0; continue }
            val a = m[i] / d[i]; val b = m[i + 1] / d[i]
            val len = a * a + b * b
            // Tangents whose ratios to the secant fall outside a radius of 3 are scaled back onto
            // it. Example: a = b = 3 gives len 18, s ≈ 0.707, and both tangents become ≈ 2.12·d.
            if (len > 9.0) {
                val s = 3.0 / sqrt(len)
                m[i] = s * a * d[i]; m[i + 1] = s * b * d[i]
            }
        }
        var i = 0
        // Finds the segment by a linear scan; stopping at n-2 keeps i+1 a valid index.
        while (i < n - 2 && x > pts[i + 1][0]) i++
        val x0 = pts[i][0].toDouble(); val y0 = pts[i][1].toDouble()
        val x1 = pts[i + 1][0].toDouble(); val y1 = pts[i + 1][1].toDouble()
        val h = x1 - x0
        val t = (x - x0) / h
        // Cubic Hermite basis: t = 0 yields y0 and t = 1 yields y1, with the tangents scaled by
        // the segment width h.
        val h00 = 2 * t.pow(3) - 3 * t.pow(2) + 1
        val h10 = t.pow(3) - 2 * t.pow(2) + t
        val h01 = -2 * t.pow(3) + 3 * t.pow(2)
        val h11 = t.pow(3) - t.pow(2)
        return (h00 * y0 + h10 * h * m[i] + h01 * y1 + h11 * h * m[i + 1]).coerceIn(0.0, 1.0)
    }

    // Sample the whole grade into three per-channel (r,g,b) lookup tables of `samples` entries,
    // each 0..1. null when the look is neutral.
    fun toneTables(l: LookSettings?, samples: Int = 33): Array<FloatArray>? {
        if (l == null) return null
        val a = adjustments(l)
        val curves = l.curves.takeIf { it.isNotEmpty() }
        val cAmt = (l.curvesAmt / 100f).coerceIn(0f, 1f)
        val wheels = l.wheels.takeIf { it.isNotEmpty() }
        fun v(k: String) = a.getValue(k)
        // Neutrality checks only TONE_KEYS plus curves and wheels, so a look with only saturation
        // or effects sliders still returns null.
        val neutral = curves == null && wheels == null &&
            TONE_KEYS.all { kotlin.math.abs(v(it)) <= 0.01f }
        if (neutral) return null

        var tMul = doubleArrayOf(1.0, 1.0, 1.0)  // temperature (warm R/cool B) + tint (G)
        val tw = v("temperature") / 100.0; val tn = v("tint") / 100.0
        // Example (Warm preset, temperature 32, tint 6): R = 1 + 0.0512 + 0.0036 = 1.0548, G =
        // 0.994, B = 1 − 0.0576 + 0.0036 = 0.946.
        tMul[0] = 1 + 0.16 * tw + tn * 0.06
        tMul[1] = 1 - tn * 0.10
        tMul[2] = 1 - 0.18 * tw + tn * 0.06
        // Exposure ±100 multiplies the input by 2^±1.2, about 2.30 or 0.435.
        val expo = 2.0.pow(v("exposure") / 100.0 * 1.2)
        // Brightness 100 gives gamma 0.625 (brighter) and −100 gives 2.5 (darker); the clamp to
        // −100 keeps the denominator positive.
        val gamma = 1.0 / (1.0 + v("brightness") / 100.0 * 0.6)
        val contrast = v("contrast") / 100.0
        val highlights = v("highlights") / 100.0
        val shadows = v("shadows") / 100.0
        val whites = v("whites") / 100.0
        val blacks = v("blacks") / 100.0
        val brilliance = v("brilliance") / 100.0
        val fade = v("fade") / 100.0

        return Array(3) { ch ->
            val lut = FloatArray(samples)
            for (i in 0 until samples) {
                // Exposure scales the sample position before the white-balance multiply and the
                // clamp to 0..1.
                val t0 = i.toDouble() / (samples - 1) * expo
                val sExp = (t0 * tMul[ch]).coerceIn(0.0, 1.0)
                val sGam = sExp.pow(gamma)
                var u = sGam
                if (contrast != 0.0) {  // piecewise contrast (s-curve)
                    // The exponent 1 + contrast bends each half around 0.5. Example: contrast 0.28
                    // and u = 0.25 give 0.5·0.5^1.28 ≈ 0.206.
                    u = if (u < 0.5) 0.5 * (2 * u).pow(1 + contrast)
                        else 1 - 0.5 * (2 * (1 - u)).pow(1 + contrast)
                }
                // The highlights weight u²(1−u) peaks at u = 2/3; the shadows weight u(1−u)² on
                // the next line peaks at 1/3.
                if (highlights != 0.0) u += highlights * 0.9 * u * u * (1 - u)
                if (shadows != 0.0) u += 0.9 * shadows * u * (1 - u) * (1 - u)
                if (whites != 0.0) u *= 1 + 0.25 * whites * u
                if (blacks != 0.0) u += 0.12 * blacks * (1 - u) * (1 - u)
                if (brilliance != 0.0) {
                    // The clamp matters because whites can push u above 1, and sqrt(1 − y) would
                    // then be NaN.
                    val y = u.coerceIn(0.0, 1.0)
                    u = y + 0.42 * brilliance * y * (1 - y) * sqrt(1 - y)
                }
                if (fade != 0.0) {
                    // Black rises to 0.28·fade and white falls to 1 − 0.06·fade. Example: fade 34
                    // maps 0 to 0.0952 and 1 to 0.9796.
                    val lift = 0.28 * fade
                    u = lift + u * (1 - lift - fade * 0.06)
                }
                if (curves != null) {
                    val base = u.coerceIn(0.0, 1.0)
                    // The master "all" curve runs first and the channel's own curve runs on its
                    // result; a missing curve is the identity. The sum is blended by curvesAmt, so
                    // an amount of 0 leaves u unchanged.
                    val masterV = curveAt(curves["all"], base)
                    val cv = curveAt(curves[arrayOf("r", "g", "b")[ch]], masterV)
                    u = base + (cv - base) * cAmt
                }
                // The wheel shift is weighted by the clamped tone, so masks stay within their 0..1
                // design range.
                if (wheels != null) u = u.coerceIn(0.0, 1.0) + wheelShift(wheels, ch, u.coerceIn(0.0, 1.0))
                lut[i] = u.coerceIn(0.0, 1.0).toFloat()
            }
            lut  // r,g,b per channel
        }
    }

    /**
     * The exact sliders toneTables reads; effects sliders and saturation are not among them.
     */
    private val TONE_KEYS = listOf("exposure", "brightness", "contrast", "highlights", "shadows",
        "whites", "blacks", "brilliance", "temperature", "tint", "fade")

    // Three-way wheels as a per-channel lift. Each wheel has a colour (hue + amount) plus a
    // Luma grey bias (±100 → ± 0.14; + lifts, − darkens). Each band is weighted by where the
    // pixel sits in the tonal range — shadows ~ (1−x)², highlights ~ x², midtones ~ 4x(1−x),
    // offset evenly (Lift/Gamma/Gain + Offset).
    fun wheelShift(w: Map<String, Wheel>, ch: Int, x: Double): Double {
        // Red, green and blue sit at 0°, 120° and 240°. A wheel at hue 0 adds its full colour term
        // to red and half of it negated to green and blue.
        val angle = ch * 120.0  // r,g,b 120° apart in hue, so an amount tints by where it sits
        var dv = 0.0
        for (o in WHEELS) {
            val wh = w[o] ?: continue
            // At x = 0.5 the masks are shadows 0.25, highlights 0.25 and midtones 1; midtones is 0
            // at both ends.
            val mask = when (o) { "shadows" -> (1 - x) * (1 - x); "highlights" -> x * x; "midtones" -> (1 - x) * (4 * x); else -> 1.0 }
            // Example: amt 100 at hue 0 adds 0.14 to red and −0.07 to green and blue before the
            // mask is applied.
            val colour = (wh.amt / 100.0) * 0.14 * cos((wh.hue - angle) * PI / 180)
            val luma = (wh.luma / 100.0) * 0.14
            dv += mask * (colour + luma)
        }
        return dv
    }

    // Saturation scale (1 + s/100, clamped at 0).
    fun saturation(l: LookSettings?): Float =
        max(0f, 1f + adjustments(l).getValue("saturation") / 100f)
}
