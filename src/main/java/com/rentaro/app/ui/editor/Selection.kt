package com.rentaro.app.ui.editor

/** What is selected in the editor. */
sealed interface Selection {
    data object None : Selection
    data class Clip(val index: Int) : Selection
    data class Word(val wordId: String) : Selection
    /**
     * Being a Set, it holds each line index at most once.
     */
    data class Lines(val indices: Set<Int>) : Selection
}
