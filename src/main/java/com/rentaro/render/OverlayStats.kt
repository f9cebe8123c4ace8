package com.rentaro.render

/** Counters a renderer can expose for an overlay. */
interface OverlayStats {
    val frames: Int
    val redraws: Int
    val drawNanos: Long
    val firstTimeUs: Long
    /**
     * Optional counters default to null or zero, so implementers may leave them out.
     */
    val passDetail: String? get() = null
    val waitNanos: Long get() = 0L
    val uploadNanos: Long get() = 0L
}
