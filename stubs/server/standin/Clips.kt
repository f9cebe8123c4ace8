// Stand-in for the clips service (app.example/api/clips), in the forms the app's ClipsStore reads.
// Not the real clipper: no speech is read and no video is cut or captioned. A job is made from the
// uploaded video (its length as the request gives it) or from a pasted link (its length read from
// the linked file's MP4 header), checked by the app's own ClipOptions.parse, and moves one stage on
// each list answer until it is done. Its clips are spread evenly over the part asked for, each as
// long as the longest clip length asked for, titled from the topic words when sent; a clip's file
// is the uploaded video itself. Each job is charged Tiers.clipChargeSeconds of the part, against
// the free hour every account has (Tiers.CLIP_FREE_SECONDS; no pack is ever paid for here), and a
// job past what is left is refused with 402.
package standin

import com.rentaro.core.clips.ClipChoices
import com.rentaro.core.clips.ClipLinks
import com.rentaro.core.clips.ClipOptions
import com.rentaro.core.clips.ClipTime
import com.rentaro.core.clips.HookStyles
import com.rentaro.core.clips.OptionsResult
import com.rentaro.core.plan.Tiers
import java.net.URL
import java.nio.ByteBuffer
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import mockwebserver3.MockResponse

class Clips(private val accounts: Accounts, private val objects: Map<String, ByteArray>) {
    private class Job(val uid: String, var fields: JsonObject, val options: ClipOptions, var video: ByteArray?, val link: String?) {
        var step = 0
        var clips: List<JsonObject> = emptyList()
        val renders = HashMap<String, Int>()
        val id get() = (fields["id"] as JsonPrimitive).content
        val status get() = (fields["status"] as JsonPrimitive).content
        fun json() = JsonObject(fields + ("clips" to JsonArray(clips)))
    }

    /** Jobs, newest first, and the seconds charged per user. */
    private val jobs = ArrayList<Job>()
    private val used = ConcurrentHashMap<String, Int>()

    /** The stages a job shows, one per list answer, before it is done. */
    private val stages = listOf("queued" to 0.0, "download" to 0.5, "curate" to 0.5, "render" to 0.5)

    fun handle(c: Call): MockResponse = synchronized(jobs) {
        val parts = c.path.removePrefix("/api/clips").trim('/').split('/').filter { it.isNotEmpty() }
        // The clip files answer whoever holds the job's id, as a signed link would.
        if (parts.getOrNull(1) == "file" && c.method == "GET") return file(parts[0], c.query("clip"))
        val uid = accounts.userOf(c) ?: return Reply.json(401, """{"error":"Sign in first."}""")
        if (parts.isEmpty()) return if (c.method == "POST") create(uid, c) else list(uid)
        val job = jobs.firstOrNull { it.id == parts[0] && it.uid == uid } ?: return Reply.json(404, """{"error":"Not found"}""")
        return when (parts.getOrNull(1)) {
            "cancel" -> cancel(job)
            "render" -> render(job, c.json.str("clip"))
            "hook" -> hook(job, c.json.str("clip"), c.json.str("text"), c.json.str("style"))
            "layout" -> Reply.json(202, """{"ok":true}""")
            else -> Reply.json(404, """{"error":"Not found"}""")
        }
    }

    private fun left(uid: String) = Tiers.CLIP_FREE_SECONDS - (used[uid] ?: 0)

    private fun balance(uid: String) = buildJsonObject { put("seconds", left(uid)) }

    private fun list(uid: String): MockResponse {
        jobs.filter { it.uid == uid }.forEach { advance(it) }
        return Reply.json(200, buildJsonObject {
            put("jobs", JsonArray(jobs.filter { it.uid == uid }.map { it.json() }))
            put("balance", balance(uid))
            put("features", buildJsonObject { put("link", true) })
        })
    }

    private fun create(uid: String, c: Call): MockResponse {
        val link = c.json.str("link")
        val raw = c.json["options"] as? JsonObject
        val fields: JsonObject
        val options: ClipOptions
        var url: String? = null
        if (link != null) {
            val ok = when (val r = ClipLinks.usable(link)) {
                is ClipLinks.Result.Bad -> return Reply.json(400, buildJsonObject { put("error", r.error); put("field", "link") })
                is ClipLinks.Result.Ok -> r
            }
            options = ClipOptions.fromJson(raw)
            fields = JsonObject(job(ok.label, 0.0, 0, options) + ("byLink" to JsonPrimitive(true)))
            url = ok.url
        } else {
            val key = c.json.str("videoKey")
            if (key == null || objects[key] == null) return Reply.json(400, """{"error":"The video did not arrive. Please upload it again.","field":"videoKey"}""")
            val seconds = (c.json["durationMs"].num() ?: 0.0) / 1000.0
            val r = ClipOptions.parse(raw, seconds)
            if (r is OptionsResult.Bad) return Reply.json(400, buildJsonObject { put("error", r.error); put("field", r.field) })
            options = (r as OptionsResult.Ok).options
            charge(uid, r.partSeconds)?.let { return it }
            fields = job(c.json.str("name") ?: "Your video", seconds, Tiers.clipChargeSeconds(r.partSeconds.toDouble()), options)
        }
        val j = Job(uid, fields, options, c.json.str("videoKey")?.let { objects[it] }, url)
        jobs.add(0, j)
        return Reply.json(201, buildJsonObject { put("job", j.json()); put("balance", balance(uid)) })
    }

    /** Charges the part's clip minutes; a refusal when they are more than what is left. */
    private fun charge(uid: String, partSeconds: Int): MockResponse? {
        val needed = Tiers.clipChargeSeconds(partSeconds.toDouble())
        val left = left(uid)
        if (needed > left) return Reply.json(402, buildJsonObject {
            put("error", ClipTime.minutesMessage(needed, left))
            put("code", "clip_minutes")
            put("needed", needed)
            put("remaining", left)
            put("pack", Tiers.clipPackFor(needed - left).type)
        })
        used.merge(uid, needed, Int::plus)
        return null
    }

    private fun job(name: String, seconds: Double, charged: Int, options: ClipOptions) = buildJsonObject {
        put("id", UUID.randomUUID().toString())
        put("status", "queued")
        put("name", name)
        put("sourceSeconds", seconds)
        put("chargedSeconds", charged)
        put("options", options.toJson())
        put("progress", buildJsonObject { put("stage", "queued"); put("pct", 0.0) })
        put("error", JsonNull)
        put("createdAt", OffsetDateTime.now().toString())
        put("finishedAt", JsonNull)
    }

    /** One stage on; at the end, the clips. A link job reads its video's length at its download stage. */
    private fun advance(j: Job) {
        j.renders.keys.toList().forEach { k -> if (j.renders.merge(k, -1, Int::plus)!! <= 0) finishRender(j, k) }
        if (j.status != "queued" && j.status != "running") return
        j.step++
        if (j.link != null && stages.getOrNull(j.step)?.first == "download") {
            j.video = runCatching {
                URL(j.link).openConnection().apply { connectTimeout = 5_000; readTimeout = 5_000 }.getInputStream().use { it.readBytes() }
            }.getOrNull()
            val seconds = j.video?.let { mp4Seconds(it) }
            val part = seconds?.let { ClipOptions.parse(j.options.toJson(), it) }
            if (part !is OptionsResult.Ok) return end(j, "error", ((part as? OptionsResult.Bad)?.error ?: "The video at this link could not be read.") + " Nothing was charged.")
            val needed = Tiers.clipChargeSeconds(part.partSeconds.toDouble())
            if (charge(j.uid, part.partSeconds) != null) return end(j, "error", ClipTime.minutesMessage(needed, left(j.uid)))
            j.fields = JsonObject(j.fields + mapOf("sourceSeconds" to JsonPrimitive(seconds), "chargedSeconds" to JsonPrimitive(needed)))
        }
        val stage = stages.getOrNull(j.step)
        if (stage != null) {
            j.fields = JsonObject(j.fields + mapOf(
                "status" to JsonPrimitive("running"),
                "progress" to buildJsonObject { put("stage", stage.first); put("pct", stage.second) },
            ))
            return
        }
        j.clips = cut(j)
        end(j, "done", null)
    }

    private fun end(j: Job, status: String, error: String?) {
        j.fields = JsonObject(j.fields + mapOf(
            "status" to JsonPrimitive(status),
            "error" to (error?.let(::JsonPrimitive) ?: JsonNull),
            "progress" to buildJsonObject { put("stage", "done"); put("pct", 1.0) },
            "finishedAt" to JsonPrimitive(OffsetDateTime.now().toString()),
        ))
    }

    /** The clips spread evenly over the part, each as long as the longest length asked for. */
    private fun cut(j: Job): List<JsonObject> {
        val source = (j.fields["sourceSeconds"] as JsonPrimitive).content.toDouble()
        val from = (j.options.startMs ?: 0L) / 1000.0
        val to = j.options.endMs?.let { it / 1000.0 } ?: source
        val asked = ClipChoices.LENGTHS.filter { j.options.lengths.isEmpty() || it.id in j.options.lengths }
        val length = minOf((asked.maxOfOrNull { it.maxSec } ?: 60).toDouble(), to - from)
        val count = minOf(j.options.count, maxOf(1, ((to - from) / length).toInt()))
        val step = (to - from) / count
        val topic = j.options.topic.trim()
        return (0 until count).map { i ->
            val start = from + i * step
            val id = "c${i + 1}"
            buildJsonObject {
                put("id", id)
                put("rank", i + 1)
                put("title", if (topic.isNotEmpty()) "${topic.replaceFirstChar { it.uppercase() }} ${i + 1}" else "Clip ${i + 1}, ${ClipTime.clock(start)} to ${ClipTime.clock(start + length)}")
                put("start", start)
                put("end", start + length)
                put("duration", length)
                put("urls", urls(j, id, captioned = true))
                put("edit", JsonObject(emptyMap()))
            }
        }
    }

    private fun urls(j: Job, clip: String, captioned: Boolean) = buildJsonObject {
        val at = "https://app.example/api/clips/${j.id}/file?clip=$clip&kind="
        put("base", at + "base")
        if (captioned) { put("video", at + "video"); put("download", at + "download") }
    }

    private fun clipAt(j: Job, clip: String?) = j.clips.indexOfFirst { (it["id"] as JsonPrimitive).content == clip }

    private fun render(j: Job, clip: String?): MockResponse {
        val i = clipAt(j, clip).takeIf { it >= 0 } ?: return Reply.json(404, """{"error":"Not found"}""")
        if ((j.clips[i]["urls"] as JsonObject).containsKey("video")) return Reply.json(200, """{"ok":true,"ready":true}""")
        j.renders[clip!!] = 1
        set(j, i, mapOf("rendering" to JsonPrimitive(true)))
        return Reply.json(202, """{"ok":true,"queued":true}""")
    }

    private fun finishRender(j: Job, clip: String) {
        j.renders.remove(clip)
        val i = clipAt(j, clip).takeIf { it >= 0 } ?: return
        set(j, i, mapOf("rendering" to JsonPrimitive(false), "urls" to urls(j, clip, captioned = true)))
    }

    /** A new hook line leads the clip's title options; its captioned cut is made again on a render. */
    private fun hook(j: Job, clip: String?, text: String?, style: String?): MockResponse {
        val i = clipAt(j, clip).takeIf { it >= 0 } ?: return Reply.json(404, """{"error":"Not found"}""")
        val clean = HookStyles.line(text)
        if (clean.isEmpty()) return Reply.json(400, """{"error":"Write a title of a few words."}""")
        if (!HookStyles.isStyle(style)) return Reply.json(400, """{"error":"Pick one of the title styles."}""")
        if (clip in j.renders) return Reply.json(409, """{"error":"This clip is being made right now. Change its title when it is ready."}""")
        val before = (j.clips[i]["hookOptions"] as? JsonArray).orEmpty().map { (it as JsonPrimitive).content }
        set(j, i, mapOf(
            "hook" to JsonPrimitive(clean),
            "hookStyle" to JsonPrimitive(style),
            "hookOptions" to buildJsonArray { (listOf(clean) + before).distinct().take(6).forEach { add(JsonPrimitive(it)) } },
            "urls" to urls(j, clip!!, captioned = false),
        ))
        return Reply.json(200, buildJsonObject { put("ok", true); put("hook", clean); put("hookStyle", style) })
    }

    private fun set(j: Job, i: Int, with: Map<String, JsonElement>) {
        j.clips = j.clips.mapIndexed { n, c -> if (n == i) JsonObject(c + with) else c }
    }

    private fun cancel(j: Job): MockResponse {
        if (j.status == "queued" || j.status == "running") {
            used.merge(j.uid, -(j.fields["chargedSeconds"].num() ?: 0.0).toInt(), Int::plus)
            end(j, "cancelled", "Stopped. Your clip minutes are back.")
        }
        return Reply.json(200, buildJsonObject { put("job", j.json()) })
    }

    /** A clip's file: the uploaded video it was made from. */
    private fun file(jobId: String, clip: String?): MockResponse {
        val j = jobs.firstOrNull { it.id == jobId }
        val bytes = j?.takeIf { clipAt(it, clip) >= 0 }?.video
            ?: return Reply.json(404, """{"error":"Not found"}""")
        return Reply.bytes(200, "video/mp4", bytes)
    }
}

/** The length in seconds an MP4/MOV file's movie header (mvhd) gives. */
fun mp4Seconds(b: ByteArray): Double? {
    val at = String(b, Charsets.ISO_8859_1).indexOf("mvhd").takeIf { it >= 0 } ?: return null
    val buf = ByteBuffer.wrap(b, at + 4, b.size - at - 4)
    val v1 = buf.get().toInt() == 1
    buf.position(buf.position() + 3 + if (v1) 16 else 8)
    val scale = buf.int.toDouble()
    val length = if (v1) buf.long.toDouble() else (buf.int.toLong() and 0xFFFFFFFFL).toDouble()
    return (length / scale).takeIf { scale > 0 }
}
