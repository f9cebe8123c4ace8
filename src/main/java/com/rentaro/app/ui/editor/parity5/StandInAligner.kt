package com.rentaro.app.ui.editor.parity5

import com.rentaro.media.stt.FormFile
import com.rentaro.media.stt.HttpReply
import com.rentaro.media.stt.SttTransport
import java.util.IdentityHashMap
import java.util.Locale

/**
 * A canned [SttTransport] for the demo: form posts are answered with timed words for the
 * clip's text, shaped by [mode], so the test decides what the engine gets back instead of
 * the network. JSON posts are answered with 404.
 */
class StandInAligner(
    /** "bad" (wrong words or a high loss), "scribe" (the aligner answers 503), or anything
     *  else for good answers. */
    private val mode: String,
    private val say: (String) -> Unit,
) : SttTransport {

    private var calls = 0
    // The words of each clip, keyed by the identity of the clip's bytes.
    private val tokensOf = IdentityHashMap<ByteArray, List<String>>()

    override suspend fun postForm(
        url: String,
        fields: List<Pair<String, String>>,
        file: FormFile?,
        timeoutMs: Long,
    ): HttpReply {
        // With no file the reply is a bare 400. Otherwise, for example, 64,044 bytes give (64,044
        // − 44) / 2 / 16,000 = 2.0 s.
        val bytes = file?.bytes ?: return HttpReply(400, "")
        // 16 kHz 16-bit mono after a 44-byte WAV header.
        val clipSeconds = maxOf(0, bytes.size - 44) / 2 / 16_000.0
        val scribe = url.contains("scribe")
        val text = fields.firstOrNull { it.first == "text" }?.second
        synchronized(tokensOf) {
            // Only the first post with text records the words, and later posts of the same array
            // reuse them without a text field. An equal copy of the bytes counts as a new clip.
            if (text != null && tokensOf[bytes] == null) {
                tokensOf[bytes] = text.split(' ').filter { it.isNotEmpty() }
            }
        }
        val tokens = synchronized(tokensOf) { tokensOf[bytes] } ?: emptyList()
        val n = synchronized(this) { ++calls }
        // The url is checked before mode, so mode "scribe" still gets good words here. "bad" swaps
        // every word for "zzz" and sends no loss.
        val reply = if (scribe) {
            when (mode) {
                "bad" -> HttpReply(200, words(tokens.map { "zzz" }, clipSeconds, null))
                else -> HttpReply(200, words(tokens, clipSeconds, null))
            }
        } else {
            when (mode) {
                "scribe" -> HttpReply(503, "{\"error\":\"stand-in: the aligner is down\"}")
                "bad" -> HttpReply(200, words(tokens, clipSeconds, 1.84))
                else -> HttpReply(200, words(tokens, clipSeconds, 0.07))
            }
        }
        say("stand-in #$n ${if (scribe) "scribe" else "align"} (${tokens.size} words, ${"%.1f".format(Locale.ROOT, clipSeconds)} s) -> ${reply.status} [$mode]")
        return reply
    }

    override suspend fun postJson(url: String, json: String, timeoutMs: Long): HttpReply =
        HttpReply(404, "")

    /** A timed-words JSON: the tokens are spread evenly from 0.3 s over the clip less 0.6 s,
     *  each lasting 0.8 of its step, with the loss appended when there is one. */
    private fun words(tokens: List<String>, clipSeconds: Double, loss: Double?): String {
        // For 2.0 s and 4 tokens, usable is 1.4 and step is 0.35. Word 3 runs 1.350–1.630. A clip
        // under 0.7 s keeps usable at 0.1.
        val usable = maxOf(0.1, clipSeconds - 0.6)
        val step = if (tokens.isEmpty()) 0.0 else usable / tokens.size
        val ws = tokens.mapIndexed { i, t ->
            val s = 0.3 + i * step
            """{"text":${quote(t)},"start":${f(s)},"end":${f(s + 0.8 * step)}}"""
        }.joinToString(",")
        val tail = if (loss != null) ""","loss":${f(loss)}""" else ""
        return """{"words":[$ws]$tail}"""
    }

    /**
     * Locale.ROOT keeps a dot as the decimal mark, so the JSON parses in any locale.
     */
    private fun f(x: Double): String = String.format(Locale.ROOT, "%.3f", x)

    private fun quote(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}
