package com.rentaro.core.plan

/**
 * A time-boxed minute pack. [until] is the pack's expiry as a time string; [ref] is an optional
 * reference id.
 */
data class PlanPack(
    val plan: String,
    val source: String?,
    val stt: Int,
    val exp: Int,
    val until: String,
    val ref: String? = null,
) {
    /** Epoch-ms expiry ([until] parsed), or 0 when unparseable. */
    val untilMs: Long
        get() = parseTime(until) ?: 0L
}
