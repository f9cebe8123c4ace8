// Stand-in for the speech services: speech-to-text, forced alignment and Scribe on the backend
// project's functions, the translate functions, and the caption-emphasis model. It recognises no
// language: it finds the speech regions in the uploaded WAV's energy and places words on them
// (their count and timing follow the audio, their spelling is made from each word's loudness);
// alignment lays the given text on those regions; translation hands the segments back as given.
package standin

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import mockwebserver3.MockResponse

class Speech(private val accounts: Accounts) {

    /** Mono samples in -1..1 and their rate, read from a PCM16 WAV. */
    class Pcm(val samples: FloatArray, val rate: Int) {
        val seconds: Double get() = samples.size.toDouble() / rate
    }

    fun handle(c: Call): MockResponse? = when {
        c.host == "project-ref.supabase.example" && c.method == "POST" -> when (c.path) {
            "/functions/v1/sarvam-stt" -> stt(c)
            "/functions/v1/align" -> align(c)
            "/functions/v1/scribe" -> scribe(c)
            else -> null
        }
        c.host == "functions.example" && c.path == "/functions/v1/sarvam-translate" -> translate(c)
        c.host == "translate-service.example" && c.path == "/api/translate" -> translate(c)
        c.host == "app.example" && c.path == "/api/emphasis" -> emphasis(c)
        else -> null
    }

    private fun stt(c: Call): MockResponse {
        val uid = accounts.userOf(c) ?: return Reply.json(401, """{"error":"auth_required"}""")
        val (fields, files) = c.form
        val pcm = files["file"]?.let(::readWav) ?: return Reply.json(400, """{"error":"No audio file."}""")
        val row = accounts.row(uid) ?: return Reply.json(401, """{"error":"auth_required"}""")
        val billed = fields["chunkSeconds"]?.toIntOrNull() ?: pcm.seconds.roundToInt()
        val left = Accounts.FREE_STT_SECONDS - row.sttSecondsUsed
        if (billed > left) {
            return Reply.json(402, buildJsonObject {
                put("error", "stt_quota"); put("code", "stt_quota"); put("remainingSeconds", maxOf(0, left))
            })
        }
        row.sttSecondsUsed += billed
        val words = wordsOn(pcm, regions(pcm))
        return Reply.json(200, buildJsonObject {
            put("transcript", words.joinToString(" ") { it.first })
            put("languageCode", fields["language_code"] ?: "hi-IN")
            putJsonObject("timestamps") {
                putJsonArray("words") { words.forEach { add(JsonPrimitive(it.first)) } }
                putJsonArray("start_time_seconds") { words.forEach { add(JsonPrimitive(it.second)) } }
                putJsonArray("end_time_seconds") { words.forEach { add(JsonPrimitive(it.third)) } }
            }
        })
    }

    /** The given text laid over the speech found in the window, by each token's length. */
    private fun align(c: Call): MockResponse {
        accounts.userOf(c) ?: return Reply.json(401, """{"error":"auth_required"}""")
        val (fields, files) = c.form
        val pcm = files["file"]?.let(::readWav) ?: return Reply.json(400, """{"error":"No audio file."}""")
        val tokens = fields["text"].orEmpty().trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (tokens.isEmpty()) return Reply.json(400, """{"error":"No text."}""")
        val spans = regions(pcm).ifEmpty { listOf(0.0 to pcm.seconds) }
        val total = spans.sumOf { it.second - it.first }
        val weights = tokens.map { maxOf(1, it.length).toDouble() }
        fun at(pos: Double): Double {
            var left = pos
            for ((s, e) in spans) { if (left <= e - s) return s + left; left -= e - s }
            return spans.last().second
        }
        var acc = 0.0
        return Reply.json(200, buildJsonObject {
            put("source", "standin")
            putJsonArray("words") {
                tokens.forEachIndexed { i, t ->
                    val s = at(total * acc / weights.sum()); acc += weights[i]
                    add(buildJsonObject { put("text", t); put("start", s); put("end", at(total * acc / weights.sum())) })
                }
            }
        })
    }

    private fun scribe(c: Call): MockResponse {
        accounts.userOf(c) ?: return Reply.json(401, """{"error":"auth_required"}""")
        val pcm = c.form.second["file"]?.let(::readWav) ?: return Reply.json(400, """{"error":"No audio file."}""")
        return Reply.json(200, buildJsonObject {
            putJsonArray("words") {
                wordsOn(pcm, regions(pcm)).forEach { (t, s, e) -> add(buildJsonObject { put("text", t); put("start", s); put("end", e) }) }
            }
        })
    }

    /** Segments come back as they were sent, under the key the caller asked for. */
    private fun translate(c: Call): MockResponse {
        val texts = (c.json["texts"] as? JsonArray)?.map { (it as? JsonPrimitive)?.contentOrNull.orEmpty() }
            ?: return Reply.json(400, """{"error":"No texts."}""")
        val key = when (c.json.str("want")) { "roman" -> "segmentsRoman"; "english" -> "segmentsEn"; else -> "segments" }
        return Reply.json(200, buildJsonObject { put(key, JsonArray(texts.map(::JsonPrimitive))) })
    }

    /** Hero: the longest word of each run of eight; pop: words that end in ! or ?. */
    private fun emphasis(c: Call): MockResponse {
        val words = (c.json["words"] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
        val hero = words.chunked(8).mapNotNull { run -> run.maxByOrNull { it.str("text").orEmpty().length }?.str("id") }
        val pop = words.filter { it.str("text").orEmpty().trimEnd().let { t -> t.endsWith("!") || t.endsWith("?") } }.mapNotNull { it.str("id") }
        return Reply.json(200, buildJsonObject {
            put("hero", buildJsonArray { hero.forEach { add(JsonPrimitive(it)) } })
            put("pop", buildJsonArray { pop.forEach { add(JsonPrimitive(it)) } })
        })
    }

    companion object {
        private const val FRAME_S = 0.02
        private val CONSONANTS = "kmnprstvl"
        private val VOWELS = "aeiou"

        /** PCM16 WAV (any channel count, averaged to mono); null when it isn't one. */
        fun readWav(b: ByteArray): Pcm? {
            if (b.size < 44 || String(b, 0, 4) != "RIFF" || String(b, 8, 4) != "WAVE") return null
            val buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
            var at = 12
            var rate = 0; var channels = 1; var bits = 16
            while (at + 8 <= b.size) {
                val tag = String(b, at, 4)
                val size = buf.getInt(at + 4)
                if (tag == "fmt ") { channels = buf.getShort(at + 10).toInt(); rate = buf.getInt(at + 12); bits = buf.getShort(at + 22).toInt() }
                if (tag == "data") {
                    if (rate <= 0 || bits != 16 || channels < 1) return null
                    val n = minOf(size, b.size - at - 8) / 2 / channels
                    val out = FloatArray(n) { i ->
                        var s = 0f
                        for (ch in 0 until channels) s += buf.getShort(at + 8 + (i * channels + ch) * 2) / 32768f
                        s / channels
                    }
                    return Pcm(out, rate)
                }
                at += 8 + size + (size and 1)
            }
            return null
        }

        private fun rms(p: Pcm, from: Int, to: Int): Double {
            var sum = 0.0
            for (i in from until to) sum += p.samples[i] * p.samples[i]
            return if (to > from) sqrt(sum / (to - from)) else 0.0
        }

        /** Speech regions (seconds): loud 20 ms frames, gaps under 0.25 s closed, runs under 0.15 s dropped. */
        fun regions(p: Pcm): List<Pair<Double, Double>> {
            val frame = maxOf(1, (p.rate * FRAME_S).toInt())
            val energy = (0 until p.samples.size / frame).map { rms(p, it * frame, (it + 1) * frame) }
            val peak = energy.maxOrNull() ?: return emptyList()
            if (peak < 0.01) return emptyList()
            val threshold = maxOf(0.01, peak * 0.15)
            val out = mutableListOf<Pair<Double, Double>>()
            var start = -1
            energy.forEachIndexed { i, e ->
                if (e >= threshold && start < 0) start = i
                if ((e < threshold || i == energy.lastIndex) && start >= 0) {
                    val s = start * FRAME_S
                    val end = (if (e >= threshold) i + 1 else i) * FRAME_S
                    if (out.isNotEmpty() && s - out.last().second < 0.25) out[out.lastIndex] = out.last().first to end else out += s to end
                    start = -1
                }
            }
            return out.filter { it.second - it.first >= 0.15 }
        }

        /** Words of about 0.4 s over each region; each word spelled from its own loudness. */
        fun wordsOn(p: Pcm, regions: List<Pair<Double, Double>>): List<Triple<String, Double, Double>> =
            regions.flatMap { (s, e) ->
                val n = maxOf(1, ((e - s) / 0.4).roundToInt())
                val step = (e - s) / n
                (0 until n).map { k ->
                    val ws = s + k * step
                    val level = (rms(p, (ws * p.rate).toInt(), ((ws + step) * p.rate).toInt().coerceAtMost(p.samples.size)) * 1000).toInt()
                    val text = "" + CONSONANTS[level % CONSONANTS.length] + VOWELS[(level / 7) % VOWELS.length] +
                        CONSONANTS[(level / 3) % CONSONANTS.length] + VOWELS[(level / 11) % VOWELS.length]
                    Triple(text, ws, ws + step * 0.9)
                }
            }
    }
}
