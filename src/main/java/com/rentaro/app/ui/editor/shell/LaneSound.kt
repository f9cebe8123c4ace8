/*
 * Immutable record of one sound entry with a display label.
 */
package com.rentaro.app.ui.editor.shell

/**
 * startMs, hitMs and durMs are millisecond values kept as Long.
 */
data class LaneSound(
    val id: String,
    val startMs: Long,
    val hitMs: Long,
    val durMs: Long,
    val label: String,
)
