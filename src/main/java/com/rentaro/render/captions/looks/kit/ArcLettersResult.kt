package com.rentaro.render.captions.looks.kit

/** The laid string: per-letter placement plus overall geometry. */
public data class ArcLettersResult(
    public val letters: List<ArcLetter>,
    /** Full text width (sum of advances). */
    public val width: Double,
    /** Negative = arching over. */
    public val height: Double,
    /** Signed sagitta that produced the arc. */
    public val sag: Double,
)
