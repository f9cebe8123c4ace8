package com.rentaro.app.ui.editor.graphics

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.delay

/**
 * Reads a picked user image via [pictureDataUrl], after an optional test delay
 * of [GfxImageDemo.slowMs] milliseconds.
 */
internal suspend fun readPicture(context: Context, uri: Uri): Pair<String?, String?> =
    if (GfxImageDemo.slowMs > 0L) { delay(GfxImageDemo.slowMs); pictureDataUrl(context, uri) }
    else pictureDataUrl(context, uri)
