package com.rentaro.core.model

/** A line's words; its start and end come from the first and last word. */
data class ResolvedLine(val index: Int, val words: List<TWord>, val behind: Boolean = false) {
    /**
     * Throws if words is empty, so a line needs at least one word.
     */
    val startMs get() = words.first().startMs
    val endMs get() = words.last().endMs
}
