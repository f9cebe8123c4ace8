/*
 * Box is one node of the layout tree: its element (null for text nodes), its computed style, its
 * parent, its child lists and its geometry. Layout code sets these fields one at a time. The
 * helpers at the end compute the content and padding rectangles from x, y, w and h by subtracting
 * border and padding, and never return a negative size.
 */
package com.rentaro.render.graphics.layout

import com.rentaro.render.graphics.dom.GEl

/**
 * Layout tree: DOM + computed style + geometry.
 * All fields are mutable; the builder / layout engine mutates them individually.
 */
class Box(el: GEl?, val s: CStyle, val parent: Box?) {
    var el: GEl? = el
        internal set
    val kids = ArrayList<Box>(2)
    val absKids = ArrayList<Box>(0)

    var anon: MutableList<Box>? = null
    var anonItem: Box? = null
    var lines: List<Line>? = null
    var cb: Box? = null
    // Edges, indexed top, right, bottom, left
    val m = FloatArray(4)
    val p = FloatArray(4)
    val b = FloatArray(4)
    var x = 0f; var y = 0f; var w = 0f; var h = 0f
    var baseline: Float? = null
    var lastBaseline: Float? = null
    var rx = 0f; var ry = 0f

    // Static position of an abs/fixed box
    var staticParent: Box? = null
    var staticX = 0f; var staticY = 0f
    val absFromStatic = BooleanArray(2)
    var inlineOwner: Box? = null
    var inLine = false
    var anonOwner: Box? = null
    var inlineRects: MutableList<FloatArray>? = null
    var flexStatic: Box? = null
    var laidOut = false
    var intrinsicCache: FloatArray? = null

    // Text
    var text: String? = null

    /**
     * A box with no element reports the tag "#text".
     */
    val tag: String get() = el?.tag ?: "#text"
    val isText: Boolean get() = text != null
    val isSvg: Boolean get() = el?.tag == "svg"
    // `<img|svg|canvas>` replaced element
    val isReplaced: Boolean get() { val t = el?.tag; return t == "svg" || t == "img" || t == "canvas" }

    // Content box
    fun contentX() = this.x + this.b[3] + this.p[3]
    fun contentY() = this.y + this.b[0] + this.p[0]
    /**
     * For example, w=100 with 1-unit borders and 10-unit padding on each side gives 78. If the
     * edges add up to more than w, the result is 0.
     */
    fun contentW() = (w - this.b[1] - this.b[3] - this.p[1] - this.p[3]).coerceAtLeast(0f)
    fun contentH() = (h - this.b[0] - this.b[2] - this.p[0] - this.p[2]).coerceAtLeast(0f)

    // Padding box
    fun paddingBoxX() = this.x + this.b[3]
    fun paddingBoxY() = this.y + this.b[0]
    /**
     * The padding box takes away only the borders, so the same example gives 98.
     */
    fun paddingBoxW() = (w - this.b[1] - this.b[3]).coerceAtLeast(0f)
    fun paddingBoxH() = (h - this.b[0] - this.b[2]).coerceAtLeast(0f)
}
