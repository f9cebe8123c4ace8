/*
 * Holds the export short side, frame rate and compression flag, and keeps them in a private
 * SharedPreferences file. load and save use the same file name and keys, so a saved value is read
 * back by the next load.
 */
package com.rentaro.app.ui.editor.shell

import android.content.Context

/**
 * Export output size + frame rate + compression, remembered across sessions.
 *
 * [fps] null = not set (stored as 0).
 */
data class ExportOptions(
    val shortSide: Int = 1080,
    val fps: Int? = null,
    val smaller: Boolean = false,
) {
    companion object {
        /**
         * Missing keys fall back to 1080, no fps and not smaller; a stored fps of 0 or below reads
         * back as null.
         */
        fun load(c: Context): ExportOptions {
            val p = c.getSharedPreferences("rentaro_export_options", Context.MODE_PRIVATE)
            return ExportOptions(
                shortSide = p.getInt("q", 1080),
                fps = p.getInt("fps", 0).takeIf { it > 0 },
                smaller = p.getBoolean("small", false),
            )
        }

        /**
         * Writes all three values in one editor, and apply commits them asynchronously.
         */
        fun save(c: Context, o: ExportOptions) {
            c.getSharedPreferences("rentaro_export_options", Context.MODE_PRIVATE).edit()
                .putInt("q", o.shortSide)
                .putInt("fps", o.fps ?: 0)
                .putBoolean("small", o.smaller)
                .apply()
        }
    }
}
