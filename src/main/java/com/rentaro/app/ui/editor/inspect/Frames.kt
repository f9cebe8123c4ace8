package com.rentaro.app.ui.editor.inspect

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Build
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.rentaro.core.model.LookSettings
import com.rentaro.render.edit.LookBitmap
import java.util.concurrent.ConcurrentHashMap

/** Cached frame grabs and graded frames. */
object Frames {
    private val cache = ConcurrentHashMap<String, Bitmap>()

    // Graded frames, keyed by the caller's key and the look applied.
    private val graded = ConcurrentHashMap<Pair<String, LookSettings?>, ImageBitmap>()

    /** Real frame at [atMs] from [path], decoded downsampled; cached. */
    fun grab(path: String, atMs: Long, image: Boolean, max: Int = 240): Bitmap? {
        // The size is in the key, so grabs at different sizes are cached apart.
        val key = "$path@$atMs@$max"
        cache[key]?.let { return it }
        // Any failure yields null and is not cached, so a later call tries again.
        val bmp = runCatching {
            if (image) {
                val bo = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(path, bo)
                var s = 1
                // Largest power-of-two sample size keeping both sides at least max: 4000x3000 with
                // max 240 stops at 8, giving 500x375.
                while (bo.outWidth / (s * 2) >= max && bo.outHeight / (s * 2) >= max) s *= 2
                BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = s })
            } else {
                val mmr = MediaMetadataRetriever()
                try {
                    mmr.setDataSource(path)
                    // Scaled grab at the nearest sync frame where supported.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
                        // Milliseconds to the microseconds the retriever expects.
                        mmr.getScaledFrameAtTime(atMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, max, max)
                    else mmr.getFrameAtTime(atMs * 1000)
                } finally { mmr.release() }
            }
        }.getOrNull() ?: return null
        cache[key] = bmp
        return bmp
    }

    /** The frame [src] graded with [look] (as is when null), as a cached ImageBitmap. */
    fun withLook(key: String, src: Bitmap, look: LookSettings?): ImageBitmap =
        graded.getOrPut(key to look) { (if (look != null) LookBitmap.apply(src, look) else src).asImageBitmap() }
}
