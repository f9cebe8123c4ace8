// Stand-in for the hosted AI services and the graphics site (not the real generative servers):
// plain answers computed from each request.
// - Graphics site (studio.example/graphics/...): the template modules in stubs/server/graphics,
//   served as pack files (what follows a module's name in the path, e.g. the library version, is ignored).
// - Graphics design (service.example /api/graphics/design): for each moment, the templates whose
//   text fields fit its words, filled with them; the plan picks the first. Stories stay off (501).
// - graphics.example: the reading (/api/aiedits/analyze), the talk's moments (one a sentence) and
//   a graphic's edit (the request's words into its first text field, a colour word into its colours).
// - AI edits (app.example): the director is on for a signed-in user; readings weight each
//   sentence's longest word; stock finds nothing; beats fall on the starts of the loud stretches the
//   words were laid on (words under 0.25 s apart make one stretch, as Speech.kt merges them);
//   Kesar pages emphasise their longest word; a footage reading cuts the clip at the given cuts.
// - Matte (matte.example): a job over an uploaded proxy is done at once; its mask pack holds a
//   centred ellipse, one frame per 1/15 s of the clip, at the proxy's size (read from its mp4 track
//   header), in the form MaskPack reads.
package standin

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import mockwebserver3.MockResponse

class AiStandIns(private val accounts: Accounts, private val objects: (String) -> ByteArray?) {
    private class Word(val id: String, val text: String, val start: Double, val end: Double)
    private class Job(val pack: ByteArray)

    private val jobs = ConcurrentHashMap<String, Job>()

    // ---- graphics site and services

    /** A template module of stubs/server/graphics, asked for by its file name (the library version
     *  rides along as a query). */
    fun pack(c: Call): MockResponse? {
        if (c.method != "GET" || !c.path.startsWith("/graphics/")) return null
        val rest = c.path.removePrefix("/graphics/")
        val f = File(StandInServer.DIR, "graphics").listFiles { f -> f.name.endsWith(".js") }.orEmpty()
            .firstOrNull { it.name == rest } ?: return null
        return Reply.bytes(200, "text/javascript", f.readBytes())
    }

    fun graphics(c: Call): MockResponse = when (c.path) {
        "/api/aiedits/analyze" -> reading(c)
        "/api/graphics/moments" -> moments(c)
        "/api/graphics/edit" -> edit(c)
        else -> Reply.json(501, """{"error":"Not available on this server."}""")
    }

    fun service(c: Call): MockResponse =
        if (c.path == "/api/graphics/design") design(c) else Reply.json(501, """{"error":"Not available on this server."}""")

    /** Text fields (key, maxLength) of each served template. */
    private fun templates(): Map<String, List<Pair<String, Int>>> =
        File(StandInServer.DIR, "graphics").listFiles { f -> f.name.endsWith(".js") }.orEmpty().sortedBy { it.name }
            .associate { f ->
                f.name.removeSuffix(".js") to Regex("""type:\s*"text",\s*key:\s*"(\w+)"[^}]*?maxLength:\s*(\d+)""")
                    .findAll(f.readText()).map { it.groupValues[1] to it.groupValues[2].toInt() }.toList()
            }

    private fun design(c: Call): MockResponse {
        val words = words(c.json["words"])
        val moments = (c.json["moments"] as? JsonArray).orEmpty().map { it as? JsonObject }
        val tpls = templates()
        return Reply.json(200, buildJsonObject {
            putJsonArray("designs") {
                for (m in moments) add(buildJsonArray {
                    val said = m?.let { momentWords(it, words) }.orEmpty().ifEmpty { m?.str("label").orEmpty() }
                    // Short moments fit a label first, long ones a title first.
                    val order = tpls.entries.sortedBy { (_, fields) -> fields.sumOf { it.second }.let { if (said.length <= 12) it else -it } }
                    for ((id, fields) in order) {
                        if (fields.isEmpty()) continue
                        add(buildJsonObject {
                            put("id", id); put("how", "card")
                            put("values", fillFields(fields, said))
                        })
                    }
                })
            }
            putJsonObject("plan") {
                putJsonArray("choices") { moments.forEach { add(JsonPrimitive(0)) } }
                putJsonArray("accents") {}
            }
        })
    }

    private fun momentWords(m: JsonObject, words: List<Word>): String {
        val from = words.indexOfFirst { it.id == (m.str("fromId") ?: m.str("atId")) }
        val to = words.indexOfFirst { it.id == m.str("toId") }.takeIf { it >= from } ?: from
        return if (from < 0) "" else words.subList(from, to + 1).joinToString(" ") { it.text }
    }

    /** Each text field takes the next words that fit. */
    private fun fillFields(fields: List<Pair<String, Int>>, said: String): JsonObject = buildJsonObject {
        val ws = said.split(Regex("\\s+")).filter { it.isNotEmpty() }
        var next = 0
        for ((key, max) in fields) {
            val taken = StringBuilder()
            while (next < ws.size && taken.length + ws[next].length + 1 <= max + 1) {
                if (taken.isNotEmpty()) taken.append(' ')
                taken.append(ws[next++])
            }
            if (taken.isNotEmpty()) put(key, taken.toString())
        }
    }

    private fun moments(c: Call): MockResponse {
        val words = words(c.json["words"])
        return Reply.json(200, buildJsonObject {
            putJsonArray("moments") {
                for (s in sentences(words)) add(buildJsonObject {
                    put("fromId", s.first().id); put("toId", s.last().id)
                    put("label", s.maxBy { it.text.length }.text); put("kind", if (s.size <= 2) "emphasis" else "title")
                })
            }
            putJsonObject("talk") { put("niche", "education") }
        })
    }

    /** A colour word in the request recolours the graphic; its other words fill the first text field. */
    private fun edit(c: Call): MockResponse {
        val request = c.json.str("request").orEmpty()
        val fields = (c.json["fields"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.str("key") }
        val colours = mapOf("red" to "#DC2626", "blue" to "#1D4ED8", "green" to "#16A34A", "yellow" to "#EAB308", "black" to "#111111", "white" to "#FFFFFF")
        val colour = request.lowercase().split(Regex("\\W+")).firstNotNullOfOrNull { colours[it] }
        return Reply.json(200, buildJsonObject {
            putJsonObject("edit") {
                putJsonObject("values") {
                    if (colour != null) put("box", colour)
                    else fields.firstOrNull()?.let { put(it, request.removePrefix("say ").trim()) }
                }
                put("note", if (colour != null) "Recoloured." else "Text changed.")
            }
        })
    }

    // ---- AI edits

    fun aiEdits(c: Call): MockResponse {
        accounts.userOf(c) ?: return Reply.json(401, """{"error":"Sign in first."}""")
        return when (c.path) {
            "/api/aiedits/direct" -> if (c.method == "GET") Reply.json(200, """{"on":true}""") else direct(c)
            "/api/aiedits/analyze" -> reading(c)
            "/api/aiedits/stock" -> Reply.json(200, buildJsonObject {
                putJsonObject("results") { (c.json["queries"] as? JsonArray).orEmpty().forEach { q -> put((q as JsonPrimitive).content, JsonArray(emptyList())) } }
            })
            "/api/beats" -> beats(c)
            "/api/kesar" -> kesar(c)
            "/api/footage" -> footage(c)
            else -> Reply.json(404, """{"error":"No such AI service."}""")
        }
    }

    private fun analysis(words: List<Word>): JsonObject = buildJsonObject {
        putJsonArray("sectionNotes") {}
        putJsonObject("emphasis") { sentences(words).forEach { s -> put(s.maxBy { it.text.length }.id, 2) } }
        putJsonArray("searches") {}
    }

    private fun reading(c: Call): MockResponse = Reply.json(200, buildJsonObject { put("analysis", analysis(words(c.json["words"]))) })

    /** The reading, and a direction that opens each sentence on its first word. */
    private fun direct(c: Call): MockResponse {
        val words = words(c.json["words"])
        val moments = buildJsonArray {
            sentences(words).forEach { s -> add(buildJsonObject { put("wordId", s.first().id); put("kind", "zoom") }) }
        }
        val revise = c.json["revise"] as? JsonObject
        val direction = buildJsonObject {
            put("shape", c.json.str("shape") ?: "tall")
            revise?.str("ask")?.let { put("ask", it) }
            put("moments", moments.size)
        }
        return Reply.json(200, buildJsonObject {
            if (revise == null) put("analysis", analysis(words))
            put("direction", direction)
            if (revise == null) putJsonObject("directed") { put("direction", direction); put("moments", moments) }
        })
    }

    private fun beats(c: Call): MockResponse {
        val words = words(c.json["words"])
        val starts = words.filterIndexed { i, w -> i == 0 || w.start - words[i - 1].end >= 0.25 }
        return Reply.json(200, buildJsonObject {
            putJsonObject("plan") {
                put("look", c.json.str("look"))
                putJsonArray("beats") { starts.forEach { w -> add(buildJsonObject { put("at", w.start); put("wordId", w.id) }) } }
            }
        })
    }

    private fun kesar(c: Call): MockResponse {
        val pages = (c.json["captions"] as? JsonArray).orEmpty().map { p ->
            (p as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }.map { (it.str("id") ?: "") to (it.str("text") ?: "") }
        }
        return Reply.json(200, buildJsonObject {
            putJsonObject("plan") {
                put("sig", sig(pages))
                putJsonArray("pages") {
                    pages.forEach { p -> add(buildJsonObject { p.maxByOrNull { it.second.length }?.let { put("emphasis", it.first) } }) }
                }
            }
        })
    }

    /** The content sig of caption pages, as the app's KesarPlans.sig. */
    private fun sig(pages: List<List<Pair<String, String>>>): String {
        var h = 0x811c9dc5.toInt()
        for (p in pages) {
            for ((w, t) in p) for (ch in "$w|$t") h = (h xor ch.code) * 0x01000193
            h = (h xor '|'.code) * 0x01000193
        }
        return pages.size.toString() + ":" + h.toUInt().toString(36)
    }

    /** Shots between the given cuts; the tone from how fast the words come. */
    private fun footage(c: Call): MockResponse {
        val duration = c.json["duration"].num() ?: 0.0
        val cuts = (c.json["cuts"] as? JsonArray).orEmpty().mapNotNull { it.num() }.filter { it > 0 && it < duration }.sorted()
        val edges = listOf(0.0) + cuts + duration
        val wordsPerSecond = c.json.str("text").orEmpty().split(Regex("\\s+")).count { it.isNotEmpty() } / duration.coerceAtLeast(1.0)
        return Reply.json(200, buildJsonObject {
            putJsonObject("reading") {
                put("key", c.json.str("key"))
                put("cuts", JsonArray(cuts.map { JsonPrimitive(it) }))
                putJsonArray("shots") {
                    edges.zipWithNext().forEach { (a, b) -> add(buildJsonObject { put("from", a); put("to", b); put("kind", "talk") }) }
                }
                put("tone", if (wordsPerSecond > 2.5) "lively" else "calm")
            }
        })
    }

    private fun words(e: JsonElement?): List<Word> = (e as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }.map {
        Word(it.str("id").orEmpty(), it.str("text").orEmpty(), it["start"].num() ?: 0.0, it["end"].num() ?: 0.0)
    }

    /** Words split after . ! ? or at a pause over 0.6 s. */
    private fun sentences(words: List<Word>): List<List<Word>> {
        val out = ArrayList<List<Word>>()
        var cur = ArrayList<Word>()
        words.forEachIndexed { i, w ->
            cur.add(w)
            val next = words.getOrNull(i + 1)
            if (next == null || w.text.last() in ".!?" || next.start - w.end > 0.6) { out.add(cur); cur = ArrayList() }
        }
        return out
    }

    // ---- matte

    fun matte(c: Call): MockResponse? {
        if (!c.path.startsWith("/api/matte/jobs")) return null
        accounts.userOf(c) ?: return Reply.json(401, """{"error":"Sign in first."}""")
        val rest = c.path.removePrefix("/api/matte/jobs").trim('/')
        return when {
            c.method == "POST" && rest.isEmpty() -> {
                val video = c.json.str("videoKey")?.let(objects) ?: return Reply.json(422, """{"error":"The video is not a readable upload.","fatal":true}""")
                val durationMs = c.json["durationMs"].num()?.toLong() ?: 0L
                val id = UUID.randomUUID().toString()
                jobs[id] = Job(maskPack(video, durationMs))
                Reply.json(200, buildJsonObject { put("id", id); put("etaS", 1) })
            }
            c.method == "DELETE" -> { jobs.remove(rest); Reply.json(200, "{}") }
            rest.endsWith("/masks.pack") -> jobs[rest.removeSuffix("/masks.pack")]?.let { Reply.bytes(200, "application/octet-stream", it.pack) }
                ?: Reply.json(404, """{"error":"No such job."}""")
            jobs.containsKey(rest) -> Reply.json(200, """{"status":"done","progress":1}""")
            else -> Reply.json(404, """{"error":"No such job."}""")
        }
    }

    /** 4-byte LE manifest length, the manifest, then one PNG a frame (all the same ellipse). */
    private fun maskPack(video: ByteArray, durationMs: Long): ByteArray {
        val (w, h) = trackSize(video) ?: (270 to 480)
        val fps = 15
        val n = maxOf(1, (durationMs * fps / 1000).toInt())
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        img.createGraphics().apply {
            color = Color.WHITE
            fillOval(w / 4, h / 8, w / 2, h * 3 / 4)
            dispose()
        }
        val png = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        val manifest = buildJsonObject {
            put("v", 2); put("kind", "masks"); put("fps", fps)
            put("width", w); put("height", h); put("srcWidth", w); put("srcHeight", h); put("durationMs", durationMs)
            putJsonArray("frames") { for (i in 0 until n) add(buildJsonObject { put("idx", i); put("len", png.size) }) }
        }.toString().toByteArray()
        val out = ByteArrayOutputStream()
        out.write(java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(manifest.size).array())
        out.write(manifest)
        repeat(n) { out.write(png) }
        return out.toByteArray()
    }

    /** The width and height (16.16 fixed point) at the end of the first video track header. */
    private fun trackSize(mp4: ByteArray): Pair<Int, Int>? {
        var at = 0
        while (true) {
            at = String(mp4, Charsets.ISO_8859_1).indexOf("tkhd", at).takeIf { it >= 4 } ?: return null
            val size = java.nio.ByteBuffer.wrap(mp4, at - 4, 4).int
            val end = at - 4 + size
            if (size < 84 || end > mp4.size) return null
            val b = java.nio.ByteBuffer.wrap(mp4)
            val w = b.getInt(end - 8) ushr 16
            val h = b.getInt(end - 4) ushr 16
            if (w > 0 && h > 0) return w to h
            at += 4
        }
    }
}
