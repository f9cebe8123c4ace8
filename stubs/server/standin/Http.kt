// Request/reply helpers of the stand-in server (StandInServer.kt): reading a request's JSON or
// multipart form, and building replies.
package standin

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okio.Buffer

/** One request as the handlers see it. */
class Call(val host: String, val request: RecordedRequest) {
    val method: String = request.method
    val path: String = request.url.encodedPath
    fun query(name: String): String? = request.url.queryParameter(name)
    fun header(name: String): String? = request.headers[name]
    val bytes: ByteArray get() = request.body?.toByteArray() ?: ByteArray(0)
    val text: String get() = bytes.toString(Charsets.UTF_8)

    /** The body as a JSON object; an empty object when it is not one. */
    val json: JsonObject by lazy {
        runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: JsonObject(emptyMap())
    }

    /** The bearer token, if any. */
    val token: String? get() = header("Authorization")?.removePrefix("Bearer ")?.trim()

    /** A multipart form's text fields and files (name → bytes). */
    val form: Pair<Map<String, String>, Map<String, ByteArray>> by lazy {
        val boundary = header("Content-Type")?.let { runCatching { it.toMediaType().parameter("boundary") }.getOrNull() }
        val fields = HashMap<String, String>()
        val files = HashMap<String, ByteArray>()
        if (boundary != null) {
            MultipartReader(Buffer().write(bytes), boundary).use { r ->
                while (true) {
                    val part = r.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"].orEmpty()
                    val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
                    val body = part.body.readByteArray()
                    if ("filename=" in disposition) files[name] = body else fields[name] = body.toString(Charsets.UTF_8)
                }
            }
        }
        fields to files
    }

}

fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
fun JsonElement?.num(): Double? = (this as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull()

object Reply {
    fun json(code: Int, body: String): MockResponse =
        MockResponse.Builder().code(code).addHeader("Content-Type", "application/json").body(body).build()

    fun json(code: Int, body: JsonElement): MockResponse = json(code, body.toString())

    fun bytes(code: Int, type: String, body: ByteArray): MockResponse =
        MockResponse.Builder().code(code).addHeader("Content-Type", type).body(Buffer().write(body)).build()

    fun redirect(to: String): MockResponse = MockResponse.Builder().code(302).addHeader("Location", to).build()
}
