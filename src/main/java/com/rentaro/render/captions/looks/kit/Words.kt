package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.contract.CleanWord
import com.rentaro.render.captions.looks.contract.GradientStop
import com.rentaro.render.captions.looks.dom.Node
import com.rentaro.render.captions.looks.dom.css
import com.rentaro.render.captions.looks.dom.h
import com.rentaro.render.captions.looks.dom.jsNumber
import com.rentaro.render.captions.looks.dom.plus
import com.rentaro.render.captions.looks.dom.toFixed
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Per-event attr source built from a scene [CleanWord]. */
fun attrSource(w: CleanWord): AttrSource = AttrSource(w.id, w.start, w.end, w.style, w.text)

/** The scene word attrs, plus [OWN_DRAWN] when [ownDrawn] is true. */
fun wordAttrs(w: AttrSource, ownDrawn: Boolean? = null): Map<String, Any?> {
    val base = sceneWordAttrs(
        SceneWord(w.id, w.start, w.end, w.style)
    )
    // Only an explicit true adds OWN_DRAWN; null and false both return the plain scene attrs.
    return if (ownDrawn == true) base + OWN_DRAWN else base
}

fun wordAttrs(w: CleanWord, ownDrawn: Boolean? = null): Map<String, Any?> =
    wordAttrs(attrSource(w), ownDrawn)

/** Mirrors a set `opacity` into the `--tpl-op` CSS variable. */
private fun withOpacityVar(style: Map<String, Any?>?): Map<String, Any?> {
    // A null style becomes an empty map so the caller can always append it to the base style.
    if (style == null) return emptyMap()
    // Without an opacity key the style passes through with no `--tpl-op` entry.
    val op = style["opacity"] ?: return style
    return style + css("--tpl-op" to (if (op is Number) jsNumber(op.toDouble()) else op.toString()))
}

/** One word cell: an inline-block span with preserved whitespace, tagged with the word's attrs.
 *  [children] wins over [text], which falls back to the word's own text. */
fun WordSpan(
    word: AttrSource,
    text: String? = null,
    children: Any? = null,
    style: Map<String, Any?>? = null,
    ownDrawn: Boolean? = null,
    attrs: Map<String, Any?>? = null,
): Node {
    val attrStyle = css("display" to "inline-block", "whiteSpace" to "pre")
    val extra: MutableMap<String, Any?> = LinkedHashMap()
    // Caller attrs go in first, so the word's own attrs overwrite any key they share.
    if (attrs != null) extra.putAll(attrs)
    extra.putAll(wordAttrs(word, ownDrawn))
    return h(
        "span",
        attrStyle + withOpacityVar(style),
        children ?: (text ?: word.text ?: ""),
        attrs = extra,
    )
}

/** [WordSpan] for a scene [CleanWord]. */
fun WordSpan(
    word: CleanWord,
    text: String? = null,
    children: Any? = null,
    style: Map<String, Any?>? = null,
    ownDrawn: Boolean? = null,
    attrs: Map<String, Any?>? = null,
): Node = WordSpan(attrSource(word), text, children, style, ownDrawn, attrs)

/** A word row: baseline-aligned, no wrap, column gap [gap], tagged data-cap-row. */
fun WordRow(
    children: Any? = null,
    gap: Double? = null,
    display: String = "flex",
    style: Map<String, Any?>? = null,
    attrs: Map<String, Any?>? = null,
): Node {
    val a: MutableMap<String, Any?> = LinkedHashMap()
    if (attrs != null) a.putAll(attrs)
    // Set after the caller attrs so the row marker is always present, whatever attrs holds.
    a["data-cap-row"] = ""
    val base = css(
        "display" to display,
        "flexWrap" to "nowrap",
        "alignItems" to "baseline",
        "columnGap" to gap,
        "whiteSpace" to "pre",
    )
    return h("div", base + style, children, attrs = a)
}

// Metrics
/** The advance of a space at [fontPx] in [face]. */
fun spaceGap(face: MeasureFace, fontPx: Double): Double = measureText(" ", face, fontPx)

// Gradient
/** The clipped gradient-ink style fill: background + transparent text fill, plus
 *  vertical padding offset by a negative margin. */
fun gradientFill(stops: List<GradientStop>, angleDeg: Double): Map<String, Any?> {
    // Stop positions are fractions scaled to percent with one decimal, e.g. a stop at pos 0.25
    // gives "#hex 25.0%".
    val s = stops.joinToString(", ") { st -> "${st.hex} ${toFixed(st.pos * 100.0, 1)}%" }
    return css(
        "backgroundImage" to ("linear-gradient(" + jsNumber(angleDeg) + "deg, $s)"),
        "WebkitBackgroundClip" to "text",
        "backgroundClip" to "text",
        "color" to "transparent",
        "WebkitTextFillColor" to "transparent",
        "paddingTop" to "0.32em",
        "paddingBottom" to "0.32em",
        "marginTop" to "-0.32em",
        "marginBottom" to "-0.32em",
    )
}

// Curved text: x = R sin θ, y = R (1 - cos θ).

/** Pure arc layout. A zero, non-finite or huge (> 1e6) [radiusPx] lays the letters
 *  flat (sag 0, rotate 0); otherwise each letter sits on the arc (sag >= 0). */
fun arcLetters(text: String, face: MeasureFace, fontPx: Double, radiusPx: Double): ArcLettersResult {
    val glyphs = letters(text)
    val widths = glyphs.map { measureText(it, face, fontPx) }
    val total = widths.sum()
    // Starting at minus half the total width centres the line on x = 0, so letter positions are
    // symmetric about 0.
    var cum = -total / 2.0
    val straight = !radiusPx.isFinite() || radiusPx == 0.0 || kotlin.math.abs(radiusPx) > 1e6
    // Bounds start at 0, so the measured range always includes the origin.
    var minY = 0.0
    var maxY = 0.0
    var minX = 0.0
    var maxX = 0.0
    val out = ArrayList<ArcLetter>(glyphs.size)
    for (i in glyphs.indices) {
        val w = widths[i]
        val px = cum + w / 2.0
        cum += w
        if (straight) {
            out.add(ArcLetter(glyphs[i], px, 0.0, 0.0, w))
            minX = kotlin.math.min(minX, px - w / 2.0)
            maxX = kotlin.math.max(maxX, px + w / 2.0)
        } else {
            // Theta is arc length over radius. Example: radius 100, centre 50 gives theta 0.5 rad,
            // x ≈ 47.9, y ≈ 12.2, rotate ≈ 28.6°. A negative radius keeps x's sign but makes y ≤
            // 0.
            val theta = px / radiusPx
            val x = sin(theta) * radiusPx
            val y = (1.0 - cos(theta)) * radiusPx
            val rotate = theta * 180.0 / PI
            out.add(ArcLetter(glyphs[i], x, y, rotate, w))
            minY = kotlin.math.min(minY, y)
            maxY = kotlin.math.max(maxY, y)
            minX = kotlin.math.min(minX, x - w / 2.0)
            maxX = kotlin.math.max(maxX, x + w / 2.0)
        }
    }
    val sag = (maxY - minY)
    return ArcLettersResult(out, maxX - minX, fontPx + sag, sag)
}

/**
 * Lays the letters of [text] on a circular arc inside one tagged [WordSpan]; each
 * letter is tagged `data-cl-glyph`. A negative [radiusPx] shifts the letters down
 * by the sag. The box is the sag plus [fontPx] × [lineHeight] tall.
 */
fun CurvedWord(
    word: AttrSource,
    text: String,
    face: MeasureFace,
    fontPx: Double,
    radiusPx: Double,
    style: Map<String, Any?>? = null,
    letterStyle: Map<String, Any?>? = null,
    ownDrawn: Boolean? = null,
    lineHeight: Double = 1.0,
): Node {
    val arc = arcLetters(text, face, fontPx, radiusPx)
    val lh = fontPx * lineHeight
    // For a negative radius every y is ≤ 0, so adding the sag moves the letters back down inside
    // the box.
    val baseY = if (radiusPx < 0.0) arc.sag else 0.0
    val box = css(
        "position" to "relative",
        "width" to arc.width,
        "height" to arc.sag + lh,
        "fontSize" to fontPx,
        "lineHeight" to (jsNumber(lh) + "px"),
    )
    val letterEls = arc.letters.map { lt ->
        val ls = css(
            "position" to "absolute",
            "left" to 0.0,
            "top" to 0.0,
            "display" to "inline-block",
            "width" to lt.width,
            "textAlign" to "center",
            "whiteSpace" to "pre",
            "transformOrigin" to "50% 100%",
            "transform" to ("translate(" + toFixed(arc.width / 2.0 + lt.x - lt.width / 2.0, 2) +
                "px, " + toFixed(baseY + lt.y, 2) + "px) rotate(" + toFixed(lt.rotate, 3) + "deg)"),
        ) + letterStyle
        h("span", ls, lt.ch, attrs = mapOf("data-cl-glyph" to ""))
    }
    // The box keys come after the caller style and override its width, height and position.
    return WordSpan(word, null, letterEls, (style ?: emptyMap()) + box, ownDrawn = ownDrawn)
}

/** [CurvedWord] for a scene [CleanWord]. */
fun CurvedWord(
    word: CleanWord,
    text: String,
    face: MeasureFace,
    fontPx: Double,
    radiusPx: Double,
    style: Map<String, Any?>? = null,
    letterStyle: Map<String, Any?>? = null,
    ownDrawn: Boolean? = null,
    lineHeight: Double = 1.0,
): Node = CurvedWord(
    attrSource(word),
    text, face, fontPx, radiusPx, style, letterStyle, ownDrawn, lineHeight,
)
