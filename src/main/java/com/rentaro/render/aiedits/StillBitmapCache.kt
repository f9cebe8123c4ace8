package com.rentaro.render.aiedits

import android.graphics.Bitmap
import android.util.LruCache

// LRU of still bitmaps keyed by a Long, at most 4 entries.
class StillBitmapCache : LruCache<Long, Bitmap>(4)
