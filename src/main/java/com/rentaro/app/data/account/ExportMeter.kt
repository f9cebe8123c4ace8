package com.rentaro.app.data.account

import com.rentaro.app.data.Net
import com.rentaro.app.data.auth.AuthRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// ExportMeter — charges export minutes before an export starts. Two server endpoints:
//
//   • POST /api/app/export-charge  — debits the export minutes for this
//     export (duration, size, AI Look on/off). Returns a chargeId so the
//     charge can be refunded later.
//   • POST /api/app/export-refund  — gives the charged minutes back.
//
// On a 402 / 400 with a structured code (export_4k / export_minutes /
// ai_minutes / business_credits / business_paused) we map straight to the
// matching [Charge] variant.
class ExportMeter(private val auth: AuthRepository) {

    sealed interface Charge {
        /** Debit went through (or no token / request failed — caller proceeds). */
        data class Ok(val chargeId: String?, val aiLow: Boolean = false) : Charge
        /** Export minutes exhausted. */
        data class ExportMinutes(val message: String, val fairUse: Boolean) : Charge
        /** AI minutes too small for this export. */
        data class AiMinutes(val message: String, val needed: Int?, val remaining: Int?, val pack: String?) : Charge
        /** Refused outright (4K export, business credits out or business paused). */
        data class Refused(val message: String, val code: String) : Charge
    }

    suspend fun charge(
        projectRef: String,
        durationSec: Double,
        width: Int,
        height: Int,
        aiLook: Boolean,
    ): Charge = withContext(Dispatchers.IO) {
        // No token → fail open; the export still runs.
        val token = runCatching { auth.accessToken() }.getOrNull()
            ?: return@withContext Charge.Ok(chargeId = null)

        val body = buildJsonObject {
            put("projectRef", projectRef)
            put("durationSec", durationSec)
            put("width", width)
            put("height", height)
            put("aiLook", aiLook)
        }.toString().toRequestBody(Net.JSON_TYPE)

        runCatching {
            Net.http.newCall(
                Request.Builder()
                    .url("https://api.example/api/app/export-charge")
                    .header("Authorization", "Bearer $token")
                    .post(body)
                    .build(),
            ).execute().use { resp ->
                val json = runCatching { Net.json.parseToJsonElement(resp.body!!.string()).jsonObject }
                    .getOrDefault(buildJsonObject { })
                when {
                    resp.code == 402 && json.str("code") == "export_minutes" ->
                        Charge.ExportMinutes(
                            message = json.str("error").orEmpty(),
                            fairUse = (json["fairUse"] as? JsonPrimitive)?.booleanOrNull == true,
                        )
                    resp.code == 402 && json.str("code") == "ai_minutes" ->
                        Charge.AiMinutes(
                            message = json.str("error").orEmpty(),
                            needed = json.int("needed"),
                            remaining = json.int("remaining"),
                            pack = json.str("pack"),
                        )
                    resp.code == 400 && json.str("code") == "export_4k" ||
                        (resp.code == 402 && json.str("code") in setOf("business_credits", "business_paused")) ->
                        Charge.Refused(json.str("error") ?: "This export could not start.", json.str("code")!!)
                    resp.isSuccessful -> Charge.Ok(
                        chargeId = json.str("chargeId"),
                        aiLow = json["aiLow"]?.let { it !is JsonNull } ?: false,
                    )
                    else -> Charge.Ok(chargeId = null) // unknown status — fail open
                }
            }
        }.getOrElse { Charge.Ok(chargeId = null) } // network error — fail open
    }

    suspend fun refund(chargeId: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val token = auth.accessToken()
            val body = buildJsonObject { put("chargeId", chargeId) }.toString().toRequestBody(Net.JSON_TYPE)
            Net.http.newCall(
                Request.Builder()
                    .url("https://api.example/api/app/export-refund")
                    .header("Authorization", "Bearer $token")
                    .post(body)
                    .build(),
            ).execute().close()
        }
    }

    private companion object {
        fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
        fun JsonObject.int(k: String): Int? = (this[k] as? JsonPrimitive)?.intOrNull
    }
}
