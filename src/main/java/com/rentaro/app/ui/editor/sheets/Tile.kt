package com.rentaro.app.ui.editor.sheets

import com.rentaro.core.model.MediaKind

/** A media library tile. */
internal data class Tile(
    val id: String,
    val kind: MediaKind,
    val name: String,
    val durationMs: Long,
    val thumb: String?,
    val used: Boolean,
    val path: String,
)
