/*
 * Logs the video pack arm id at info level, only when open is true and an arm exists.
 */
package com.rentaro.app.ui.paywall

import android.util.Log
import com.rentaro.core.plan.VideoPackTest

internal suspend fun paywallVideoPackLog(open: Boolean, packArm: VideoPackTest.Arm?) {
    if (open) packArm?.let { Log.i("RentaroVideoPack", "video_pack_test arm=${it.id}") }
}
