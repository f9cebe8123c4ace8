package com.rentaro.app.ui.academy

import androidx.compose.ui.graphics.ImageBitmap

// Small in-memory thumbnail cache, bounded to 40 entries (least recently used
// are evicted first).
private object ThumbCache {
    /**
     * accessOrder = true makes get() move an entry to the newest end. The eldest entry is dropped
     * after a put pushes size to 41.
     */
    private val map = object : LinkedHashMap<String, ImageBitmap>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?) = size > 40
    }
    /**
     * Locked because an access-order get reorders the map.
     */
    fun get(k: String) = synchronized(map) { map[k] }
    fun put(k: String, v: ImageBitmap) = synchronized(map) { map[k] = v }
}
