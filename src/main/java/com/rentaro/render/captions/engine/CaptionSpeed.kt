package com.rentaro.render.captions.engine

import android.util.Log

/**
 * Perf-run switches. [keep] defaults on; [log] follows
 * `adb shell setprop log.tag.RentaroPerf DEBUG`.
 */
internal object CaptionSpeed {
    @JvmField @Volatile var keep: Boolean = true
    @JvmField @Volatile var diag: String = ""      // variant tag ("" by default)

    /** True when the RentaroPerf log tag is enabled at DEBUG. */
    inline val log: Boolean get() = Log.isLoggable("RentaroPerf", Log.DEBUG)

    const val LOG_EVERY = 300
}
