package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.contract.CBox
import com.rentaro.render.captions.looks.contract.CleanLook
import com.rentaro.render.captions.looks.contract.CleanTextOverrides
import com.rentaro.render.captions.looks.contract.CleanWord
import com.rentaro.render.captions.looks.contract.DrawInput
import com.rentaro.render.captions.looks.contract.FrameInfo
import com.rentaro.render.captions.looks.contract.GradientStop
import com.rentaro.render.captions.looks.contract.LineOverride
import com.rentaro.render.captions.looks.contract.LookColours
import com.rentaro.render.captions.looks.contract.PctBox
import com.rentaro.render.captions.looks.contract.UserCaption
import com.rentaro.render.captions.looks.contract.WordTransform
import com.rentaro.render.captions.looks.dom.css
import com.rentaro.render.captions.looks.dom.jsNumber
import com.rentaro.render.captions.looks.dom.toFixed

import kotlin.math.max
import kotlin.math.min

/** Internal keyframe maps onto the shared named animation set. */
private val WORD_IN: Map<String, String> = mapOf(
    "pop" to "punch",
    "bounce" to "swell",
    "fade" to "fadeIn",
    "rise" to "lift",
    "drop" to "sink",
    "slide" to "fromLeft",
    "zoom" to "swell",
    "blur" to "fadeIn",
)

private val CAP_IN: Map<String, String> = mapOf(
    "fade" to "fadeIn",
    "rise" to "lift",
    "drop" to "sink",
    "zoom" to "swell",
    "pop" to "punch",
    "slide" to "fromLeft",
)

private val CAP_OUT: Map<String, String> = mapOf(
    "fade" to "fadeOut",
    "rise" to "liftOut",
    "drop" to "sinkOut",
    "zoom" to "shrink",
    "slide" to "toLeft",
)

private val HEX_RE = Regex("^#[0-9a-f]{3,8}\\z", RegexOption.IGNORE_CASE)
private val FIRST_LOWER = Regex("^\\p{Ll}")
private fun hex(v: String?): String? = if (v != null && HEX_RE.containsMatchIn(v)) v else null
private fun num(v: Double?): Double? = if (v == null || v.isNaN() || v.isInfinite()) null else v

private fun boxOf(b: PctBox?): CBox? {
    val x = num(b?.xPercent)
    val y = num(b?.yPercent)
    val w = num(b?.widthPercent)
    return if (x != null && y != null && w != null) CBox(x / 100, y / 100, w / 100) else null
}

/**
 * The canvas → logical-px scale: the frame width divided by 640 for a landscape frame, or by 270
 * otherwise. A positive, finite [FrameInfo.logicalPx] wins.
 */
fun logicalScale(frame: FrameInfo): Double = logicalScale(frame.width, frame.height, frame.logicalPx)
fun logicalScale(width: Double, height: Double, logicalPx: Double? = null): Double {
    num(logicalPx)?.takeIf { it > 0 }?.let { return it }
    return width / if (width > height) 640 else 270
}

/**
 * Resolve the conventional look-agnostic knobs from the target-resolved [DrawInput.dress] layered
 * with the persisted [caption] style ([LineOverride]). Pure (no canvas colour resolution): a
 * gradient exposes [TextKnobs.gradient] with its first stop as the [TextKnobs.color] fallback.
 * [caption] defaults to none — the whole line then uses the look defaults.
 */
fun readControls(input: DrawInput, colours: LookColours, caption: UserCaption? = null): TextKnobs {
    val dress = input.dress
    val t = dress.text ?: CleanTextOverrides()
    val c = caption?.style ?: LineOverride()
    // The caption's own text overrides win over the look's, field by field.
    val tx = c.text ?: CleanTextOverrides()
    val logical = logicalScale(input.frame)

    val tc = tx.color ?: t.color
    val raw = tc?.stops
    val gradient: TextGradient? =
        if (tc != null && tc.mode == "gradient" && raw != null && raw.size >= 2 &&
            raw.all { hex(it.hex) != null && num(it.pos) != null }
        ) {
            TextGradient(raw.map { GradientStop(it.pos, it.hex) }, num(tc.angle) ?: 90.0)
        } else null
    val gradientFirst = gradient?.stops?.get(0)?.hex
    val solid = if (tc != null && tc.mode == "solid") hex(tc.hex) else null
    val color = hex(c.textColor)
        ?: solid
        ?: gradientFirst
        ?: hex(dress.textColor)
        ?: colours.text

    val wordAnim = tx.wordAnim ?: t.wordAnim
    val capAnim = tx.captionAnim ?: t.captionAnim
    val capOut = tx.captionOut ?: t.captionOut
    val glow = tx.glow ?: t.glow
    val fontFace = tx.fontFace ?: t.fontFace
    // Caption rotate, then caption tilt, then the look's rotate / tilt (degrees).
    val rotateDeg = num(tx.rotate) ?: num(tx.tilt) ?: num(t.rotate) ?: num(t.tilt) ?: 0.0
    val lsLogical = num(tx.letterSpacing ?: t.letterSpacing)
    val fontPxLogical = num(tx.fontSizePx ?: t.fontSizePx)
    val glowHex = hex(glow?.hex)

    return TextKnobs(
        text = color,
        accent = hex(c.accentColor) ?: hex(dress.accentColor) ?: colours.accent,
        textGradient = gradient,
        size = num(c.fontScale) ?: num(dress.sizeScale) ?: 1.0,
        fontPx = if (fontPxLogical != null && fontPxLogical > 0) fontPxLogical * logical else null,
        opacity = max(0.0, min(1.0, (num(tx.opacity ?: t.opacity) ?: 100.0) / 100.0)),
        rotate = rotateDeg,
        scaleX = num(tx.scaleX ?: t.scaleX) ?: 1.0,
        scaleY = num(tx.scaleY ?: t.scaleY) ?: 1.0,
        box = boxOf(c.box) ?: dress.box,
        lines = if (c.captionLines == "double") 2 else if (c.captionLines == "single") {
            1
        } else {
            dress.lines ?: 1
        },
        fontFamily = (tx.fontFamily ?: t.fontFamily)?.takeIf { it.isNotEmpty() },
        fontWeight = fontFace?.weight?.takeIf { it != 0 },
        italic = fontFace?.italic,
        casing = tx.casing ?: t.casing,
        letterSpacingPx = lsLogical?.let { it * logical },
        // Animation names map onto keyframe names; an empty or unmapped name gives null.
        wordIn = wordAnim?.takeIf { it.isNotEmpty() }?.let { WORD_IN[it] },
        captionIn = capAnim?.takeIf { it.isNotEmpty() }?.let { CAP_IN[it] },
        captionOut = capOut?.takeIf { it.isNotEmpty() }?.let { CAP_OUT[it] },
        speed = num(tx.animSpeed ?: t.animSpeed) ?: 1.0,
        blur = min(2.0, max(0.0, (num(tx.motionBlur ?: t.motionBlur) ?: 1.0))),
        spoken = tx.spoken ?: t.spoken,
        spokenColor = hex(tx.spokenHex ?: t.spokenHex),
        spokenGrow = num(tx.spokenGrow ?: t.spokenGrow) ?: 1.16,
        upcoming = if ((tx.upcoming ?: t.upcoming) == "dim") "dim" else "hide",
        upcomingDim = (num(tx.upcomingDim ?: t.upcomingDim) ?: 35.0) / 100.0,
        glow = if (glow != null && glowHex != null) {
            KnobGlow(glowHex, (num(glow.strength) ?: 0.0) / 100.0)
        } else null,
        titleBox = boxOf(c.emphBox) ?: dress.titleBox,
        titleSize = num(c.emphFontScale) ?: num(dress.titleSizeScale) ?: 1.0,
        layoutMode = c.layoutMode ?: dress.layoutMode,
        // The look's named `colorSlots` with the caption's per-slot edits laid over them
        // (caption WINS on a colliding key). Empty when neither source declares one.
        colorSlots = (dress.colorSlots ?: emptyMap()) + (c.colors ?: emptyMap()),
    )
}

/** Convenience: resolve from a whole-frame [DrawInput] + a [CleanLook]. */
fun readControls(input: DrawInput, look: CleanLook, caption: UserCaption? = null): TextKnobs =
    readControls(input, look.colours, caption)

/** Apply a conventional casing transform (null/unknown → unchanged). */
fun cased(text: String, casing: String? = null): String = when (casing) {
    "upper" -> text.uppercase()
    "lower" -> text.lowercase()
    "capitalize" -> FIRST_LOWER.replace(text) { it.value.uppercase() }
    else -> text
}

/** Resolve the per-word `word` overrides into the conventional [WordOwn] (color/gradient/size/motion
 *  + opacity + font) the renderer applies to a placed word, over the look defaults. */
fun wordOwn(w: CleanWord): WordOwn {
    val s = w.style
    val t = s?.text ?: CleanTextOverrides()
    val tr = s?.t ?: WordTransform()
    val op = num(t.opacity)
    return WordOwn(
        color = wordOwnColor(s),
        ownGradient = wordOwnGradient(s),
        size = num(s?.size) ?: 1.0,
        hidden = s?.hide ?: false,
        dx = num(tr.dx) ?: 0.0, dy = num(tr.dy) ?: 0.0, scale = num(tr.s) ?: 1.0, rotate = num(tr.r) ?: 0.0,
        opacity = if (op != null) max(0.0, min(100.0, op)) / 100.0 else 1.0,
        fontFamily = t.fontFamily?.takeIf { it.isNotEmpty() },
        fontWeight = t.fontFace?.weight?.takeIf { it != 0 },
        italic = t.fontFace?.italic,
    )
}

/** A `0 0 <blur> <color>` glow box-shadow at [fontPx] font size, or null when off. */
fun glowShadow(g: KnobGlow?, fontPx: Double): String? {
    if (g == null || g.strength <= 0) return null
    val blur = fontPx * 0.35 * g.strength
    return "0 0 ${toFixed(blur, 1)}px ${g.color}"
}

/** The conventional whole-caption wrapper style from the universal knobs: opacity plus a
 *  `rotate(deg) scale(x, y)` transform, or no transform when neither applies. */
fun captionWrapStyle(c: TextKnobs): Map<String, Any?> {
    val parts = ArrayList<String>()
    if (c.rotate != 0.0 && !c.rotate.isNaN()) parts.add("rotate(${jsNumber(c.rotate)}deg)")
    if (c.scaleX != 1.0 || c.scaleY != 1.0) parts.add("scale(${jsNumber(c.scaleX)}, ${jsNumber(c.scaleY)})")
    return css("opacity" to c.opacity, "transform" to parts.takeIf { it.isNotEmpty() }?.joinToString(" "))
}
