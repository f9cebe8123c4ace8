/*
 * Sends a JSON POST to the graphics service and returns the status code with the body text. A
 * StandIns answer for the path and body skips the network entirely.
 */
package com.rentaro.app.ui.editor.graphics

import com.rentaro.app.RentaroApp
import com.rentaro.app.data.Net
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Posts [body] to [path]; a StandIns answer is returned first if there is one, and a failed call gives (0, null). */
internal class PostRequest(
    private val path: String,
    private val body: String,
    private val api: GraphicsApi,
) {
    suspend operator fun invoke(): Pair<Int, String?> {
        StandIns.of(path, body)?.let { return it }
        // Any failure getting the token, including a context that is not RentaroApp, sends the
        // request without authorization.
        val token = runCatching {
            (api.ctl.context.applicationContext as RentaroApp).graph.auth.accessToken()
        }.getOrNull()
        return try {
            val req = Request.Builder()
                .url("https://graphics.example$path")
                .post(body.toRequestBody(Net.JSON_TYPE))
                .apply { if (token != null) header("Authorization", "Bearer $token") }
                .build()
            // use closes the response after reading; a missing body gives null.
            Net.http.newCall(req).execute().use { it.code to it.body?.string() }
        } catch (e: Exception) {
            0 to null
        }
    }
}
