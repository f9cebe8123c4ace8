/*
 * Holds a pending Uri as Compose state and logs messages only while slowMs is positive.
 */
package com.rentaro.app.ui.editor.graphics

import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object GfxImageDemo {
    /** 0 = off; above 0 also turns on [log]. */
    @Volatile var slowMs: Long = 0L
    /**
     * Setting this recomposes any composable that has read it.
     */
    var pending: Uri? by mutableStateOf(null)
    fun log(s: String) { if (slowMs > 0) Log.i("RentaroGfx", s) }
}
