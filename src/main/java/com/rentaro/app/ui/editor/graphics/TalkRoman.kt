package com.rentaro.app.ui.editor.graphics

import com.rentaro.app.data.Net
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds Roman spellings for the native-script words of a time-ordered word list that
 * may mix native-script and already-Roman words (e.g. Sinhala + English). It asks the Edge
 * Function to transliterate only the lines holding native words via its word-aligned
 * `mode:'segments'` (native → roman, 1:1 word-for-word); Roman words pass through untouched.
 */
object TalkRoman {

    // Edge function path.
    private const val PATH = "/functions/v1/sarvam-translate"

    private const val CHUNK = 60        // lines per request
    private const val LINE_MAX = 12     // words per wrapped subtitle line

    // Sentence terminators incl. Devanagari danda (।॥), optionally followed by a closing quote or bracket.
    private val SENTENCE_END = Regex("[.!?\u0964\u0965][\"')\\]]?$")

    // Native-script detection: the blocks from Devanagari through Sinhala, and the Arabic block.
    private val NATIVE = Regex("[\\u0900-\\u0DFF\\u0600-\\u06FF]")

    /**
     * Needs one capital followed by at least one lowercase letter, so "Mama" is lowered to "mama"
     * but a lone "I" or an all-caps "OK" is left as is.
     */
    private val CAP = Regex("^\\p{Lu}\\p{Ll}+")

    // True if the text contains any native-script (non-Latin) character — i.e. the word is NOT already Roman.
    fun native(s: String): Boolean = NATIVE.containsMatchIn(s)

    class W(val id: String, val text: String)

    // Returns wordId -> roman-only spelling, ONLY for words that were native script. Words
    // already in the Latin alphabet are skipped (caller reuses their original text). Batches
    // that fail (network/auth/length mismatch) and lines whose word count drifts are left out,
    // so those words keep their original caption.
    fun of(words: List<W>, token: String?): Map<String, String> {
        // With no native word, or an empty list, no request is made.
        if (words.none { native(it.text) }) return emptyMap()
        val lines = nativeLines(words)
        val out = LinkedHashMap<String, String>()

        var i = 0
        while (i < lines.size) {
            // The last batch may be short: 130 lines go out as 60, 60 and 10.
            val batch = lines.subList(i, minOf(lines.size, i + CHUNK))
            val body = JSONObject()
                .put("mode", "segments")
                .put("want", "roman")
                .put("texts", JSONArray().apply { batch.forEach { put(it.first.joinToString(" ") { w -> w.text }) } })
                .toString()

            val resp = post(body, token)
            if (resp != null) {
                val segments = resp.optJSONArray("segmentsRoman")
                // The count must equal the batch size, because segment k is matched to line k by
                // index; any other count drops the whole batch.
                if (segments != null && segments.length() == batch.size) {
                    batch.forEachIndexed { k, line ->
                        val (lineWords, startsSentence) = line
                        // A missing entry becomes "" and yields zero tokens, so the size check
                        // below skips that line. Passing it also guarantees toks[0] exists, since
                        // a wrapped line is never empty.
                        val toks = segments.optString(k, "")
                            .split(SPACES)
                            .filter { it.isNotEmpty() }
                            .toMutableList()
                        // Romanisation must stay 1:1 per word. If the word count drifts, skip
                        // the whole line (keep native) rather than guess each word's spelling.
                        if (toks.size != lineWords.size) return@forEachIndexed
                        // Lowercase the first letter when the line isn't starting a sentence.
                        if (!startsSentence && CAP.containsMatchIn(toks[0])) {
                            toks[0] = toks[0].substring(0, 1).lowercase() + toks[0].substring(1)
                        }
                        lineWords.forEachIndexed { j, w ->
                            // Record only native words that actually came back Roman; Latin
                            // words are deliberately absent so the caller keeps their original text.
                            if (native(w.text) && !native(toks[j])) {
                                // A token that still contains native script is not recorded, so
                                // that word keeps its original caption.
                                out[w.id] = toks[j]
                            }
                        }
                    }
                }
            }
            // Advances even when the batch failed; a failed batch is not retried.
            i += CHUNK
        }
        return out
    }

    // Wrap the utterance into readable lines, then keep only the lines with native-script
    // words, each carrying whether it starts a sentence.
    fun nativeLines(words: List<W>): List<Pair<List<W>, Boolean>> {
        val wrapped = ArrayList<List<W>>()
        var line = ArrayList<W>()
        for (w in words) {
            line.add(w)
            // A line closes at 12 words or after a sentence-ending word, so 30 words without
            // punctuation wrap as 12, 12 and 6.
            if (line.size >= LINE_MAX || SENTENCE_END.containsMatchIn(w.text)) {
                wrapped.add(line)
                line = ArrayList()
            }
        }
        if (line.isNotEmpty()) wrapped.add(line)

        // Computed over every wrapped line, including Roman-only ones, before the filter below,
        // because a line's sentence start depends on the line before it. The first line always
        // counts as a sentence start.
        val startsSentence = wrapped.indices.map { k ->
            if (k == 0) true else SENTENCE_END.containsMatchIn(wrapped[k - 1].last().text)
        }
        val result = ArrayList<Pair<List<W>, Boolean>>()
        for (k in wrapped.indices) {
            if (wrapped[k].any { native(it.text) }) {
                result.add(wrapped[k] to startsSentence[k])
            }
        }
        return result
    }

    // POST to the Edge Function with the bearer token, returning the parsed
    // body or null on any non-2xx / network / parse failure.
    private fun post(body: String, token: String?): JSONObject? {
        // A stand-in response registered for PATH replaces the network call.
        StandIns.of(PATH)?.let { (status, think) ->
            return if (status != 200 || think == null) null else runCatching { JSONObject(think) }.getOrNull()
        }
        // With a null token the request is sent without an Authorization header.
        val req = Request.Builder()
            .url("https://functions.example$PATH")
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .post(body.toRequestBody(Net.JSON_TYPE))
            .build()
        return try {
            Net.http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) null else r.body?.string()?.let { JSONObject(it) }
            }
        } catch (_: Exception) {
            null
        }
    }

    private val SPACES = Regex("\\s+")
}
