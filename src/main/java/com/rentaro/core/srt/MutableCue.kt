/*
 * Holds a parsed cue whose end time parseSubtitles rewrites when repairing empty or overlapping
 * spans.
 */
package com.rentaro.core.srt

internal data class MutableCue(
    var startMs: Long,
    var endMs: Long,
    val text: String,
)
