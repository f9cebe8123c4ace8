package com.rentaro.core.model

/** A non-empty group of words, spanning from the first word's start to the last word's end. */
data class LineChunk(
    val words: List<Word>,
) {
    val startMs: Long get() = words.first().startMs
    val endMs: Long get() = words.last().endMs

    /**
     * startMs and endMs call first() and last(), which need a word.
     */
    init {
        require(words.isNotEmpty()) { "a caption needs at least one word" }
    }
}
