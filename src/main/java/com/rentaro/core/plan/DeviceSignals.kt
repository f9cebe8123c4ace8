package com.rentaro.core.plan

import java.security.MessageDigest

/**
 * Device-scoped fingerprints; the raw ANDROID_ID is only returned hashed.
 */
object DeviceSignals {
    private val KEPT = Regex("^[A-Za-z0-9_-]+$")

    /** SHA-256 of "rentaro:" + ANDROID_ID, as "a1-" + the first 48 hex digits. */
    fun of(androidId: String): String {
        // The "rentaro:" prefix keeps this hash distinct from a bare SHA-256 of ANDROID_ID.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("rentaro:$androidId".toByteArray(Charsets.UTF_8))
        val hex = digest.joinToString("") { "%02x".format(it) }
        // 48 hex digits keep 24 of the 32 digest bytes.
        return "a1-" + hex.take(48)
    }

    /**
     * A fingerprint is kept verbatim when it is 8 to 128 letters, digits, '_' or '-';
     * otherwise null.
     */
    fun kept(fp: String?): String? {
        val s = fp?.trim()
        // Length is checked after trimming. A 7- or 129-character value gives null.
        return if (s != null && s.length in 8..128 && KEPT.matches(s)) s else null
    }
}
