package com.rentaro.core.upload

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * Rules for the multipart export upload: part sizing, slice sampling,
 * retry and backoff, resume windows and the user-facing failure messages.
 */
object UploadRules {
    const val SLICE = 65_536
    const val SLICES = 8

    private const val MiB = 1024L * 1024L
    const val MAX_PARTS = 1000

    /**
     * Round [size] / [MAX_PARTS] up to a whole MiB, with a floor of 5 MiB
     * when [phone] is true and 8 MiB otherwise.
     */
    fun partSize(size: Long, phone: Boolean = true): Long {
        val floor = if (phone) 5L * MiB else 8L * MiB
        // Rounding up keeps the part count within MAX_PARTS. For example, 10 GiB is 10240 MiB, and
        // 10240 / 1000 rounds up to 11 MiB parts, which makes 931 parts.
        val fitted = ceil(size / MAX_PARTS.toDouble() / MiB).toLong() * MiB
        return maxOf(floor, fitted)
    }

    /**
     * An empty file still counts as one part. partSize must be positive.
     */
    fun partCount(size: Long, partSize: Long): Int = maxOf(1, ceil(size.toDouble() / partSize).toInt())

    /** Size of part `index` (0-based); the last part is the short remainder. */
    fun sizeOf(index: Int, size: Long, partSize: Long): Long =
        maxOf(0L, minOf(partSize, size - index * partSize))

    /**
     * Spread the slice starts evenly across the file so the sample covers the
     * whole video instead of one end of it. Files no larger than
     * [SLICES] slices are sampled from the start only.
     */
    fun sliceStarts(size: Long): List<Long> {
        // 65 536 × 8 = 524 288 bytes (512 KiB).
        if (size <= SLICE * SLICES) return listOf(0L)
        // The last start is size - SLICE, so every slice ends inside the file. The final slice
        // ends exactly at the last byte.
        return (0 until SLICES).map { i -> (size - SLICE) * i / (SLICES - 1) }
    }

    /**
     * Server-busy backoff: 0.6x..1.4x jitter over an exponential base,
     * capped at eight seconds.
     * @param attempt index of the failed attempt being backed off
     */
    fun backoffMs(attempt: Int, jitter: Double): Long =
        minOf(8_000L, (2.0.pow(attempt) * 500.0 * (jitter * 0.8 + 0.6)).roundToLong())

    // 0 = the request never reached the server (offline, DNS, reset, timeout).
    fun retryable(status: Int): Boolean = status == 0 || status == 503 || status >= 500

    // Statuses for which a single part upload is worth sending again.
    fun partRetryable(status: Int): Boolean =
        status == 0 || status >= 500 || status == 403 || status == 408 || status == 429

    // User-facing copy for a failed upload step.
    fun message(status: Int, action: String): String =
        when {
            status == 401 || status == 403 -> "Your session expired. Refresh the page, sign in again, then export."
            status == 429 -> "Too many exports in a row. Wait a minute and try again."
            // Must stay ahead of the retryable check, because retryable(0) is true and an offline
            // failure would otherwise show the "busy" message.
            status == 0 -> "Couldn\u2019t reach Rentaro. Check your internet connection, then export again."
            retryable(status) -> "Upload service is busy right now. Please try the export again in a moment."
            else -> "Couldn\u2019t upload your video (step: $action). Please try again."
        }

    // --- Resume over a dead process ---
    const val MAX_PART_ATTEMPTS = 8          // per part; exponentially backed off
    const val MAX_API_ATTEMPTS = 5           // per control-plane call
    const val OPEN_TTL_MS = 20L * 60 * 60 * 1000      // 72 000 000 (20 hours)
    const val DONE_TTL_MS = 6L * 24 * 60 * 60 * 1000  // 518 400 000 (6 days)

    /**
     * Persisted state of an upload, used to reuse a finished one or resume an
     * open one.
     */
    data class Saved(val key: String, val uploadId: String?,
                     val partSize: Long, val size: Long, val done: Boolean, val at: Long)

    // A finished upload of the same size can be reused within DONE_TTL_MS.
    fun reusable(saved: Saved?, size: Long, now: Long): Boolean =
        saved != null && saved.done &&
            saved.size == size && now - saved.at < DONE_TTL_MS

    /**
     * An open upload needs its uploadId to resume. Its window of 20 hours is much shorter than the
     * 6 days allowed for reusing a finished one.
     */
    fun resumable(saved: Saved?, size: Long, now: Long): Boolean =
        saved != null && !saved.done && saved.uploadId != null &&
            saved.size == size && now - saved.at < OPEN_TTL_MS

    /**
     * 4 in flight when healthy, 2 after a failure, 1 after three failures —
     * backpressure that keeps a bad link from being buried in parallel timeouts.
     */
    fun concurrency(failures: Int): Int =
        if (failures >= 3) 1 else if (failures >= 1) 2 else 4

    /**
     * Message for a dropped connection; when some of the video is already
     * saved, it tells how much and that the export continues from there.
     */
    fun interrupted(savedFraction: Double): String {
        // Flooring means 99.7% shows as 99%, and anything under 1% falls through to the message
        // with no progress figure.
        val saved = floor(savedFraction * 100).toInt()
        return if (saved > 0)
            "Your connection dropped during the upload. " + saved +
                "% of your video is saved, so press Export again and it will continue from there."
        else
            "Your connection dropped during the upload. Please check your internet and press Export again."
    }
}
