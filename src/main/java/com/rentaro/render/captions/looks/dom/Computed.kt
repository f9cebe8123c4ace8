package com.rentaro.render.captions.looks.dom

/** Inherited + computed typography. */
class Computed(
    val fontSize: Float, val families: List<String>, val fontFamilyCss: String?,
    val weight: Int, val italic: Boolean, val lhMul: Float, val lhPx: Float,
    val lhNormal: Boolean, val color: Int, val letterSpacing: Float,
    val whiteSpace: String, val textAlign: String, val visible: Boolean,
    val textShadow: Any?, val textStroke: Any?, val fillColor: Int?,
    val paintOrder: String?, val variation: String?, val kerning: Boolean,
    val inlineOp: Float = 1f,
    /** font-synthesis value; null = engine default. */
    val synthesis: String? = null,
    /** font-optical-sizing: when on, the font's opsz axis follows the font size;
     * otherwise the font's own default applies. Default on. */
    val opticalAuto: Boolean = true
) {
    /**
     * Returns this same instance when the opacity is unchanged, so no copy is made; every other
     * field carries over.
     */
    fun withOp(op: Float) = if (op == inlineOp) this else Computed(
        fontSize, families, fontFamilyCss, weight, italic, lhMul, lhPx, lhNormal, color,
        letterSpacing, whiteSpace, textAlign, visible, textShadow, textStroke, fillColor,
        paintOrder, variation, kerning, op, synthesis, opticalAuto
    )

    /** The effective opsz axis value: the font size under auto optical sizing,
     * NaN (font default) otherwise. */
    val opszSize get() = if (opticalAuto) fontSize else Float.NaN

    /** Effective line height in px, parameterized by primary font metrics. */
    fun lineHeightPx(primaryAscent: Float, primaryDescent: Float): Float {
        // Normal line height ignores lhPx and lhMul and uses the primary font's ascent plus
        // descent.
        if (lhNormal) return primaryAscent + primaryDescent
        // A fixed px height (lhPx not NaN) wins over the multiplier, e.g. lhMul 1.5 at fontSize 20
        // gives 30.
        if (!lhPx.isNaN()) return lhPx
        return lhMul * fontSize
    }

    companion object {
        /**
         * Root defaults are 16px, weight 400, opaque black and normal line height; lhPx NaN means
         * no fixed height.
         */
        val ROOT = Computed(
            fontSize = 16f, families = emptyList(), fontFamilyCss = null, weight = 400,
            italic = false, lhMul = 1.2f, lhPx = Float.NaN, lhNormal = true,
            color = 0xFF000000.toInt(), letterSpacing = 0f, whiteSpace = "normal",
            textAlign = "start", visible = true, textShadow = null, textStroke = null,
            fillColor = null, paintOrder = null, variation = null, kerning = true,
            inlineOp = 1f, synthesis = null, opticalAuto = true
        )
    }
}
