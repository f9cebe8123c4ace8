package com.rentaro.media.stt

import android.content.Context
import android.provider.Settings

import java.security.MessageDigest
import java.util.UUID

/** An install-stable anonymous device identifier: SHA-256 over ANDROID_ID (or a
 *  random per-install id) combined with the package name, truncated to 32 hex chars.
 */
object DeviceId {

    /** A known ANDROID_ID value shared by many devices; it is replaced by the
     *  per-install fallback id instead of being hashed.
     */
    private const val DEGENERATE_ANDROID_ID = "9774d56d682e549c"

    @Volatile private var cached: String? = null

    fun of(context: Context): String {
        // Volatile makes a stored id visible to other threads. A race only recomputes it.
        cached?.let { return it }
        val appContext = context.applicationContext
        // A blank or known shared ANDROID_ID falls back to the per-install id.
        val androidId = Settings.Secure.getString(
            appContext.contentResolver, Settings.Secure.ANDROID_ID,
        )?.takeIf { it.isNotBlank() && it != DEGENERATE_ANDROID_ID }
            ?: fallbackId(appContext)
        // Adding the package name gives a different id for each app on the same device.
        val id = hash("$androidId:${appContext.packageName}")
        cached = id
        return id
    }

    /** A random per-install id, created once and kept in app-private prefs. */
    private fun fallbackId(context: Context): String {
        val prefs = context.getSharedPreferences("rentaro_stt", Context.MODE_PRIVATE)
        // apply() writes in the background, so the new id is returned before it is saved.
        return prefs.getString("install_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("install_id", it).apply()
        }
    }

    /** SHA-256 hex of [s], truncated to 32 chars. */
    fun hash(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .take(32)
}
