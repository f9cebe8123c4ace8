package com.rentaro.media.stt

import com.rentaro.core.model.Script
import java.io.IOException
import java.security.SecureRandom
import java.util.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Pure seam between the device and the backend STT proxy: chunk planning,
 * per-chunk form fields and lenient parsing of the success, error and
 * alignment responses.
 */
object SttProtocol {

    const val SAMPLE_RATE = 16_000

    /** Base language → Sarvam language code. */
    private val SARVAM_BY_BASE = mapOf(
        "hi" to "hi-IN", "bn" to "bn-IN", "gu" to "gu-IN", "kn" to "kn-IN",
        "ml" to "ml-IN", "mr" to "mr-IN", "od" to "od-IN", "or" to "od-IN",
        "pa" to "pa-IN", "ta" to "ta-IN", "te" to "te-IN", "en" to "en-IN"   // en-IN only — no bare "en-US"
    )

    /**
     * The empty string is listed so blank input also means auto-detect.
     */
    private val AUTO_ALIASES = setOf("", "auto", "auto-detect", "autodetect", "detect", "unknown", "und")

    /** '' or an auto alias → '' (auto-detect, omit the field); known base language → Sarvam code;
     * anything else → ''. */
    fun normalizeLanguage(raw: String?): String {
        val code = raw?.trim()?.lowercase() ?: return ""
        if (code in AUTO_ALIASES) return ""
        // Only the base before '-' or '_' is looked up, so "hi_IN" and "HI-in" both give "hi-IN".
        return SARVAM_BY_BASE[code.split('-', '_').first()] ?: ""
    }

    fun scriptField(s: Script): String = when (s) {
        Script.NATIVE -> "native"; Script.ROMAN -> "roman"; Script.ENGLISH -> "english"
    }

    /** One upstream request's worth of audio (16 kHz mono PCM16-LE). */
    data class Chunk(val index: Int, val startSample: Long, val sampleCount: Int, val meterSeconds: Int) {
        /**
         * Integer division truncates. Example: startSample 448,000 gives 28,000 ms.
         */
        val startMs: Long get() = startSample * 1000L / SAMPLE_RATE
        /**
         * A 44-byte WAV header plus 2 bytes per PCM16 sample.
         */
        val wavBytes: Int get() = 44 + (sampleCount shl 1)
    }

    /**
     * Plan chunks of [chunkSec] seconds. meterSeconds is each chunk's billed length in
     * whole seconds (at least 1), so a short trailing window bills its real length.
     */
    fun planChunks(totalSamples: Long, durationMs: Long, chunkSec: Int = 28): List<Chunk> {
        val maxSamples = SAMPLE_RATE * chunkSec.toLong()
        // Ceiling division with a floor of one chunk, so empty audio still yields one request.
        // Example: 960,000 samples with chunkSec 28 (448,000 per chunk) gives 3 chunks.
        val n = maxOf(1L, (totalSamples + maxSamples - 1) / maxSamples).toInt()
        return (0 until n).map { i ->
            val startSample = i * maxSamples
            // Clamped at zero so the single chunk planned for empty audio has a count of 0 rather
            // than a negative one.
            val count = maxOf(minOf(startSample + maxSamples, totalSamples) - startSample, 0L).toInt()
            // Billing follows durationMs, not the sample count. Example: 60,000 ms at 28 s per
            // chunk bills chunk 2 as min(28,000, 4,000) = 4,000 ms, so 4 s. A negative remainder
            // falls to the 1 s floor below.
            val billedMs = minOf(chunkSec * 1000.0, (durationMs - i.toLong() * chunkSec * 1000L).toDouble())
            Chunk(i, startSample, count, maxOf(1L, Math.round(billedMs / 1000.0)).toInt())
        }
    }

    /** Fresh jobId: 24 lowercase hex chars. */
    @Throws(IOException::class)
    fun newJobId(random: Random = SecureRandom()): String {
        val b = ByteArray(12); random.nextBytes(b)
        // Each of the 12 bytes, negative ones included, formats as exactly two hex digits, giving
        // 24 characters.
        return b.joinToString("") { "%02x".format(it) }
    }

    /**
     * Per-chunk multipart form fields. `deviceFp` (when given) and `firstChunk` ride on
     * chunk 0 only; `language_code` is left out when empty (auto-detect).
     */
    fun chunkFields(
        chunk: Chunk, jobId: String, jobSeconds: Int,
        deviceFp: String?, languageCode: String, script: Script,
    ): List<Pair<String, String>> = buildList {
        add("stt_only" to "true")
        add("chunkSeconds" to chunk.meterSeconds.toString())
        add("jobId" to jobId)
        add("jobSeconds" to jobSeconds.toString())
        // The device fingerprint and the first-chunk marker are sent only with chunk 0.
        if (deviceFp != null && chunk.index == 0) add("deviceFp" to deviceFp)
        if (chunk.index == 0) add("firstChunk" to "1")
        if (languageCode.isNotEmpty()) add("language_code" to languageCode)
        add("script" to scriptField(script))
    }

    // --- responses -----------------------------------------------------------

    /** A word with its start/end in seconds. */
    data class TimedToken(val text: String, val start: Double, val end: Double)

    data class SttHit(val transcript: String, val languageCode: String, val timestamps: List<TimedToken>)

    /** `{transcript, languageCode, timestamps}` — `timestamps` has burst shape
     * `{words, start_time_seconds, end_time_seconds}` or array shape `[{word,start,end}]`. */
    fun parseSttSuccess(body: String): SttHit? {
        val o = parseObject(body) ?: return null
        return SttHit(
            transcript = o.str("transcript")?.trim().orEmpty(),
            languageCode = o.str("languageCode").orEmpty(),
            timestamps = parseTimestamps(o["timestamps"]),
        )
    }

    fun parseTimestamps(e: JsonElement?): List<TimedToken> {
        val raw = mutableListOf<TimedToken>()
        when (e) {
            is JsonObject -> {
                val words = e["words"] as? JsonArray ?: return emptyList()
                // Words and starts are both required. Missing ends leave every end at 0.0.
                val starts = (e["start_time_seconds"] ?: e["start_time"]) as? JsonArray ?: return emptyList()
                val ends = (e["end_time_seconds"] ?: e["end_time"]) as? JsonArray ?: JsonArray(emptyList())
                for (i in words.indices) {
                    // A non-string word is skipped by index, so later words still pair with their
                    // own start and end entries.
                    val w = (words[i] as? JsonPrimitive)?.contentOrNull ?: continue
                    raw += TimedToken(w, (starts.getOrNull(i) as? JsonPrimitive)?.doubleOrNull ?: 0.0,
                        (ends.getOrNull(i) as? JsonPrimitive)?.doubleOrNull ?: 0.0)
                }
            }
            is JsonArray -> for (el in e) {
                // A single non-object element discards the whole array, not just that element.
                val o = el as? JsonObject ?: return emptyList()
                val w = o.str("word") ?: o.str("text") ?: continue
                raw += TimedToken(w, o.num("start") ?: 0.0, o.num("end") ?: 0.0)
            }
            else -> return emptyList()
        }
        // Drop tokens that are only punctuation and split tokens holding several words,
        // spreading the token's span evenly over its words.
        val out = mutableListOf<TimedToken>()
        for (tk in raw) {
            val words = tk.text.trim().split(WS).filter { Text.stripPunct(it).isNotBlank() }
            if (words.isEmpty()) continue
            // A single word keeps its trimmed original text, punctuation included.
            if (words.size == 1) { out += TimedToken(tk.text.trim(), tk.start, tk.end); continue }
            // Example: "hello world" spanning 1.0–2.0 s gives hello 1.0–1.5 and world 1.5–2.0.
            // Punctuation-only pieces are dropped before the split, so they take no share of the
            // span.
            val each = (tk.end - tk.start) / words.size
            words.forEachIndexed { j, w -> out += TimedToken(w, tk.start + j * each, tk.start + (j + 1) * each) }
        }
        return out
    }

    private val WS = Text.WS
    private val STT_CODE_RE = Regex("\"code\"\\s*:\\s*\"(stt_[a-z_]+)\"")

    /** HTTP error body: `{error|message, code, remainingSeconds}`. */
    data class ErrorBody(val error: String?, val code: String?, val remainingSeconds: Int?)

    /** Reads `error` (or `message`), a string `code` — falling back to a bare
     * `"code":"stt_*"` match anywhere in the body — and `remainingSeconds`. */
    fun parseError(body: String): ErrorBody {
        val o = parseObject(body)
        val error = o?.let { it.str("error") ?: it.str("message") }
        // Only a string code is read. Otherwise the regex scans the raw body, which also covers
        // bodies that are not valid JSON.
        val code = ((o?.get("code") as? JsonPrimitive)?.takeIf { it.isString }?.content)
            ?: STT_CODE_RE.find(body)?.groupValues?.get(1)
        // A fractional remainingSeconds is truncated toward zero.
        return ErrorBody(error, code, o?.let { it.num("remainingSeconds") }?.toInt())
    }

    // --- alignment endpoint --------------------------------------------------

    /** Parsed alignment response; `words` may be empty and `loss`/`source`/`upstream` absent. */
    data class AlignResponse(
        val words: List<AlignedIn>,
        val loss: Double?,
        val source: String?,
        val upstream: Upstream?,
    )

    /** Upstream forced-alignment status block (`{provider,status,code}`). */
    data class Upstream(val provider: String, val status: Int, val code: String)

    /** An aligned word with start/end in seconds and an optional finite alignment [loss]. */
    data class AlignedIn(val text: String, val start: Double, val end: Double, val loss: Double? = null)

    /** Words with empty text or a non-finite start/end are dropped; non-finite losses become null. */
    fun parseAlign(o: JsonObject?): AlignResponse {
        val words = ((o?.get("words")) as? JsonArray).orEmpty().mapNotNull { el ->
            val w = el as? JsonObject ?: return@mapNotNull null
            val text = ((w["text"]) as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
            val start = w.numOr("start", 0.0)
            val end = w.numOr("end", 0.0)
            // A missing start or end defaults to 0.0 and is kept. Only a present but unparsable
            // value is rejected here.
            if (text.isEmpty() || !start.isFinite() || !end.isFinite()) return@mapNotNull null
            AlignedIn(text, start, end, w.num("loss")?.takeIf { it.isFinite() })
        }
        val up = (o?.get("upstream") as? JsonObject)?.let {
            // A missing or unparsable status becomes 0.
            Upstream(it.str("provider").orEmpty(), it.num("status")?.toInt() ?: 0, it.str("code").orEmpty())
        }
        return AlignResponse(words, o?.let { it.num("loss") }?.takeIf { it.isFinite() }, if (o != null) o.str("source") else null, up)
    }

    // --- lenient JSON helpers -----------------------------------------------

    internal val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Malformed JSON, or a top level that is not an object, gives null instead of throwing.
     */
    fun parseObject(body: String): JsonObject? = try {
        (json.parseToJsonElement(body) as? JsonObject)
    } catch (_: Exception) {
        null
    }

    /** String field; null/absent → null (a JSON `null` must not stringify to "null"). */
    internal fun JsonObject.str(k: String): String? =
        (this[k] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.contentOrNull

    /** Numeric field from a JSON number or a quoted one; null/absent/unparsable → null. */
    internal fun JsonObject.num(k: String): Double? {
        val p = this[k] as? JsonPrimitive ?: return null
        if (p is JsonNull) return null
        // Quoted numbers such as "12.5" are accepted as well.
        return p.doubleOrNull ?: p.contentOrNull?.trim()?.toDoubleOrNull()
    }

    /** Same conversion as [num], but a missing key or JSON `null` falls back to [fallback], and a
     * present value that isn't a number gives NaN, so the caller's `isFinite()` guard rejects it. */
    internal fun JsonObject.numOr(k: String, fallback: Double): Double =
        if (this[k] == null || this[k] is JsonNull) fallback else num(k) ?: Double.NaN
}
