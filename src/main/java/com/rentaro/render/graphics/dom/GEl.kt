/*
 * An element node: tag, style and attribute maps, children and optional HTML, with attribute reads
 * as a raw value, a string or a float.
 */
package com.rentaro.render.graphics.dom

class GEl(
    val tag: String,
    val style: Map<String, Any?>,
    val attrs: Map<String, Any?>,
    val children: List<GNode>,
    val html: String?,
) : GNode() {
    fun attr(k: String): Any? = attrs[k]
    /**
     * Whole finite Doubles print without a fraction, so 3.0 gives "3" while 2.5 stays "2.5"; a
     * missing key gives null.
     */
    fun attrStr(k: String): String? = when (val v = attrs[k] ?: return null) {
        is Double -> if (v == Math.floor(v) && !v.isInfinite()) v.toLong().toString() else v.toString()
        else -> v.toString()
    }
    /**
     * Strings are trimmed and lose one trailing "px", so " 12px" gives 12f; unparsable strings and
     * other types give null.
     */
    fun attrNum(k: String): Float? = when (val v = attrs[k]) {
        is Number -> v.toFloat()
        is String -> v.trim().removeSuffix("px").toFloatOrNull()
        else -> null
    }
}
