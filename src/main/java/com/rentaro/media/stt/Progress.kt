package com.rentaro.media.stt

/** Emits monotonic 0f..1f progress; reports never step backwards. */
internal class Progress(private val cb: (Float) -> Unit) {
    /**
     * Starts below 0 so the first report, even 0f, reaches the callback.
     */
    private var last = -1f

    @Synchronized
    fun report(value: Float) {
        val v = value.coerceIn(0f, 1f)
        if (v > last) {
            last = v
            cb(v)
        }
    }

    /** Progress for a phase that spans [from]..[to] of the overall 0..1 range. */
    fun phase(from: Float, to: Float): (Float) -> Unit =
        { within -> report(from + (to - from) * within.coerceIn(0f, 1f)) }
}
