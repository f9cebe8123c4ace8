package com.rentaro.media.stt

/** Raw HTTP uplink of the speech pipeline: a multipart form post and a JSON post. */
interface SttTransport {
    suspend fun postForm(url: String, fields: List<Pair<String, String>>, file: FormFile?, timeoutMs: Long): HttpReply

    suspend fun postJson(url: String, json: String, timeoutMs: Long): HttpReply
}
