package com.rentaro.render.captions.engine

/**
 * The full resolved look of one word: face, ink and geometry.
 * This is a cache key input and the draw's source of truth.
 */
data class WordLook(
    val family: Family,
    val weight: Int,
    val px: Float,
    val color: Int,
    val upper: Boolean = false,
    val lsEm: Float = 0f,
    val italic: Boolean = false,
    val shadows: List<Shadow> = emptyList(),
    val strokeEm: Float = 0f,
    val strokeColor: Int = 0xFF000000.toInt(),
    val bg: Int? = null,
    val padX: Float = 0f,
    val padY: Float = 0f,
    val radius: Float = 0f,
    val metrics: Metrics? = null,
    /** The word's own dynamic-styles pose; `Pose.REST` = no per-word animation. */
    val pose: Pose = Pose.REST,
    /** The cluster's line height; carried per look so it reaches the geometry key. */
    val lineHeight: Float = 1.5f,
    /** A font that overrides the family's face; null = none. */
    val fontOverride: Font? = null,
) {
    /** The geometry key: only what affects shaping and layout. Color, shadows,
     *  stroke, background, radius and pose are deliberately left out so paint-only
     *  changes don't evict the shaping cache. */
    fun geoKey(text: String): String =
        "$text|${family.css}|$weight|$px|$upper|$lsEm|$italic|$padX|$padY|${metrics?.ascent}|$lineHeight|${fontOverride?.css}"
}
