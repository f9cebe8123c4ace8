package com.rentaro.app.data.onboarding

import android.content.Context
import android.content.SharedPreferences
import com.rentaro.app.data.DeviceSignal
import com.rentaro.app.data.Net
import com.rentaro.app.data.auth.AuthRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Stores the one-time onboarding answer (source and optional referral code) per signed-in user
 * (keys are namespaced by the session's userId, or "anon") and sends it with POST
 * /api/onboarding. A failed submission stays banked and is retried on the next flush().
 * Also keeps a captured ?ref= referral code until a flush carrying a code succeeds.
 */
class OnboardingStore(
    context: Context,
    private val auth: AuthRepository,
) {
    private val prefs: SharedPreferences = context.getSharedPreferences("rentaro_onboarding", Context.MODE_PRIVATE)
    private val appContext = context.applicationContext

    /** Capture a ?ref= referral code (trimmed, lowercased, validated) for the upcoming signup */
    fun captureRef(raw: String?) {
        val code = raw?.trim()?.lowercase() ?: return
        // Invalid codes return early and leave any earlier saved code in place; " AB_c " becomes
        // "ab_c" and passes.
        if (!Regex("^[a-z0-9_-]{2,40}$").matches(code)) return
        prefs.edit().putString(REF_KEY, code).apply()
    }

    /** The kept referral code, if any. It's cleared only by a successful flush() that sent a code. */
    fun savedRef(): String? = prefs.getString(REF_KEY, null)

    private fun fingerprint(): String? = DeviceSignal.fingerprint(appContext)

    /**
     * Keys are built at call time from the current session, so answers banked while signed out
     * stay under "anon" and are not seen once a user signs in.
     */
    private fun key(suffix: String): String = "${auth.session.value?.userId ?: "anon"}:$suffix"

    /** Did this user already answer? */
    fun answered(): Boolean = prefs.getBoolean(key("done"), false)

    /** Bank the answer, then try to flush. Keyed per user so two accounts on one device don't
     *  share state. */
    suspend fun submit(source: String?, referralCode: String?) {
        // A blank code is stored as null, so neither referralCode nor fingerprint is sent.
        val code = referralCode?.trim()?.takeIf { it.isNotEmpty() }
        // Resetting sent means a repeated submit() is posted again even after an earlier success.
        prefs.edit()
            .putBoolean(key("done"), true)
            .putString(key("source"), source)
            .putString(key("code"), code)
            .putBoolean(key("sent"), false)
            .apply()
        flush()
    }

    /** POST a banked answer (no-op if unanswered or already sent); returns silently on any
     *  failure. */
    suspend fun flush() {
        if (!prefs.getBoolean(key("done"), false) || prefs.getBoolean(key("sent"), false)) return
        // With no token, or if fetching it throws, the answer stays banked for a later flush().
        val token = runCatching { auth.accessToken() }.getOrNull() ?: return
        val source = prefs.getString(key("source"), null)
        val code = prefs.getString(key("code"), null)
        val body = buildJsonObject {
            put("source", source)
            if (code != null) {
                put("referralCode", code)
                // The device fingerprint is sent only together with a referral code.
                fingerprint()?.let { put("fingerprint", it) }
            }
        }
        // Any exception or non-2xx response counts as failure; sent is then left false so the next
        // flush() retries.
        val ok = withContext(Dispatchers.IO) {
            runCatching {
                Net.http.newCall(
                    Request.Builder().url("https://onboard-api.example/api/onboarding")
                        .header("Authorization", "Bearer $token")
                        .post(body.toString().toRequestBody(Net.JSON_TYPE)).build()
                ).execute().use { it.isSuccessful }
            }.getOrDefault(false)
        }
        if (ok) {
            prefs.edit().putBoolean(key("sent"), true).apply()
            // On a failed flush this is skipped, so the captured referral code stays saved.
            if (code != null) prefs.edit().remove(REF_KEY).apply()
        }
    }

    private companion object {
        const val REF_KEY = "rentaro_ref"
    }
}
