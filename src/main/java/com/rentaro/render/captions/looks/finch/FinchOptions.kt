package com.rentaro.render.captions.looks.finch

/**
 * Per-render options for the Finch looks. [big]/[plain] carry pinned words.
 */
data class FinchOptions(
    val letters: String? = null,
    val place: String = "auto",
    val big: Set<String> = emptySet(),
    val plain: Set<String> = emptySet(),
)
