package com.rentaro.app.ui.editor.sheets

/** One row produced by a registered layer source. */
data class LayerRow(
    val kind: String,
    val id: String,
    val label: String,
    val startMs: Long,
    val durationMs: Long,
    val selected: Boolean,
    val onPick: () -> Unit,
)
