// Stand-in for the app's working services: uploads (multipart, parts kept in memory), the
// feedback and onboarding endpoints, the update check, the clips service (Clips.kt) and the hosted
// AI services (cut-out matte, AI edits, graphics). A graphic's fill is computed from the words said under it
// (each text field takes the next words that fit). The generative services are not rebuilt: matte, AI edits
// and graphics design answer plainly from AiStandIns.kt.
package standin

import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import mockwebserver3.MockResponse

class Tools(private val accounts: Accounts) {
    /** Multipart uploads: upload id → (object key, parts by number). */
    private class Upload(val key: String, val parts: ConcurrentHashMap<Int, ByteArray> = ConcurrentHashMap())

    private val uploads = ConcurrentHashMap<String, Upload>()
    private val objects = ConcurrentHashMap<String, ByteArray>()
    private val feedback = ConcurrentHashMap<String, MutableList<String>>()
    private val clips = Clips(accounts, objects)
    private val ai = AiStandIns(accounts) { objects[it] }

    fun handle(c: Call): MockResponse? = when (c.host) {
        "uploads.example" -> upload(c)
        "matte.example" -> if (c.path == "/api/upload-multipart" || c.path.startsWith("/part/")) upload(c) else ai.matte(c)
        "carpool.example" -> leaving(c)
        "onboard-api.example" -> onboarding(c)
        "app.example" -> when {
            c.path == "/api/app/android-latest" -> Reply.json(404, """{"error":"No Android build is published here."}""")
            c.path.startsWith("/api/clips") -> clips.handle(c)
            c.path.startsWith("/api/aiedits/") || c.path in setOf("/api/beats", "/api/kesar", "/api/footage") -> ai.aiEdits(c)
            else -> null
        }
        "graphics.example" -> if (c.path == "/api/graphics/fill") fill(c) else ai.graphics(c)
        "service.example" -> ai.service(c)
        "studio.example" -> ai.pack(c)
        else -> null
    }

    /** Each text field takes the next spoken words that fit its length. */
    private fun fill(c: Call): MockResponse {
        val words = c.json.str("spoken").orEmpty().trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val fields = (c.json["fields"] as? kotlinx.serialization.json.JsonArray).orEmpty()
            .mapNotNull { it as? kotlinx.serialization.json.JsonObject }.filter { it.str("type") == "text" }
        var next = 0
        return Reply.json(200, buildJsonObject {
            put("values", buildJsonObject {
                for (f in fields) {
                    val max = f["maxLength"].num()?.toInt() ?: 60
                    val taken = StringBuilder()
                    while (next < words.size && taken.length + words[next].length + 1 <= max + 1) {
                        if (taken.isNotEmpty()) taken.append(' ')
                        taken.append(words[next++])
                    }
                    if (taken.isNotEmpty()) put(f.str("key") ?: continue, taken.toString())
                }
            })
        })
    }

    private fun upload(c: Call): MockResponse {
        if (c.method == "PUT" && c.path.startsWith("/part/")) {
            val (id, n) = c.path.removePrefix("/part/").split('/').let { it[0] to it.getOrNull(1)?.toIntOrNull() }
            val up = uploads[id] ?: return Reply.json(404, """{"error":"No such upload."}""")
            up.parts[n ?: return Reply.json(400, "{}")] = c.bytes
            // Object stores answer a part with its ETag.
            return Reply.json(200, "{}").newBuilder().addHeader("ETag", "\"${c.bytes.size}-$n\"").build()
        }
        accounts.userOf(c) ?: return Reply.json(401, """{"error":"Sign in to upload."}""")
        val key = c.json.str("key")
        val id = c.json.str("uploadId")
        return when (c.json.str("action")) {
            "create" -> {
                val newKey = "uploads/" + UUID.randomUUID() + "." + (c.json.str("ext") ?: "bin")
                val newId = UUID.randomUUID().toString()
                uploads[newId] = Upload(newKey)
                Reply.json(200, buildJsonObject { put("key", newKey); put("uploadId", newId) })
            }
            "sign" -> {
                val up = id?.let { uploads[it] } ?: return Reply.json(404, """{"error":"No such upload."}""")
                val count = c.json["parts"].num()?.toInt() ?: 0
                Reply.json(200, buildJsonObject {
                    // The matte host signs paths on itself; the uploads host signs whole URLs.
                    val base = if (c.host == "matte.example") "" else "https://${c.host}"
                    put("urls", buildJsonArray { for (n in 1..count) add(JsonPrimitive("$base/part/$id/$n")) })
                    put("key", up.key)
                })
            }
            "list" -> {
                val up = id?.let { uploads[it] } ?: return Reply.json(404, """{"error":"No such upload."}""")
                Reply.json(200, buildJsonObject {
                    put("parts", buildJsonArray {
                        up.parts.toSortedMap().forEach { (n, b) -> add(buildJsonObject { put("n", n); put("size", b.size) }) }
                    })
                })
            }
            "complete" -> {
                val up = id?.let { uploads.remove(it) } ?: return Reply.json(404, """{"error":"No such upload."}""")
                objects[up.key] = up.parts.toSortedMap().values.fold(ByteArray(0)) { acc, b -> acc + b }
                Reply.json(200, buildJsonObject { put("key", up.key) })
            }
            "head" -> Reply.json(200, buildJsonObject {
                val o = key?.let { objects[it] }
                put("exists", o != null); o?.let { put("size", it.size) }
            })
            else -> Reply.json(400, """{"error":"Unknown action."}""")
        }
    }

    /** The leaving question: asked only after a paid order ended, which never happens here. */
    private fun leaving(c: Call): MockResponse? {
        if (c.path != "/api/feedback/leaving") return null
        val uid = accounts.userOf(c) ?: return Reply.json(401, "{}")
        if (c.method == "POST") feedback.getOrPut(uid) { mutableListOf() } += c.text
        return Reply.json(200, """{"ask":null}""")
    }

    private fun onboarding(c: Call): MockResponse? {
        if (c.path != "/api/onboarding" || c.method != "POST") return null
        val uid = accounts.userOf(c) ?: return Reply.json(401, "{}")
        val row = accounts.row(uid) ?: return Reply.json(404, "{}")
        row.onboardedAt = row.onboardedAt ?: Instant.now().toString()
        return Reply.json(200, buildJsonObject { put("onboardedAt", row.onboardedAt) })
    }
}

