package com.rentaro.render.aiedits

import android.graphics.Bitmap
import android.util.LruCache

// LRU of mask bitmaps keyed by index, at most 6 entries.
class MaskBitmapCache : LruCache<Int, Bitmap>(6)
