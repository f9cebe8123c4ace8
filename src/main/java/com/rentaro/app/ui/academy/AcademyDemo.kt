package com.rentaro.app.ui.academy

import android.util.Log

/**
 * Demo-mode flag and playback logging under the `RentaroAcademy` tag.
 */
object AcademyDemo {
    @Volatile var demo: String? = null
    fun log(s: String) = Log.i("RentaroAcademy", s)
}
