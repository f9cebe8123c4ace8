package com.rentaro.core.model

/**
 * A transcript word with its start and end time in milliseconds.
 */
data class Word(
    val text: String,
    val startMs: Long,
    val endMs: Long,
)
