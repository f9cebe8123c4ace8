package com.rentaro.app.ui.dashboard

import android.util.Log
import androidx.compose.runtime.MutableState

/** Log every open of the Help overlay. */
fun logHelpOpened(help: MutableState<Boolean>) {
    // Only opening is logged. Closing writes nothing.
    if (help.value) {
        Log.i("RentaroTour", "help: open (dashboard)")
    }
}
