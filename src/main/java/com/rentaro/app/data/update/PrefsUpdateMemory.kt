package com.rentaro.app.data.update

import android.content.Context
import android.content.SharedPreferences

/** Persists the tiny fact set in SharedPreferences, so the check survives restarts. */
class PrefsUpdateMemory(context: Context) : UpdateMemory {
    /**
     * Renaming this file or its keys drops the saved dismissal and last-check time.
     */
    private val prefs = context.getSharedPreferences("rentaro_apk_update", Context.MODE_PRIVATE)

    override var lastCheckMs: Long
        get() = prefs.getLong("last_check_ms", 0L)
        set(v) = prefs.edit().putLong("last_check_ms", v).apply()

    override var latestCode: Long
        get() = prefs.getLong("latest_code", 0L)
        set(v) = prefs.edit().putLong("latest_code", v).apply()

    override var dismissedCode: Long
        get() = prefs.getLong("dismissed_code", 0L)
        set(v) = prefs.edit().putLong("dismissed_code", v).apply()
}
