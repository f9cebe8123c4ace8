/*
 * Looks up a content URI's display name and size, defaulting to "font" and -1 when the cursor is
 * missing or empty.
 */
package com.rentaro.app.ui.editor.style

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

/** Reads the picked file's display name and size from the ContentResolver. */
fun queryFontInfo(context: Context, uri: Uri): Pair<String, Long> {
    context.contentResolver
        .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
        ?.use { cursor ->
            if (cursor.moveToFirst()) {
                val name = cursor.getString(0) ?: "font"
                // -1 means unknown size, so pickFont's size limit then rests on the bytes it
                // reads.
                val size = if (cursor.isNull(1)) -1L else cursor.getLong(1)
                return name to size
            }
        }
    return "font" to -1L
}
