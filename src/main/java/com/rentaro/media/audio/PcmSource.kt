package com.rentaro.media.audio

import java.io.Closeable

/** Mono 16-bit PCM with random access through read(start, count). */
interface PcmSource : Closeable {
    val sampleRate: Int
    val sampleCount: Long
    /**
     * The sources shown clip the range to [0, sampleCount], so the result can be shorter than
     * count.
     */
    fun read(start: Long, count: Int): ShortArray
}
