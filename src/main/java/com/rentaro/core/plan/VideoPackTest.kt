package com.rentaro.core.plan

/**
 * The video pack test. 50/50 FNV-1a bucketing, pure. The salt is the experiment identity, so
 * bucketing stays stable for a given salt.
 *
 * Gating is layered: only the "minutes" context, only the free plan, and only regions where the
 * test is on (or forced) and that are neither international nor on the India hosted page.
 */
object VideoPackTest {

    private const val SALT = "video_pack_3:"

    /** FNV-1a 32-bit over UTF-16 code units. */
    fun fnv1a(s: String): Long {
        var hash = 0x811c9dc5L
        for (i in s.indices) {
            hash = hash xor s[i].code.toLong()
            // Hash is under 2^32 and the prime under 2^25, so the Long product never overflows
            // before the mask.
            hash = (hash * 0x01000193) and 0xFFFFFFFFL
        }
        return hash
    }

    /** Sticky arm for a userId; null when there is no userId. */
    fun arm(userId: String?): Arm? {
        // An empty userId gets no arm, just like null.
        if (userId.isNullOrEmpty()) return null
        // Changing SALT reshuffles every user's arm; hash parity gives the 50/50 split.
        return if (fnv1a(SALT + userId) % 2L == 0L) Arm.PACK else Arm.CONTROL
    }

    /**
     * The arm this session is in, honouring every gate except the wall itself; null on
     * ineligible sessions.
     */
    fun inTest(context: String, plan: String, regionOn: Boolean?, userId: String?): Arm? {
        // A null regionOn counts as off.
        if (regionOn != true || context != "minutes" || plan != "free") return null
        return arm(userId)
    }

    /**
     * At the wall: the arm for this session, or null when it is outside the test.
     */
    fun atWall(context: String, plan: String, region: BuyerRegion, userId: String?, forced: Boolean = false): Arm? {
        // Forcing only overrides the test flag; intl and India hosted page regions stay excluded.
        val on = (region.videoPackTest || forced) && !region.intl && !region.indiaHostedPage
        return inTest(context, plan, on, userId)
    }

    /** Resolve a concrete id for an arm. */
    fun sampleId(arm: Arm): String {
        for (i in 0 until 1000) {
            val candidate = "00000000-0000-4000-8000-${i.toString().padStart(12, '0')}"
            if (arm(candidate) == arm) return candidate
        }
        error("no id in $arm")
    }

    enum class Arm(val id: String) {
        PACK("pack"),
        CONTROL("control"),
    }
}
