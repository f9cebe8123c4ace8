package com.rentaro.app.ui.editor.graphics

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.roundToInt

/** The longest side a picture keeps once it is put in a graphic. */
private const val PICTURE_MAX_SIDE = 1600

/**
 * Reads the picture at [uri] as a data URL for a graphic's picture field, its long side cut to
 * [PICTURE_MAX_SIDE]: PNG when it has see-through parts, else JPEG. Gives (the data URL, null), or
 * (null, why) when the picture cannot be read.
 */
internal fun pictureDataUrl(context: Context, uri: Uri): Pair<String?, String?> {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    runCatching { context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) } }
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null to "That picture could not be read."
    var sample = 1
    while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= PICTURE_MAX_SIDE) sample *= 2
    val read = runCatching {
        context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        }
    }.getOrNull() ?: return null to "That picture could not be read."
    val scale = PICTURE_MAX_SIDE.toFloat() / max(read.width, read.height)
    val bmp = if (scale < 1f) Bitmap.createScaledBitmap(
        read, (read.width * scale).roundToInt().coerceAtLeast(1), (read.height * scale).roundToInt().coerceAtLeast(1), true,
    ) else read
    val png = bmp.hasAlpha()
    val out = ByteArrayOutputStream()
    bmp.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 88, out)
    return "data:image/${if (png) "png" else "jpeg"};base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP) to null
}
