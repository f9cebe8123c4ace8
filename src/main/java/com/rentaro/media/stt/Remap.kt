package com.rentaro.media.stt

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.ceil
import kotlin.math.floor
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

/**
 * Text-to-timing mapping and chunked translation with fallback.
 */
object Remap {

    // ── Presentation splitter (comma rule + long-run chop) ────────────────────

    /** Ending tokens that get an early break (inclusive attach). */
    private val COMMA_END = Regex("[,\u060C\u3001]$")

    /**
     * Sentences longer than this many tokens are broken up: right after a
     * comma once a chunk has at least 8 tokens, otherwise at 16 tokens.
     * Shorter sentences are untouched.
     */
    private const val MAX_SENTENCE_TOKENS = 24

    private fun chopLongSentence(s: String): List<String> {
        // Chopped chunks are rejoined with single spaces. Sentences under the limit keep their
        // original spacing.
        val toks = s.split(Text.WS).filter { it.isNotEmpty() }
        if (toks.size <= MAX_SENTENCE_TOKENS) return listOf(s)

        val out = mutableListOf<String>()
        var buf = mutableListOf<String>()
        for (tk in toks) {
            buf.add(tk)
            val len = buf.size
            val atComma = COMMA_END.containsMatchIn(tk)
            if ((atComma && len >= 8) || len >= 16) {
                out.add(buf.joinToString(" "))
                buf = mutableListOf()
            }
        }
        if (buf.isNotEmpty()) {
            // After the merge, the last chunk can reach 19 tokens.
            if (buf.size < 4 && out.isNotEmpty()) {
                // Tiny tail → merge into the last chunk rather than a dribble.
                out[out.size - 1] = out.last() + " " + buf.joinToString(" ")
            } else {
                out.add(buf.joinToString(" "))
            }
        }
        return out
    }

    /**
     * Split the full text into presentation sentences.
     * Break after . ? ! (Latin) and । (Devanagari), then chop any over-long
     * runs. A single over-long sentence is cut into runs of 12 tokens.
     */
    fun splitSentences(text: String): List<String> {
        var s = text.trim()
        if (s.isEmpty()) return emptyList()
        // Only the whitespace after the mark is replaced, so each sentence keeps its ending
        // punctuation.
        val marked = Regex("([.!?\u0964])" + Text.WS.pattern).replace(s, "$1" + SENTINEL)
        val parts = marked.split(SENTINEL)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        if (parts.size > 1) return parts.flatMap { chopLongSentence(it) }
        val toks = s.split(Text.WS).filter { it.isNotEmpty() }
        if (toks.size <= MAX_SENTENCE_TOKENS) return parts
        // A single over-long sentence is cut every 12 tokens, without the comma rule.
        return toks.chunked(12) { it.joinToString(" ") }
    }

    /**
     * This character must not occur in the input text, or it would split there too.
     */
    private const val SENTINEL = "\u0001"

    // ── Token-count mapping for transliteration / translation ─────────────────

    private fun sentTokens(s: String): List<String> =
        s.split(Text.WS).map { Text.stripPunct(it).trim() }.filter { it.isNotEmpty() }

    /**
     * Walk native words into groups matching each presentation sentence.
     * Returns null when the sentence token counts don't add up to the words.
     */
    private fun groupBySentence(
        words: List<TimedWord>,
        sentences: List<String>,
    ): List<List<TimedWord>>? {
        val groups = mutableListOf<List<TimedWord>>()
        var idx = 0
        for (sent in sentences) {
            val n = sentTokens(sent).size
            // The indices are clamped so that subList stays in bounds when the counts overshoot.
            // The mismatch is caught after the loop.
            groups.add(words.subList(minOf(idx, words.size), minOf(idx + n, words.size)))
            idx += n
        }
        // The sentence token counts must add up to exactly the number of words. Otherwise no
        // grouping is returned.
        if (idx != words.size) return null
        return groups
    }

    /**
     * Romanized sentences map 1:1 by position to the native sentences. Each
     * Roman token takes the time span of the native word it romanizes (even
     * spread when counts differ). Returns null on incompatible shapes.
     */
    fun mapTransliteratedWords(
        native: List<TimedWord>,
        nativeSentences: List<String>,
        romanSentences: List<String>,
    ): List<TimedWord>? {
        if (nativeSentences.size != romanSentences.size || native.isEmpty()) return null
        val groups = groupBySentence(native, nativeSentences) ?: return null
        val result = mutableListOf<TimedWord>()
        for (i in groups.indices) {
            val g = groups[i]
            val tk = sentTokens(romanSentences[i])
            // A sentence whose tokens are all punctuation has no words or tokens and adds nothing.
            if (g.isEmpty() || tk.isEmpty()) continue
            // Equal token counts map word for word; otherwise the tokens are
            // spread evenly over the group's words.
            if (tk.size == g.size) {
                for (t in tk.indices) {
                    val s = g[t]
                    result.add(mk(tk[t], s.startMs.toDouble(), s.endMs.toDouble(), s.lowConfidence))
                }
            } else {
                val n = g.size
                val m = tk.size
                for (t in tk.indices) {
                    // With 3 native words and 2 tokens, token 0 spans words 0–1 and token 1 spans
                    // words 1–2. With 2 words and 4 tokens, each word's span is shared by two
                    // tokens.
                    val si = minOf(n - 1, floor(t.toDouble() / m * n).toInt())
                    val ei = minOf(n - 1, maxOf(si, ceil((t + 1).toDouble() / m * n).toInt() - 1))
                    result.add(mk(tk[t], g[si].startMs.toDouble(), g[ei].endMs.toDouble(), g[si].lowConfidence))
                }
            }
        }
        return if (result.isEmpty()) null else result
    }

    /**
     * Translated sentences map 1:1 by POSITION to the native sentences. Native
     * timing is only used for sentence BOUNDARIES. Within a sentence, the
     * translated words are timed by character-proportional spread.
     */
    fun mapTranslatedWords(
        native: List<TimedWord>,
        nativeSentences: List<String>,
        enSentences: List<String>,
    ): List<TimedWord>? {
        if (nativeSentences.size != enSentences.size || native.isEmpty()) return null
        val groups = groupBySentence(native, nativeSentences) ?: return null
        val result = mutableListOf<TimedWord>()
        for (gi in groups.indices) {
            val g = groups[gi]
            val en = sentTokens(enSentences[gi])
            if (g.isEmpty() || en.isEmpty()) continue
            val sStart = g[0].startMs.toDouble()
            // Each token gets at least 60 ms. For example, 3 tokens starting at 1000 in a group
            // ending at 1100 stretch the end to 1180.
            val sEnd = maxOf(g.last().endMs.toDouble(), sStart + en.size * 60.0)
            val low = g.any { it.lowConfidence }
            val weights = en.map { w -> maxOf(1, w.length) }
            val total = weights.sum().toDouble()
            var acc = 0.0
            for (i in en.indices) {
                val s = sStart + (sEnd - sStart) * (acc / total)
                acc += weights[i]
                val e = sStart + (sEnd - sStart) * (acc / total)
                result.add(mk(en[i], s, e, low))
            }
        }
        if (result.isEmpty()) return null
        return result
    }

    private fun mk(text: String, s: Double, e: Double, low: Boolean): TimedWord =
        // The end is kept at least 60 ms after the start.
        TimedWord(
            text = text,
            startMs = Text.jsRound(s),
            endMs = Text.jsRound(maxOf(e, s + 60.0)),
            lowConfidence = low,
        )

    /**
     * Index-proportional mapping of the text's tokens onto existing timings.
     * With no timings at all, the tokens are spread evenly over durationMs.
     */
    fun remapTimings(timed: List<TimedWord>, text: String, durationMs: Long): List<TimedWord> {
        val next = Text.tokens(Text.stripPunct(text.trim()))
        if (next.isEmpty()) return timed
        if (timed.isEmpty()) {
            // For example, 1000 ms over 4 tokens gives 250 ms each, so token 0 runs from 0 to 200
            // (the next start minus 50).
            val per = durationMs.toDouble() / next.size
            return next.mapIndexed { idx, w ->
                TimedWord(
                    text = w,
                    startMs = Text.jsRound(idx * per),
                    endMs = maxOf(
                        Text.jsRound(idx * per) + 100,
                        Text.jsRound((idx + 1) * per) - 50,
                    ),
                )
            }
        }
        val os = timed.size
        val on = next.size
        return next.mapIndexed { idx, w ->
            val oFirst = minOf(os - 1, floor(idx.toDouble() / on * os).toInt())
            val oLast = minOf(os - 1, maxOf(oFirst, ceil((idx + 1).toDouble() / on * os).toInt() - 1))
            TimedWord(
                text = w,
                startMs = timed[oFirst].startMs,
                endMs = maxOf(timed[oLast].endMs, timed[oFirst].startMs + 100),
            )
        }
    }

    // ── Chunked translation ───────────────────────────────────────────────────

    /**
     * Translate sentences through the provider in small concurrent chunks with
     * retry, then an optional per-chunk fallback so one bad chunk doesn't null
     * the whole line. Chunks with neither keep their source sentences. Returns
     * null when no chunk got a provider result or a fallback result of the
     * right size.
     * `translateChunk`/`fallback` operate on plain sentence lists.
     */
    suspend fun translateChunked(
        sentences: List<String>,
        translateChunk: suspend (List<String>) -> List<String>?,
        fallback: ((List<String>) -> List<String>)? = null,
        chunkSize: Int = 40,
        concurrency: Int = 3,
        retries: Int = 2,
        onProgress: (Int, Int) -> Unit = { _, _ -> },
        sleep: suspend (Long) -> Unit = { delay(it) },
    ): List<String>? {
        // Empty input gives an empty list, not null.
        if (sentences.isEmpty()) return emptyList()
        // A chunkSize of zero or less is treated as 1.
        val size = maxOf(1, chunkSize)
        val chunks = mutableListOf<Pair<Int, List<String>>>()
        var off = 0
        for (ch in sentences.chunked(size)) {
            // Each chunk keeps its start offset so its results land in the matching slots of out.
            chunks.add(off to ch)
            off += ch.size
        }
        val out = arrayOfNulls<String>(sentences.size)
        val cursor = AtomicInteger(0)
        val done = AtomicInteger(0)
        var anyOutput = false

        coroutineScope {
            // When concurrency is zero or less, no worker starts. Every slot stays null and the
            // call returns null at the anyOutput check.
            val workers = (0 until minOf(concurrency, chunks.size)).map {
                async {
                    while (true) {
                        // The shared cursor hands each chunk index to exactly one worker. Workers
                        // exit once every index has been taken.
                        val idx = cursor.getAndIncrement()
                        if (idx >= chunks.size) break
                        val (start, ch) = chunks[idx]
                        var r: List<String>? = null
                        var attempt = 0
                        // With retries = 2 there are three attempts in total, with 400 ms and then
                        // 800 ms waits between them. There is no wait after the last attempt.
                        while (attempt <= retries) {
                            r = try {
                                translateChunk(ch)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (_: Exception) {
                                null
                            }
                            // A reply with the wrong number of sentences is treated as a failure,
                            // because results are written back by position.
                            if (r != null && r.size == ch.size) break
                            r = null
                            attempt++
                            if (attempt <= retries) sleep(400L * attempt)
                        }
                        val resolved = r
                            ?: fallback?.invoke(ch)?.takeIf { it.size == ch.size }
                            ?: ch
                        // anyOutput is a plain var and workers may run on several threads, so
                        // writes to it and to out share this lock.
                        synchronized(out) {
                            // A fallback counts as output only when it returns a list of the right
                            // size that is not the chunk object itself. Chunks that keep their
                            // source sentences never set anyOutput.
                            if (r != null || (fallback != null && resolved !== ch)) anyOutput = true
                            for (i in ch.indices) out[start + i] = resolved[i]
                        }
                        onProgress(done.incrementAndGet(), chunks.size)
                    }
                }
            }
            workers.awaitAll()
        }
        if (!anyOutput) return null
        return out.map { it!! }
    }
}
