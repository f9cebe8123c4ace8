package com.rentaro.render.captions.looks.kit

/** Per-glyph placement for an arc-laid string (a circle word). */
public data class ArcLetter(
    public val ch: String,
    public val x: Double,
    public val y: Double,
    public val rotate: Double,
    public val width: Double,
)
