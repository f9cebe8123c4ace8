package com.rentaro.render.captions.looks.finch

import com.rentaro.render.captions.looks.contract.CBox
import com.rentaro.render.captions.looks.contract.DrawInput
import com.rentaro.render.captions.looks.contract.TemplateDress
import com.rentaro.render.captions.looks.contract.TextColorConfig
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

// Reads the finch look's saved options and dress controls into typed, clamped values.

private val LETTERS = listOf("flat", "carved", "roundfill", "swell")
private val PLACES = listOf("auto", "brow", "midline", "flank")
/**
 * Case-insensitive; only 3, 6 or 8 digits, so a 4-digit form is rejected.
 */
private val HEX = Regex("""^#(?:[0-9a-f]{3}|[0-9a-f]{6}|[0-9a-f]{8})$""", RegexOption.IGNORE_CASE)

// (saved) — the settings. Only whitelisted keys and values carry in; everything else is
// dropped. `saved` may be a Map or a JSONObject; anything else yields the default options.
fun readOptions(saved: Any?): FinchOptions {
    fun field(o: Any?, key: String): Any? = when (o) {
        null -> null
        is Map<*, *> -> o[key]
        is JSONObject -> if (o.has(key) && !o.isNull(key)) o.opt(key) else null
        else -> null
    }

    // Anything other than a Map or JSONObject, including a List, yields the default options.
    if (saved == null || (saved !is Map<*, *> && saved !is JSONObject)) return FinchOptions()
    val letters = field(saved, "letters")
    val place = field(saved, "place")

    fun idSet(v: Any?): Set<String> {
        val list: List<Any?> = when (v) {
            is List<*> -> v
            is Array<*> -> v.toList()
            is JSONArray -> (0 until v.length()).map { v.opt(it) }
            else -> emptyList()
        }
        // Keeps first-seen order and drops duplicates, non-strings and empty ids.
        val out = linkedSetOf<String>()
        for (o in list) if (o is String && o.isNotEmpty()) out.add(o)
        return out
    }

    return FinchOptions(
        letters = if (letters is String && LETTERS.contains(letters)) letters else null,
        place = if (place is String && PLACES.contains(place)) place else "auto",
        big = idSet(field(saved, "big")),
        plain = idSet(field(saved, "plain")),
    )
}

// A trimmed 3/6/8-digit hex colour or null.
fun okHex(v: Any?): String? {
    if (v !is String) return null
    val s = v.trim()
    // The returned colour is the trimmed string.
    return if (HEX.matches(s)) s else null
}

// A finite number or null; NaN and infinities are rejected.
private fun num(v: Double?): Double? =
    if (v != null && kotlin.math.abs(v) <= Double.MAX_VALUE) v else null

// JS Math.round — halves round toward +Infinity.
fun jsRound(x: Double): Double = kotlin.math.floor(x + 0.5)

// (frameWidth, frameHeight, logicalPx?) — the physical-px-per-logical-px ratio: logicalPx
// when positive, else the frame width over 640 for a landscape frame or 270 otherwise.
fun logicalScale(frameWidth: Double, frameHeight: Double, logicalPx: Double? = null): Double =
    if (logicalPx != null && logicalPx > 0) logicalPx
    else frameWidth / (if (frameWidth > frameHeight) 640.0 else 270.0)

// A TextColorConfig → its solid colour (a gradient's first stop) or null.
fun colourOf(v: TextColorConfig?): String? {
    if (v == null) return null
    if (v.mode == "solid") return okHex(v.hex)
    if (v.mode == "gradient") {
        val s = v.stops
        return okHex(s?.getOrNull(0)?.hex)
    }
    return null
}

// (dress, frameWidth, logicalPx?, frameHeight?) — every finch dress knob read once into
// typed, clamped controls with defaults. frameHeight defaults to a 9:16 portrait frame.
fun readControls(
    dress: TemplateDress?,
    frameWidth: Double,
    logicalPx: Double? = null,
    frameHeight: Double = frameWidth * (16.0 / 9.0),
): FinchControls {
    val d = dress ?: TemplateDress()
    val t = d.text
    val scale = logicalScale(frameWidth, frameHeight, logicalPx)
    // The dress-level textColor wins over the text colour config.
    val textColor = okHex(d.textColor) ?: colourOf(t?.color)
    val weight = t?.fontFace?.weight

    // Frame rect — null when any value is non-finite; clamp cx/cy to [0,1], width to [0.2,1].
    val boxRaw = d.box
    // Checked before clamping because min/max would pass NaN through.
    val box: CBox? = if (boxRaw != null &&
        listOf(boxRaw.cx, boxRaw.cy, boxRaw.width).all { num(it) != null }
    ) {
        CBox(
            cx = min(1.0, max(0.0, boxRaw.cx)),
            cy = min(1.0, max(0.0, boxRaw.cy)),
            width = min(1.0, max(0.2, boxRaw.width)),
        )
    } else null

    // Words-per-caption — Math.round then cap at 8; null when absent/<1.
    val wpcVal = d.wordsPerCaption?.toDouble()
    // The check happens before rounding: 0.5 → null, 2.5 → 3, 12 → 8.
    val wordsPerCaption: Int? = if (wpcVal != null && wpcVal >= 1) {
        min(8.0, jsRound(wpcVal)).toInt()
    } else null

    // Font family — trim; null if empty.
    val fontTrim = t?.fontFamily?.trim()
    val font: String? = if (!fontTrim.isNullOrEmpty()) fontTrim else null

    // Inactive dim factor: "dim" sets factor = clamp(upcomingDim ?? 35, 5, 90) / 100,
    // else null. 35 → 0.35, 5 → 0.05, 90 → 0.90.
    val dim: Double? = if (t != null && t.upcoming == "dim") {
        val pct = num(t.upcomingDim) ?: 35.0
        min(0.9, max(0.05, pct / 100.0))
    } else null

    // Spoken-word behaviour: null when off/""; "grow" carries a clamped grow scale,
    // "glow" a glow flag, anything else just the colour.
    val spoken: SpokenControl? = if (!t?.spoken.isNullOrEmpty() && t?.spoken != "off") {
        val spokenHex = okHex(t?.spokenHex)
        if (t?.spoken == "grow") {
            val growRaw = num(t?.spokenGrow)
            // Missing or non-finite grow → 1.16, kept in [1.05, 1.6].
            val grow = min(1.6, max(1.05, growRaw ?: 1.16))
            SpokenControl(color = spokenHex, grow = grow)
        } else if (t?.spoken == "glow") {
            SpokenControl(color = spokenHex, glow = true)
        } else {
            // Only this branch turns an invalid hex into "" rather than null.
            SpokenControl(color = spokenHex ?: "")
        }
    } else null

    val glowHex = okHex(t?.glow?.hex)
    // Glow needs a valid hex. Strength is a percent: missing → 50 → 0.5.
    val glow: GlowControl? = if (t?.glow != null && glowHex != null) {
        val strRaw = num(t?.glow?.strength)
        val s = min(1.0, max(0.0, (strRaw ?: 50.0) / 100.0))
        GlowControl(color = glowHex, strength = s)
    } else null

    // Logical frame width; the base font size is 0.083 of it.
    val cw = frameWidth / scale
    // 1080 wide at scale 4 → cw 270, fs ≈ 22.41.
    val fs = cw * 0.083

    val letterSpacing = num(t?.letterSpacing)
    val sizeScale = num(d.sizeScale)
    val scl = min(2.5, max(0.4, sizeScale ?: 1.0))

    // Any value other than exactly 2 means one line.
    val lines = if (d.lines == 2) 2 else 1

    val casing = t?.casing
    val upper = casing == "upper"
    val lower = casing == "lower"
    val capitalize = casing == "capitalize"

    // Stage opacity: clamp to [0.1, 1.0].
    val opPct = num(t?.opacity)
    // Opacity 0 floors to 0.1, so text never fully vanishes.
    val tailOpacity = min(1.0, max(0.1, (opPct ?: 100.0) / 100.0))

    // Rotation, falling back to tilt, clamped to [-180, 180].
    val rotRaw = num(t?.rotate) ?: num(t?.tilt)
    val rotate = max(-180.0, min(180.0, rotRaw ?: 0.0))

    val animSpd = num(t?.animSpeed)
    val animSpeed = min(2.0, max(0.5, animSpd ?: 1.0))

    // Letter spacing px → tracking as a fraction of the base font size, clamped to [-0.1, 0.5].
    val trackFr = if (letterSpacing != null) {
        // With fs ≈ 22.41, 4px → ≈ 0.178.
        max(-0.1, min(0.5, letterSpacing / fs))
    } else 0.0

    val italic = t?.fontFace?.italic == true
    val scaleXRaw = num(t?.scaleX)
    val scaleX = min(3.0, max(0.2, scaleXRaw ?: 1.0))
    val scaleYRaw = num(t?.scaleY)
    val scaleY = min(3.0, max(0.2, scaleYRaw ?: 1.0))
    val motionBlur = min(2.0, max(0.0, (num(t?.motionBlur) ?: 1.0)))
    val fontWeight = weight?.let { min(900, max(100, it)) }
    val accentColor = okHex(d.accentColor)
    // Entrance animation names; null when empty.
    val wordAnim = t?.wordAnim?.takeIf { it.isNotEmpty() }
    val captionAnim = t?.captionAnim?.takeIf { it.isNotEmpty() }
    val captionOut = t?.captionOut?.takeIf { it.isNotEmpty() }

    // Positional, so the order must match FinchControls' constructor. The last flag is always
    // false.
    return FinchControls(
        motionBlur, textColor, accentColor, scl, box, lines, wordsPerCaption, font,
        upper, lower, capitalize, tailOpacity, rotate, dim, spoken, glow,
        wordAnim, captionAnim, captionOut, animSpeed, trackFr, fontWeight, italic,
        scaleX, scaleY, false,
    )
}

// Dress casing: lower wins; upper or an upper-cased theme upper-cases; capitalize
// upper-cases just the first letter (Unicode \p{L}, any script).
fun caseText(text: String, upperTheme: Boolean, c: FinchControls): String {
    if (c.lower) return text.lowercase()
    if (c.upper || upperTheme) return text.uppercase()
    if (c.capitalize) {
        // Only the string's first letter changes, after leading non-letters: "'tis so" → "'Tis
        // so".
        return text.replace(Regex("""^(\P{L}*)(\p{L})""")) { m ->
            m.groupValues[1] + m.groupValues[2].uppercase()
        }
    }
    return text
}

// A bad input degrades to defaulted options/controls instead of a throw.
fun readInputs(input: DrawInput): ReadInputsResult {
    // readOptions(null) returns defaults without reading anything.
    val opts = try { readOptions(input.saved) } catch (e: Exception) { readOptions(null) }
    val c = try {
        readControls(input.dress, input.frame.width, input.frame.logicalPx, input.frame.height)
    } catch (e: Exception) { readControls(null, input.frame.width) }
    return ReadInputsResult(opts, c)
}
