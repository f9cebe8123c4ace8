/*
 * Decodes an image file on the IO dispatcher, scales it to 160 px wide with its aspect kept, and
 * passes the raw pixel bytes to ColorStages.pixelStats; a file that fails to decode yields null.
 */
package com.rentaro.app.ai

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.rentaro.core.model.ColorStages
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.ByteBuffer

// Pixel stats of an image file, taken from a copy scaled to 160 px wide.
internal suspend fun statsOfImage(path: String): ColorStages.PixelStats? = withContext(Dispatchers.IO) {
    val bmp = BitmapFactory.decodeFile(path) ?: return@withContext null
    val w = 160
    // For example, 1920×1080 gives round(1080*160/1920) = 90 rows; at least 2 rows are kept.
    val h = maxOf(2, Math.round(bmp.height * w.toDouble() / maxOf(1, bmp.width)).toInt())
    val scaled = Bitmap.createScaledBitmap(bmp, w, h, true)
    val buf = ByteBuffer.allocate(w * h * 4)
    scaled.copyPixelsToBuffer(buf)
    ColorStages.pixelStats(buf.array(), w, h)
}
