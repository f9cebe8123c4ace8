/*
 * Sends speech-to-text HTTP requests through OkHttp, either as multipart forms with an optional
 * file or as JSON bodies, and returns the status code and body text as an HttpReply. Both post
 * methods start from one shared request builder, which fetches the access token again on each
 * call, then pass the request to one execute step that applies the per-call timeout and awaits the
 * response.
 */
package com.rentaro.media.stt

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * [SttTransport] over OkHttp. Multipart assembly and the bearer/apikey headers are
 * this file's business.
 */
internal class OkHttpSttTransport(
    private val accessToken: suspend () -> String,
    private val config: SttConfig = SttConfig(),
    private val client: OkHttpClient = defaultClient(),
) : SttTransport {

    override suspend fun postForm(
        url: String,
        fields: List<Pair<String, String>>,
        file: FormFile?,
        timeoutMs: Long,
    ): HttpReply {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            file?.let {
                // The file part is added before the text fields, so it comes first in the
                // multipart body.
                addFormDataPart(it.field, it.fileName, it.bytes.toRequestBody(it.contentType.toMediaType()))
            }
            fields.forEach { (name, value) -> addFormDataPart(name, value) }
        }.build()
        return execute(request(url).post(body).build(), timeoutMs)
    }

    override suspend fun postJson(url: String, json: String, timeoutMs: Long): HttpReply =
        execute(request(url).post(json.toRequestBody(JSON)).build(), timeoutMs)

    /** Every call carries the bearer token; Supabase URLs also get the anon apikey. */
    private suspend fun request(url: String): Request.Builder =
        Request.Builder()
            .url(url)
            .header("Authorization", "Bearer ${accessToken()}")
            .apply {
                if (url.startsWith(config.supabaseUrl)) header("apikey", config.anonKey)
            }

    private suspend fun execute(request: Request, timeoutMs: Long): HttpReply {
        val call = client.newCall(request)
        // This timeout spans the whole call, on top of the client's connect, read and write
        // timeouts; with 30000 ms a call ends after 30 s even if each read stays under 120 s.
        call.timeout().timeout(timeoutMs, TimeUnit.MILLISECONDS)
        // use closes the response once its body has been read into a string.
        return call.await().use { HttpReply(it.code, it.body.string()) }
    }

    companion object {
        private val JSON = "application/json".toMediaType()

        /** Generous timeouts for long transcription requests. */
        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
    }
}
