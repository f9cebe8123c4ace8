package com.rentaro.app.ui.clips

import android.app.Activity
import android.util.Log

// Capture the prepare shot, then log that the steps are done.
suspend fun runPrepareShot(act: Activity) {
    ClipsShots.shot(act, "11_prepare", 3000)
    // This is written only after the shot returns.
    Log.i("RentaroClips", "clips steps done")
}
