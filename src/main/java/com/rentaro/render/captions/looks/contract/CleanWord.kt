package com.rentaro.render.captions.looks.contract

/// A timed word with an optional per-word style override.
data class CleanWord(
    val id: String,
    val text: String,
    val roman: String? = null,
    val start: Double,
    val end: Double,
    val speaker: String? = null,
    val userMark: Int = 0,
    val keyMark: Int = 0,
    val style: WordStyleOverride? = null,
)
