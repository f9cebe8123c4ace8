package com.rentaro.app.ai

import com.rentaro.core.ai.LockTrack
import java.io.File

// Candidate boxes for the target at the reference time.
internal suspend fun VideoAi.trackBoxes(file: File, target: String, refMs: Double): List<LockTrack.Box> =
    candidates(file, target, refMs)
