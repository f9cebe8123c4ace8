/*
 * Holds immutable styling values; only fill is required, and defaults give zero outline width,
 * opaque black outline color, no box, full opacity and unit scale.
 */
package com.rentaro.render.captions.looksdata

class Daub(
    val fill: Int,
    val outline: Float = 0f,
    val outlineColor: Int = 0xFF000000.toInt(),
    val outlineUnder: Boolean = true,
    val smudges: List<Smudge> = emptyList(),
    val smudgeOutlined: Boolean = true,
    val box: Int? = null,
    val boxRadius: Float = 0f,
    val opacity: Float = 1f,
    val scale: Float = 1f,
    val dx: Float = 0f,
    val dy: Float = 0f,
    val blur: Float = 0f,
)
