package com.rentaro.app.ui.editor.aitools

import android.content.Context
import com.rentaro.app.RentaroApp
import com.rentaro.app.data.Net
import com.rentaro.core.edit.TranslateEdits
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The hosted translation service: sends a list of texts and a target
 * language, and gets the translated texts back.
 */
internal object TranslateApi {
    /**
     * Test seam, null in production: when set, [translate] uses this
     * `(texts, language) -> (status code, body)` instead of calling the
     * server. A non-2xx code emulates an HTTP failure.
     */
    @Volatile
    var fake: ((List<String>, String) -> Pair<Int, String?>)? = null

    /**
     * Translate [texts] to [to]. Returns the translations in the same order,
     * or throws [AiToolError] when the request or the reply fails.
     */
    suspend fun translate(context: Context, texts: List<String>, to: String): List<String> =
        withContext(Dispatchers.IO) {
            // A set fake wins: no token is fetched and no request goes out. Any exception while
            // building or sending the request becomes code 0.
            val (code, body) = fake?.invoke(texts, to) ?: try {
                // Without a token the request still goes out, just unsigned.
                val token = runCatching {
                    // The cast sits inside runCatching, so a context whose application is not
                    // RentaroApp just gives a null token, the same as an auth failure.
                    val auth = (context.applicationContext as RentaroApp).graph.auth
                    auth.accessToken()
                }.getOrNull()
                val json = buildJsonObject {
                    put("mode", "segments")
                    put("texts", JsonArray(
                        texts.map { JsonPrimitive(it) },
                    ))
                    put("want", "lang")
                    put("to", to)
                }
                val request = Request.Builder()
                    .url("https://translate-service.example/api/translate")
                    .post(json.toString().toRequestBody(Net.JSON_TYPE))
                    .apply { if (token != null) header("Authorization", "Bearer $token") }
                    .build()
                // The body is read inside use, before the response is closed. The string cannot be
                // read once use returns.
                Net.http.newCall(request).execute().use { it.code to it.body?.string() }
            } catch (e: Exception) {
                0 to null // unreachable/TLS/DNS -- reported like any other failure
            }
            // Code 0 falls outside 200..299, so a transport failure takes this branch with
            // TranslateEdits.error(0). A 2xx reply with no body also fails, with its 2xx code.
            if (code !in 200..299 || body == null) {
                throw AiToolError(TranslateEdits.error(code))
            }
            // A body that does not parse to the expected shape is reported
            // as a failure.
            val segments = runCatching {
                // A missing "segments" key gives null, and a non-primitive entry throws. Both end
                // in the error below, carrying the 2xx code.
                Json.parseToJsonElement(body).jsonObject["segments"]?.jsonArray
                    ?.map { it.jsonPrimitive.content }
            }.getOrNull() ?: throw AiToolError(TranslateEdits.error(code))
            segments
        }
}
