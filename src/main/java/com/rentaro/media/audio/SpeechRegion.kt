package com.rentaro.media.audio

/**
 * One speech run, as start and end positions in milliseconds.
 */
data class SpeechRegion(
    val startMs: Long,
    val endMs: Long,
)
