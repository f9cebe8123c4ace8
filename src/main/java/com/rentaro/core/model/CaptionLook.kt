package com.rentaro.core.model

/** Parse `#rrggbb` (or `#rgb`, `#rrggbbaa`) into ARGB int; null on bad input. */
fun parseHex(hex: String?): Int? {
    if (hex == null) return null
    var h = hex.trim().removePrefix("#")
    // Each shorthand digit is doubled, so `f0a` becomes `ff00aa`.
    if (h.length == 3) h = h.map { "$it$it" }.joinToString("")
    if (h.length != 6 && h.length != 8) return null
    val rgb = h.substring(0, 6).toLongOrNull(16) ?: return null
    // Alpha comes last in the string; an unreadable alpha falls back to opaque.
    val alpha = if (h.length == 8) h.substring(6, 8).toLongOrNull(16) ?: 255L else 255L
    // Alpha fills the top byte, so opaque colors become negative Ints.
    return (alpha shl 24 or rgb).toInt()
}

/** Canonical `#rrggbb` from an ARGB int (alpha is dropped). */
fun toHex(argb: Int): String = "#%06x".format(argb and 0xFFFFFF)
@JvmName("toHexOf") fun Int.toHex(): String = toHex(this)

/** Caption colour picks: a picked `#rrggbb` becomes the ARGB a word or line stores. */
object CaptionLook {
    fun color(hex: String): Int? = parseHex(hex)
}
