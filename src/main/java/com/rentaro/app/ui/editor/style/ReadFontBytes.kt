package com.rentaro.app.ui.editor.style

import android.content.Context
import android.net.Uri

/** Reads the picked file's bytes through the ContentResolver. */
fun readFontBytes(context: Context, uri: Uri): ByteArray =
    context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
