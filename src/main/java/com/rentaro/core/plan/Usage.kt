package com.rentaro.core.plan

/**
 * Remaining and limit seconds per meter. A `null` seconds-left value means it is not known.
 */
data class Usage(
    val sttSecondsLeft: Int?,
    val sttLimitSeconds: Int,
    val resetsAtMs: Long?,
    val exportSecondsLeft: Int?,
    val exportLimitSeconds: Int,
    val exportResetsAtMs: Long?,
    val aiLimitSeconds: Int = 0,
    val aiPlanSecondsLeft: Int? = null,
    val aiPackSeconds: Int = 0,
    val aiResetsAtMs: Long? = null,
) {
    val sttMeter: MeterReading? get() = Meter.reading(sttSecondsLeft, sttLimitSeconds)
    val exportMeter: MeterReading? get() = Meter.reading(exportSecondsLeft, exportLimitSeconds)

    /** Plan AI seconds plus pack seconds. Null when the plan AI seconds are unknown. */
    val aiSecondsLeft: Int? get() = aiPlanSecondsLeft?.plus(aiPackSeconds)
    /**
     * Pack seconds count on both sides: plan left 100, limit 600, pack 300 reads as 400 of 900.
     * Unknown plan seconds pass null through.
     */
    val aiMeter: MeterReading? get() = Meter.reading(aiSecondsLeft, aiLimitSeconds + aiPackSeconds)
}
