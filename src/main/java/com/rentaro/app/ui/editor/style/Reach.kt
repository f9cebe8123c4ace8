package com.rentaro.app.ui.editor.style

/** Which style controls the current selection can reach, with notes on the limits. */
class Reach(
    val colour: Boolean,
    val position: Boolean,
    val allMore: Boolean,
    val lines: Boolean,
    val words: Boolean,
    val align: Boolean,
    val casing: Boolean,
    /** Note on the selection's limits; null when there is none. */
    val note: String?,
    /** Note shown with the font family. */
    val fontNote: String,
)
