package com.rentaro.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A caption style: template id, global tweaks and the per-line / per-word
 * overrides, as serializable value data.
 */
@Serializable
data class CaptionStyle(
    /** Template preset id. */
    val templateId: String = "hormozi",
    val accentColor: Int? = null,
    val textColor: Int? = null,
    /** Multiplier on the preset's base size. */
    val sizeScale: Float = 1f,
    // --- Layout: move / resize / spacing ----------------------------------
    /** Vertical anchor of the line block as a percent of fill height. */
    val yPercent: Float = 85f,
    /** Words drawn per caption line. */
    val wordsPerLine: Int = 3,
    /** Rows per caption group; 1 = single row (default). */
    val rows: Int = 1,
    /** Gap in ms between speech turns while building groups; 0 = default. */
    val captionGapMs: Long = 0L,
    /** Block center X as a percent of fill width. */
    val xPercent: Float = 50f,
    /** Box width as a percent of fill width. */
    val widthPercent: Float = 84f,
    // --- Text ---------------------------------------------------------------
    val text: TextOverrides = TextOverrides(),
    // --- Emphasis -----------------------------------------------------------
    val emphasis: EmphasisStyle = EmphasisStyle(),
    // --- Template variant: layout mode + text→role routing -------------------
    /** Layout mode key of the applied template; null = default mode. */
    val layoutMode: String? = null,
    val slots: TemplateSlots = TemplateSlots(),
    // --- Per-line overrides ---------------------------------------------------
    val lines: Map<String, LineOverride> = emptyMap(),
    // --- Per-word overrides ---------------------------------------------------
    val words: Map<String, WordOverride> = emptyMap(),
    // --- Keyframe events ------------------------------------------------------
    /** Keyframe lists keyed by alias; null when none are set. */
    val kf: Map<String, List<Keyframe>>? = null,
    /** The emphasized word's scale relative to a regular word (1.0 = no effect). */
    val emphFontScale: Float = 1.0f,
    /** Variant to re-apply after a template change; null = none. */
    val variantId: String? = null,
    /** Runtime-only box; excluded from serialization. */
    @Transient val boxFromPick: CaptionBox? = null,
    val emphBox: CaptionBox? = null,
)
