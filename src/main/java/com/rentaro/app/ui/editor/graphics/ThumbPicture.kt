package com.rentaro.app.ui.editor.graphics

import android.graphics.Bitmap

import com.rentaro.render.graphics.paint.Painter

/** A thumbnail of [src] drawn with factor 2, or null if drawing fails. */
internal fun loadThumbBitmap(thumbs: Painter, src: String): Bitmap? = runCatching {
    // runCatching catches every Throwable, so any drawing error returns null.
    thumbs.pictureOf(src, 2.0f)
}.getOrNull()
