package com.rentaro.render.captions.looksdata

import com.rentaro.render.captions.engine.Family

/** The look vocabulary of a headline caption: title, row and their boxes. */

class HeadlineSpec(
    val tieLast: Boolean = false,
    val fallbackLongest: Boolean = false,
    val title: Face,
    val titleCase: Casing = Casing.UPPER,
    val titleColor: Int,
    val titleSmudges: List<Smudge> = emptyList(),
    val titleWidth: Float = 0.91f,
    val titleMaxPx: Float = 85f,
    val titleY: Float = 0.24f,
    val row: Face,
    val rowCase: Casing = Casing.AS_SAID,
    val impactCase: Casing = Casing.UPPER,
    val idle: Int,
    val idleOpacity: Float = 1f,
    val lit: Int,
    val impactColor: Int = lit,
    val rowSmudges: List<Smudge> = emptyList(),
    val gapEm: Float = 0.30f,
    val rowMax: Float = 0.90f,
    val markInTitleFace: Boolean = true,
    val markScale: Float = 1f,
    val markLsEm: Float = 0f,
    val rowBox: Int? = null,
    val rowBoxPadX: Float = 0f,
    val rowBoxPadY: Float = 0f,
    val rowBoxRadius: Float = 0f,
    val rowBoxInLayout: Boolean = false,
    val impactBoxed: Boolean = false,
    val titleLit: Int? = null,
    val titleBox: Int? = null,
    val titleBoxPadXEm: Float = 0f,
    val titleBoxPadYEm: Float = 0f,
    val titleBoxRadius: Float = 0f,
    val revealRow: Boolean = false,
    val rowFadeMs: Float = 110f,
    val rowRise: Float = 0f,
    val rowRiseMs: Float = 200f,
    val titleOnWord: Boolean = false,
    val titleFadeMs: Float = 133f,
    val titleRise: Float = 0f,
    val titleRiseMs: Float = 300f,
    val titleEnterAtStart: Boolean = false,
    val rowOutline: Float = 0f,
    val rowOutlineColor: Int = 0xFF0E0E0E.toInt(),
    val content: Face? = null,
    val contentCase: Casing = Casing.UPPER,
    val impactInTitleFace: Boolean = false,
    val impactScale: Float = 1f,
    val titleBoxAlways: Boolean = false,
    /** Color for mark-row words; null = unset. */
    val markRowColor: Int? = null,
    /** Character count used for title pairing; 0 = unset. */
    val titlePairChars: Int = 0,
    /** Delay and duration of the title box slide, in ms. */
    val titleBoxSlideDelayMs: Float = -1f,
    val titleBoxSlideMs: Float = 400f,
    /** Title box edges as fractions of the title em; 0,0 = unset. */
    val titleBoxTop: Float = 0f,
    val titleBoxBottom: Float = 0f,
    /** Row flow settings; null = defaults. */
    val flow: RowFlow? = null,
    /** Smudges for mark-row words; null = unset. */
    val markRowSmudges: List<Smudge>? = null,
    /** Weight override for Indic scripts; 0 = none. */
    val indicWeight: Int = 0,
    /** How the row is fitted; null = unset. */
    val fit: RowFit? = null,
    /** Weight override for marks; 0 = none. */
    val markWeight: Int = 0,
    /** Color override for content words; null = unset. */
    val contentColor: Int? = null,
    /** Face for Indic scripts; null = unset. */
    val indicFace: Family? = null,
    /** Size scale for Indic scripts; 1 = identity. */
    val indicScale: Float = 1f,
    /** Vertical offsets of the row and the impact word. */
    val rowDy: Float = 0f,
    val bigDy: Float = 0f,
    /** Room around the row box, in px; -1 = unset. */
    val rowBoxRoom: Float = -1f,
)
