package com.rentaro.app.ui.editor.style

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Largest accepted font file (5 MB). */
private const val MAX_FONT_BYTES = 5 * 1024 * 1024

/**
 * Reads the picked file, validates it (type, size, contents), then
 * opens the rename prompt pre-filled from the file name.
 */
suspend fun pickFont(
    context: Context,
    uri: Uri,
    error: MutableState<String>,
    name: MutableState<String>,
    prompt: MutableState<Pair<String, ByteArray>?>,
) {
    val (fileName, size) = withContext(Dispatchers.IO) { queryFontInfo(context, uri) }
    val ext = fileName.substringAfterLast('.', "").lowercase()
    val supported = ext in listOf("ttf", "otf", "woff", "woff2")
    // Bytes are read only for a supported type not over the limit. An unknown size (-1) passes
    // here.
    val bytes = if (supported && size <= MAX_FONT_BYTES) {
        withContext(Dispatchers.IO) { readFontBytes(context, uri) }
    } else {
        ByteArray(0)
    }
    when {
        !supported -> error.value = "Only .ttf, .otf, .woff, .woff2 files are supported."

        // The read length is checked too, since the reported size may be missing.
        size > MAX_FONT_BYTES || bytes.size > MAX_FONT_BYTES ->
            error.value = "Font file must be under 5 MB."

        else -> CustomFonts.unreadable(context, bytes)?.let { error.value = it } ?: run {
            // The .ttf/.otf/.woff/.woff2 suffix is stripped, so "Open_Sans-Bold.ttf" becomes "Open Sans
            // Bold".
            name.value = fileName.replace(Regex("\\.(ttf|otf|woff2?)$", RegexOption.IGNORE_CASE), "")
                .replace(Regex("[-_]"), " ")
            prompt.value = fileName to bytes
            error.value = ""
        }
    }
}
