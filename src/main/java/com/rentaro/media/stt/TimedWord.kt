package com.rentaro.media.stt

/** A word being placed in time by the pipeline (ms); timings and text are refined in place. */
data class TimedWord(
    var text: String,
    var startMs: Long,
    var endMs: Long,
    var lowConfidence: Boolean = false,
)
