package com.rentaro.render.captions.looks.dom

class Box(
    val node: Node?, val st: Map<String, Any?>, val cs: Computed,
    val kind: Kind, val parent: Box?
) {
    val kids = ArrayList<Box>()
    var x = 0f; var y = 0f; var w = 0f; var h = 0f
    var pt = 0f; var pr = 0f; var pb = 0f; var pl = 0f
    var bt = 0f; var br = 0f; var bb = 0f; var bl = 0f
    var mt = 0f; var mr = 0f; var mb = 0f; var ml = 0f
    var rx = 0f; var ry = 0f
    var text: String = ""
    var runs: List<TextRun> = emptyList()
    var textAscent = 0f; var textDescent = 0f
    var baseline = Float.NaN
    /** CSS position, read once from the style. */
    val position: String = (st["position"] as? String) ?: "static"
    /**
     * A null from CssValues.num gives 0; fractions are truncated by toInt.
     */
    val zIndex: Int = CssValues.num(st["zIndex"])?.toInt() ?: 0
    /**
     * Blank strings, "none" and non-string values all count as no transform.
     */
    val hasTransform: Boolean =
        (st["transform"] as? String).let { it != null && it.isNotBlank() && it != "none" }
    /**
     * "fixed" is handled exactly like "absolute", so both leave normal flow.
     */
    val absolute get() = position == "absolute" || position == "fixed"
    val inFlow get() = !absolute
    /** Whether this box is the containing block for absolute descendants
     *  (positioned, transformed, filtered, or the root). */
    val establishesCb get() = position != "static" || hasTransform || st["filter"] != null || parent == null
    /** Extra opacity factor for this box; 1 by default. */
    var extraOp = 1f
    val inlineLevel get() = kind == Kind.TEXT || kind == Kind.INLINE_BLOCK ||
            kind == Kind.INLINE_FLEX || kind == Kind.SVG || kind == Kind.IMG
    /**
     * Padding and border are removed on both sides, e.g. w 100, pl 8, pr 8, bl 2, br 2 gives 80.
     */
    fun contentW() = w - pl - pr - bl - br
    fun contentH() = h - pt - pb - bt - bb
}
