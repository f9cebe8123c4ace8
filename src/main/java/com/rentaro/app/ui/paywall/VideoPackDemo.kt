package com.rentaro.app.ui.paywall

import com.rentaro.core.plan.VideoPackTest

object VideoPackDemo {
    // The test arm in use, null when none is set.
    @Volatile var arm: VideoPackTest.Arm? = null

    /** True while an arm is set. */
    val on: Boolean get() = arm != null

    /** Picks the arm whose id matches [raw], or none. */
    fun read(raw: String?) {
        // A null or unknown raw id clears the arm, which turns the demo off.
        arm = VideoPackTest.Arm.entries.firstOrNull { it.id == raw }
    }

    /** Sample user id for the current arm. */
    val userId: String? get() = arm?.let { VideoPackTest.sampleId(it) }

    /**
     * Fixed text that does not depend on the arm or on real usage.
     */
    const val NOTE =
        "You've used all 2m of caption minutes in your free plan this month. " +
        "Upgrade for more minutes."
}
