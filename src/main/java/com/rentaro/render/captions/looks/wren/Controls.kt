/*
 * Turns a theme, an optional template dress and an optional per-line override into one WrenStyle,
 * and supplies the colour and casing helpers that step relies on. Hex inputs are checked by okHex
 * before shade or rgba parse them. Numeric inputs pass through num, which clamps them or yields
 * null so that a default applies. mergeText lets each non-null line text field replace the dress
 * field. Colours and layout mode then fall back from line to dress to theme, while the size
 * factors multiply.
 */
package com.rentaro.render.captions.looks.wren

import com.rentaro.render.captions.looks.contract.CleanTextOverrides
import com.rentaro.render.captions.looks.contract.LineOverride
import com.rentaro.render.captions.looks.contract.TemplateDress
import com.rentaro.render.captions.looks.dom.jsNumber

private const val JS_WS = "\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF"

// Caption text controls sit ABOVE the look modules: resolveStyle merges
// dress → per-line overrides into a fresh WrenStyle the layout pass takes explicitly.
//
// An explicit font size in px is taken relative to NOMINAL_LOGICAL_PX, where the size factor is 1.0.
const val NOMINAL_LOGICAL_PX = 19.0

/**
 * Anchored and case-insensitive, so only #rgb or #rrggbb pass; forms with alpha or no leading #
 * are rejected.
 */
private val HEX = Regex("^#([0-9a-f]{3}|[0-9a-f]{6})$", RegexOption.IGNORE_CASE)
/**
 * Null yields false; surrounding whitespace is ignored here, and shade and rgba trim again before
 * parsing.
 */
private fun okHex(v: String?) = v != null && HEX.matches(v.trim())
/**
 * Null, NaN and infinities become null so the caller's ?: default applies; finite values are
 * clamped, e.g. num(7.0, 0.2, 5.0) gives 5.0.
 */
private fun num(v: Double?, lo: Double, hi: Double): Double? =
    if (v == null || !v.isFinite()) null else kotlin.math.min(hi, kotlin.math.max(lo, v))

/** Recolor a #hex by fraction toward white (k>0) or black (k<0). */
fun shade(hex: String, k: Double): String {
    // Precondition: the input already passed okHex, since dropping the first character assumes a
    // leading # and toLong needs pure hex digits.
    val h = hex.trim().substring(1)
    // Three-digit form doubles each digit, e.g. "f0a" becomes "ff00aa".
    val full = if (h.length == 3) h.map { "$it$it" }.joinToString("") else h
    val n = full.toLong(16).toInt()
    val r = (n shr 16) and 255; val g = (n shr 8) and 255; val b = n and 255
    // |k| is capped at 1, so any k beyond ±1 gives pure white or black, and k = 0 leaves the
    // colour unchanged.
    val target = if (k > 0) 255.0 else 0.0; val f = kotlin.math.min(1.0, kotlin.math.abs(k))
    // Moves each channel the fraction f toward the target, e.g. c = 200 with k = -0.10 gives 200 -
    // 20 = 180.
    fun ch(c: Int) = jsRound(c + (target - c) * f).toInt()
    // padStart keeps two digits per channel, so 10 becomes "0a" rather than "a".
    return "#" + listOf(ch(r), ch(g), ch(b)).joinToString("") { it.toString(16).padStart(2, '0') }
}

/** Formats a #hex as rgba(r,g,b,a), with the alpha clamped to [0, 1]. */
fun rgba(hex: String, a: Double): String {
    // Parses the colour exactly as shade does, e.g. "#f0a" gives r = 255, g = 0, b = 170.
    val h = hex.trim().substring(1)
    val full = if (h.length == 3) h.map { "$it$it" }.joinToString("") else h
    val n = full.toLong(16).toInt()
    val r = (n shr 16) and 255; val g = (n shr 8) and 255; val b = n and 255
    val alpha = jsNumber(kotlin.math.min(1.0, kotlin.math.max(0.0, a)))
    return "rgba($r,$g,$b,$alpha)"
}

/**
 * Per field, a non-null line value wins over the dress value; if one side is null the other is
 * returned as is, and if both are null an empty CleanTextOverrides is used.
 */
private fun mergeText(dress: CleanTextOverrides?, sel: CleanTextOverrides?): CleanTextOverrides {
    if (sel == null) return dress ?: CleanTextOverrides()
    if (dress == null) return sel
    return CleanTextOverrides(
        color = sel.color ?: dress.color, fontFamily = sel.fontFamily ?: dress.fontFamily,
        fontFace = sel.fontFace ?: dress.fontFace, casing = sel.casing ?: dress.casing,
        letterSpacing = sel.letterSpacing ?: dress.letterSpacing, fontSizePx = sel.fontSizePx ?: dress.fontSizePx,
        opacity = sel.opacity ?: dress.opacity, rotate = sel.rotate ?: dress.rotate, tilt = sel.tilt ?: dress.tilt,
        scaleX = sel.scaleX ?: dress.scaleX, scaleY = sel.scaleY ?: dress.scaleY,
        wordAnim = sel.wordAnim ?: dress.wordAnim, captionAnim = sel.captionAnim ?: dress.captionAnim,
        captionOut = sel.captionOut ?: dress.captionOut, animSpeed = sel.animSpeed ?: dress.animSpeed,
        motionBlur = sel.motionBlur ?: dress.motionBlur, spoken = sel.spoken ?: dress.spoken,
        spokenHex = sel.spokenHex ?: dress.spokenHex, spokenGrow = sel.spokenGrow ?: dress.spokenGrow,
        upcoming = sel.upcoming ?: dress.upcoming, upcomingDim = sel.upcomingDim ?: dress.upcomingDim,
        glow = sel.glow ?: dress.glow,
    )
}

fun resolveStyle(theme: WrenTheme, dress: TemplateDress?, line: LineOverride? = null): WrenStyle {
    val d = dress ?: TemplateDress(); val sx = mergeText(d.text, line?.text)
    // A valid line colour beats a valid dress colour; invalid hex strings are treated as absent.
    var ink: String? = if (okHex(line?.textColor)) line?.textColor!! else if (okHex(d.textColor)) d.textColor else null
    val accent: String? = if (okHex(line?.accentColor)) line?.accentColor!! else if (okHex(d.accentColor)) d.accentColor else null
    val p = theme.small.top; var INK: String? = theme.small.bottom
    // A custom ink sets the bottom colour 10% darker, e.g. #c8c8c8 gives #b4b4b4; with no custom
    // colour, both colours come from theme.small.
    if (ink != null) { INK = shade(ink, -0.10) } else ink = p
    val cs = sx.color
    // A solid text colour replaces both ink colours; a gradient uses its lowest and highest valid
    // stops by pos, and leaves them unchanged if no stop is valid.
    if (cs != null && cs.mode == "solid" && okHex(cs.hex)) { ink = cs.hex!!; INK = cs.hex }
    else if (cs != null && cs.mode == "gradient" && !cs.stops.isNullOrEmpty()) {
        val st = cs.stops.filter { okHex(it.hex) }.sortedBy { it.pos }
        if (st.isNotEmpty()) { ink = st.first().hex; INK = st.last().hex }
    }
    var PARENT_1 = theme.big.top; var PARENT_2 = theme.big.bottom; var GLOW: String? = theme.big.glow
    // The accent becomes the glow and big bottom colour, with the top lightened 45% toward white.
    if (accent != null) { PARENT_1 = shade(accent, 0.45); GLOW = accent; PARENT_2 = GLOW }
    var glowStrength = 1.0; var excitement: AllGlow? = null
    val cg = sx.glow
    // Strength is clamped to 0..100 with a default of 50; 0 turns the glow off, otherwise
    // glowStrength is s/50, so 50 gives 1.0 and 100 gives 2.0. Without a valid glow hex, GLOW
    // keeps the theme or accent value.
    if (cg != null && okHex(cg.hex)) {
        val s = num(cg.strength, 0.0, 100.0) ?: 50.0
        if (s <= 0.0) { GLOW = null; excitement = null; glowStrength = 1.0 }
        else { excitement = AllGlow(cg.hex, s / 100.0); GLOW = cg.hex; glowStrength = s / 50.0 }
    } else { excitement = null }
    val SHADOW = "drop-shadow(0.03em 0.06em 0.07em ${theme.small.shadow})"
    val sSize = num(d.sizeScale, 0.2, 5.0) ?: 1.0; val lSize = num(line?.fontScale, 0.2, 5.0) ?: 1.0
    // The overall scale multiplies the dress and line factors by px/19, e.g. 38 px with a
    // sizeScale of 1.5 gives 1.5 × 2.0 = 3.0.
    val px = num(sx.fontSizePx, 4.0, 400.0)?.takeIf { it != 0.0 }?.let { it / NOMINAL_LOGICAL_PX } ?: 1.0
    // The line's "single" or "double" wins; otherwise the dress count is kept only when it is 1 or
    // 2, else null.
    val lines = when { line?.captionLines == "single" -> 1; line?.captionLines == "double" -> 2
        else -> d.lines?.takeIf { it == 1 || it == 2 } }
    // An explicit rotate beats tilt, which has the narrower ±20 range.
    val rotDeg = (num(sx.rotate, -180.0, 180.0) ?: (num(sx.tilt, -20.0, 20.0) ?: 0.0))
    // Percent inputs become fractions, e.g. opacity 100 gives 1.0 and upcomingDim 35 gives 0.35.
    // Unknown casing and upcoming strings become null. spokenHex falls back to the accent, then to
    // theme.big.bottom.
    return WrenStyle(
        ink!!, INK!!, smallShadow = SHADOW, bigTop = PARENT_1, bigBottom = PARENT_2, glow = GLOW,
        glowStrength = glowStrength, allGlow = excitement,
        latinFamily = sx.fontFamily?.trim()?.takeIf { it.isNotEmpty() } ?: theme.latin.family,
        latinKey = theme.latin.key, indicFamily = theme.indic.family, indicKey = theme.indic.key,
        weight = num(sx.fontFace?.weight?.toDouble(), 100.0, 900.0) ?: theme.latin.weight.toDouble(),
        italic = sx.fontFace?.italic == true, tracking = theme.latin.tracking,
        casing = sx.casing.takeIf { it == "upper" || it == "lower" || it == "capitalize" }, scale = sSize * lSize * px, opacity = (num(sx.opacity, 0.0, 100.0) ?: 100.0) / 100.0,
        rotate = rotDeg, scaleX = num(sx.scaleX, 0.2, 3.0) ?: 1.0,
        scaleY = num(sx.scaleY, 0.2, 3.0) ?: 1.0, wordAnim = sx.wordAnim,
        captionAnim = sx.captionAnim, captionOut = sx.captionOut,
        speed = num(sx.animSpeed, 0.5, 2.0) ?: 1.0, spoken = sx.spoken,
        spokenHex = if (okHex(sx.spokenHex)) sx.spokenHex!! else accent ?: theme.big.bottom,
        spokenGrow = num(sx.spokenGrow, 1.05, 1.6) ?: 1.16,
        upcoming = sx.upcoming.takeIf { it == "dim" || it == "hide" },
        upcomingDim = (num(sx.upcomingDim, 5.0, 90.0) ?: 35.0) / 100.0,
        lines = lines,
        wordsPerCaption = num(d.wordsPerCaption?.toDouble(), 1.0, 40.0),
        layoutMode = when { line?.layoutMode == "splash" || line?.layoutMode == "center" -> line.layoutMode
            // The line's "splash" or "center" wins over the dress, and any other value yields
            // null; titleScale is the product of the line and dress factors.
            d.layoutMode == "splash" || d.layoutMode == "center" -> d.layoutMode else -> null },
        titleScale = (num(line?.emphFontScale, 0.2, 5.0) ?: 1.0) * (num(d.titleSizeScale, 0.2, 5.0) ?: 1.0),
        blur = num(sx.motionBlur, 0.0, 2.0) ?: 1.0,
    )
}

/**
 * cased uses this pattern to uppercase a letter at the start or after whitespace only, so "hi-yo
 * man" gives "Hi-yo Man".
 */
private val CAP_START = Regex("(^|[$JS_WS])(\\p{L})")

/** The caption text-case control. */
fun cased(text: String, casing: String?): String = when (casing) {
    "upper" -> text.uppercase()
    "lower" -> text.lowercase()
    "capitalize" -> CAP_START.replace(text) { "${it.groupValues[1]}${it.groupValues[2].uppercase()}" }
    else -> text
}
