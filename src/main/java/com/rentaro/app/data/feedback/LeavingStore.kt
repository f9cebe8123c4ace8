package com.rentaro.app.data.feedback

import android.content.Context
import android.util.Log
import com.rentaro.app.data.Net
import com.rentaro.app.data.auth.AuthRepository
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Fetches and answers the "leaving" feedback question. */
class LeavingStore(context: Context, private val auth: AuthRepository) {

    private val prefs = context.getSharedPreferences("rentaro_leaving", Context.MODE_PRIVATE)

    /** The booking the question is about. */
    data class Ask(
        val orderId: String,
        val paymentType: String,
        val endedAt: String,
        val passes: Int
    )

    /** Whether the server was already asked today; always false in demo mode. */
    fun checkedToday(): Boolean {
        if (LeavingDemo.on) return false
        return prefs.getString(CHECKED_KEY, null) == today()
    }

    /**
     * Asks the server whether there is a question to show.
     *
     * Null means there is nothing to ask: no token, no response body, no
     * "ask" object or order id in the reply, or the call went wrong. Any reply
     * with a body marks today as checked.
     */
    suspend fun ask(): Ask? {
        if (LeavingDemo.on) return LeavingDemo.sample()
        // A failed or missing token returns before the date is saved, so a later call the same day
        // asks again.
        val token = runCatching { auth.accessToken() }.getOrNull() ?: return null
        return withContext(Dispatchers.IO) {
            runCatching {
                Net.http.newCall(
                    Request.Builder()
                        .url("https://carpool.example/api/feedback/leaving")
                        .header("Authorization", "Bearer $token")
                        .header("Cache-Control", "no-store")
                        .get()
                        .build(),
                ).execute().use { resp ->
                    val raw = resp.body?.string() ?: return@use null
                    // Saved before parsing, so a reply with any body, even an error status, a
                    // missing "ask" or malformed JSON, still marks today as checked.
                    prefs.edit().putString(CHECKED_KEY, today()).apply()
                    val ask = Json.parseToJsonElement(raw).jsonObject["ask"] as? JsonObject
                        ?: return@use null
                    // Only a missing orderId drops the question; a missing paymentType or endedAt
                    // becomes "", and passes falls back to 1 when absent or not an integer.
                    Ask(
                        orderId = ask["orderId"]?.jsonPrimitive?.contentOrNull ?: return@use null,
                        paymentType = ask["paymentType"]?.jsonPrimitive?.contentOrNull ?: "",
                        endedAt = ask["endedAt"]?.jsonPrimitive?.contentOrNull ?: "",
                        passes = ask["passes"]?.jsonPrimitive?.intOrNull ?: 1,
                    )
                }
            }.getOrNull()
        }
    }

    /**
     * Sends the answer or dismissal for a booking. A null reason and a null or
     * blank detail are sent as JSON null; the detail is trimmed otherwise.
     *
     * Returns whether the server accepted it. In demo mode the body is only
     * logged and recorded, and true is returned.
     */
    suspend fun send(orderId: String, answer: Boolean, reason: String?, detail: String?): Boolean {
        val body = buildJsonObject {
            put("orderId", orderId)
            put("action", if (answer) "answer" else "dismiss")
            // The key is always sent, as JSON null when there is no reason.
            if (reason != null) put("reason", reason) else put("reason", JsonNull)
            if (!detail.isNullOrBlank()) put("detail", detail.trim())
            else put("detail", JsonNull)
        }
        // The body is built first so demo mode records exactly what would have been posted.
        if (LeavingDemo.on) {
            Log.i(TAG, "demo, not sent: $body")
            LeavingDemo.sent += body.toString()
            return true
        }
        val token = runCatching { auth.accessToken() }.getOrNull() ?: return false
        return withContext(Dispatchers.IO) {
            // A thrown error or a non-2xx status both give false.
            runCatching {
                Net.http.newCall(
                    Request.Builder()
                        .url("https://carpool.example/api/feedback/leaving")
                        .header("Authorization", "Bearer $token")
                        .post(body.toString().toRequestBody(Net.JSON_TYPE))
                        .build(),
                ).execute().use { it.isSuccessful }
            }.getOrElse { false }
        }
    }

    /**
     * ISO date in the device's default zone, e.g. yyyy-MM-dd, so "today" changes at local midnight
     * and compares by plain string equality.
     */
    private fun today(): String = LocalDate.now().toString()

    companion object {
        const val TAG = "RentaroLeaving"
        const val CHECKED_KEY = "rentaro:leaving:checked"
    }
}
