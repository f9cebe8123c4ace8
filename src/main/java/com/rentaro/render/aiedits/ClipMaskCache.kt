package com.rentaro.render.aiedits

import android.graphics.Bitmap
import android.graphics.RectF
import android.util.LruCache

// Clip mask bitmaps with their rects, keyed by string and bounded by bitmap byte count.
class ClipMaskCache : LruCache<String, Pair<Bitmap, RectF>>(24 * 1024 * 1024) {
    /**
     * The 24 MiB limit counts only bitmap bytes. Rects add nothing.
     */
    override fun sizeOf(key: String, value: Pair<Bitmap, RectF>) =
        value.first.byteCount
}
