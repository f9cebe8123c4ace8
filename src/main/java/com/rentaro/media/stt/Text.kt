package com.rentaro.media.stt

import kotlin.math.floor

/** Text helpers shared by the pipeline. */
object Text {
    /** A run of whitespace. */
    val WS = Regex("\\s+")

    private val PUNCT = Regex("\\p{P}+")

    /** [s] without punctuation marks (Latin, Devanagari danda and the rest of Unicode's). */
    fun stripPunct(s: String): String = s.replace(PUNCT, "")

    /** JavaScript's Math.round: halves round up. */
    fun jsRound(x: Double): Long = floor(x + 0.5).toLong()

    /** The non-empty whitespace-separated tokens of [s]. */
    fun tokens(s: String): List<String> = s.trim().split(WS).filter { it.isNotEmpty() }
}
