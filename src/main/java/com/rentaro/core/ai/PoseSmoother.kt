package com.rentaro.core.ai

class PoseSmoother {
    private val euro = OneEuro(minCutoff = 1.0, beta = 4.0)
    /**
     * Starts far in the past so the first pose always resets the filter.
     */
    private var seen = -1e9

    /** Smooths pose [p] at [t]; starts over when no pose was seen for
     *  longer than [POSE_LOST_MS]. */
    fun push(t: Double, p: FloatArray?): FloatArray? {
        // A null pose leaves seen unchanged, so a gap is measured from the last real pose.
        if (p == null) return null
        if (t - seen > POSE_LOST_MS) euro.reset()
        seen = t
        return euro.filter(p, t)
    }
    /** Starts the filter over. */
    fun restart() = euro.reset()

    companion object { const val POSE_LOST_MS = 400.0 }
}
