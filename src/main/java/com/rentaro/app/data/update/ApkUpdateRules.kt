package com.rentaro.app.data.update

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Update check — pure decision rules, no Android, no network, no clock.
 */
object ApkUpdateRules {
    /** The one-version manifest. */
    const val LATEST_URL = "https://app.example/api/app/android-latest"

    /** The page the "open" button lands on — the public Android download page. */
    const val PAGE_URL = "https://app.example/android"

    /** Re-ask the server at most once a day. */
    const val DAY_MS = 24L * 60 * 60 * 1000

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The offerable version from a manifest body, or null when none can be offered:
     * a non-JSON body, an object without `versionCode`, a string value, or a
     * non-positive code all return null.
     */
    fun versionCodeOf(body: String?): Long? {
        if (body.isNullOrBlank()) return null
        val code = runCatching {
            // A non-object top level, such as an array or a number, gives null instead of
            // throwing.
            val obj = json.parseToJsonElement(body) as? JsonObject
            val value = obj?.get("versionCode") as? JsonPrimitive
            // A quoted "42" is rejected. longOrNull also gives null for 3.5, JSON null, or values
            // beyond Long range.
            if (value == null || value.isString) null else value.longOrNull
        }.getOrNull()
        // Codes of 0 or below match the unset default and are never stored.
        return code?.takeIf { it > 0 }
    }

    /** Whether enough time has passed to ask again. false only while a check ran recently. */
    fun due(nowMs: Long, lastCheckMs: Long): Boolean {
        // 0 is the never-checked default, so the first run always asks.
        if (lastCheckMs <= 0L) return true
        // Otherwise a clock set far ahead and then corrected would block checks until it caught
        // up.
        if (nowMs < lastCheckMs) return true // the clock moved backwards
        // For example, a last check at 1,000 and now at 86,401,000 is exactly DAY_MS apart, so it
        // is due.
        return nowMs - lastCheckMs >= DAY_MS
    }

    /**
     * Whether to surface an update: only a version strictly newer than BOTH the running
     * build and anything the user already dismissed.
     */
    fun shouldShow(latest: Long, current: Long, dismissed: Long): Boolean =
        latest > current && latest > dismissed
}
