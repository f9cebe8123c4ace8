package com.rentaro.media.stt

import com.rentaro.media.audio.SpeechRegion
import com.rentaro.media.stt.Alignment.ALIGN_GATE
import com.rentaro.media.stt.Alignment.GateReport
import com.rentaro.media.stt.Alignment.SCRIBE_GATE
import com.rentaro.media.stt.Alignment.Window
import com.rentaro.media.stt.Alignment.WindowResult
import com.rentaro.media.stt.Alignment.gateWindow
import com.rentaro.media.stt.Alignment.reconcileWithDp
import com.rentaro.media.stt.Alignment.scribeNearDist
import com.rentaro.media.stt.Alignment.splitWindow
import com.rentaro.media.stt.Alignment.toGlobalWords
import com.rentaro.media.stt.Alignment.vadFallback
import com.rentaro.media.stt.SttProtocol.AlignedIn
import com.rentaro.media.stt.SttProtocol.Chunk
import com.rentaro.media.stt.SttProtocol.TimedToken
import java.io.IOException
import java.text.Normalizer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

/**
 * Forced-alignment chain orchestrator: per window run
 * alignment → verify → retry(normalized) → split(413) → Scribe → STT timestamps → VAD
 * last-resort (transcript preserved, flagged); obey the service-outage short-circuit, the shared
 * Scribe escalation budget and bounded per-window concurrency.
 *
 * The external seams are injected:
 *   • [transport] — raw HTTP.
 *   • [sttTimestamps] — the STT transcription engine, supplied per chunk.
 * The random [Random] (retry backoff jitter), the [sleep] and the worker [config] are injectable for determinism.
 */
class AlignChain(
    private val transport: SttTransport,
    private val config: SttConfig,
    private val chunks: List<Chunk>,
    private val speechRegions: List<SpeechRegion>,
    /** Builds the WAV bytes for a window from its chunk indices. */
    private val wavFor: (chunkIdxs: List<Int>) -> ByteArray,
    /** Chunk-local timed STT tokens for one chunk index. */
    private val sttTimestamps: (chunkIndex: Int) -> List<TimedToken>,
    private val random: Random = Random.Default,
    private val log: (String) -> Unit = {},
    private val sleep: suspend (Long) -> Unit = { delay(it) },
    chunkDurMsOverride: Long? = null,
) {
    private val chunkDurMs: Long = chunkDurMsOverride ?: (config.chunkSeconds * 1000L)
    private val scribeBudget = java.util.concurrent.atomic.AtomicInteger(config.maxScribeWindows)

    // HTTP status plus the parsed JSON body (null when the request did not succeed).
    private class PostResult(val status: Int, val json: JsonObject?)

    /** Posts the window audio: transient (network/429/5xx) failures back off (with jitter for
     *  429/5xx) and retry up to 2 times. Returns the HTTP status and parsed JSON (null on a
     *  non-2xx / network failure) — the chain branches on the upstream error class, not just success. */
    private suspend fun postAudio(url: String, wav: ByteArray, fields: List<Pair<String, String>>): PostResult {
        for (attempt in 0..2) {
            try {
                val res = transport.postForm(url, fields, FormFile("file", "window.wav", wav), config.alignTimeoutMs)
                if (res.ok) return PostResult(res.status, SttProtocol.parseObject(res.body))
                if ((res.status == 429 || res.status >= 500) && attempt < 2) {
                    // Backoff grows per attempt plus up to 299 ms of jitter: attempt 0 waits
                    // 700–999 ms, attempt 1 waits 1400–1699 ms. The last attempt never sleeps.
                    sleep((1 shl attempt) * 700L + (random.nextDouble() * 300).toLong())
                    continue
                }
                return PostResult(res.status, null)
            } catch (e: IOException) {
                // Network failures back off without jitter; a third failure reports status 0 with
                // no body.
                if (attempt < 2) sleep((1 shl attempt) * 700L) else return PostResult(0, null)
            }
        }
        // Every branch of the final attempt returns, so this line only satisfies the compiler.
        return PostResult(0, null)
    }

    /** Main entry: process [windows] with a small worker pool, return the window results in time order. */
    suspend fun align(
        windows: List<Window>,
        onProgress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ): List<WindowResult> = coroutineScope {
        val queue = ConcurrentLinkedQueue(windows)
        val out = ConcurrentLinkedQueue<WindowResult>()
        val done = java.util.concurrent.atomic.AtomicInteger(0)
        // Read again for each progress report, so later totals include splits.
        val total = java.util.concurrent.atomic.AtomicInteger(windows.size) // grows on split
        val n = maxOf(1, config.alignConcurrency)
        val workers = List(n) {
            async {
                while (true) {
                    val w = queue.poll() ?: break
                    val res = processWindow(w, total)
                    out.addAll(res)
                    onProgress(done.addAndGet(res.size), total.get())
                }
            }
        }
        workers.awaitAll()
        // Preserve original window (time) order regardless of worker completion order.
        out.sortedBy { it.windowStartMs }
    }

    /** Runs the rung chain for one window; the result's source names the rung that produced its words. */
    internal suspend fun processWindow(win: Window, total: java.util.concurrent.atomic.AtomicInteger): List<WindowResult> {
        // A window with no tokens has nothing to place, so it is accepted with no words and no
        // HTTP call.
        if (win.tokens.isEmpty()) return listOf(WindowResult(win.startMs, "align", emptyList(), null))

        // Clips speech regions to the window and shifts them to window-local ms. For a window at
        // 10000 lasting 30000, region 38000–45000 becomes 28000–30000.
        val speech = speechRegions
            .filter { r -> r.endMs > win.startMs && r.startMs < win.startMs + win.durMs }
            .map { SpeechRegion(max(0L, it.startMs - win.startMs), min(win.durMs, it.endMs - win.startMs)) }
        val durSec = win.durMs / 1000.0
        // Built at most once and shared by both align attempts and Scribe. An empty window returns
        // before it is built.
        val bytes = lazy { wavFor(win.chunkIndices) } // only build the WAV when an alignment rung needs it

        var lastUpstream: SttProtocol.Upstream? = null
        var lastReport: GateReport? = null

        // 1) forced alignment + verify, then the normalized retry-once; maybe split on 413.
        val attempts = listOf(win.tokens.joinToString(" ") to "align", win.tokens.joinToString(" ") { Normalizer.normalize(it, Normalizer.Form.NFC).lowercase() } to "align-retry")
        // The raw transcript goes first, then the NFC-normalized lowercase form. Both are posted
        // unless one is accepted or an outage stops the loop.
        for ((replaceText, source) in attempts) {
            val res = postAudio(config.alignUrl, bytes.value, listOf("text" to replaceText))
            if (res.status == 413) {
                val halves = splitWindow(win, chunks, chunkDurMs)
                if (halves != null) {
                    // One window becomes two, so the progress total grows by one. The halves run
                    // in turn on this worker and may split again.
                    total.incrementAndGet()
                    val first = processWindow(halves.first, total)
                    val second = processWindow(halves.second, total)
                    return first + second
                }
                // un-splittable at this chunking; fall through to STT/VAD
            }
            // Non-2xx responses, including a 413 that cannot split, carry no JSON and move on to
            // the next attempt.
            val data = res.json ?: continue
            val parsed = SttProtocol.parseAlign(data)
            // Keeps the first upstream error seen across attempts.
            lastUpstream = lastUpstream ?: parsed.upstream
            val reconciled = reconcileWithDp(win.tokens, parsed.words, durSec)
            val rep = gateWindow(win.tokens, reconciled, parsed.words, durSec, speech, parsed.loss, ALIGN_GATE)
            lastReport = rep
            log("[align] win@${win.startMs} $source ${if (rep.accept) "accept" else "reject"} ${rep.reasons} cov=${rep.coverage} loss=${rep.loss} via=${parsed.source}")
            if (rep.accept) {
                return listOf(WindowResult(win.startMs, source, toGlobalWords(reconciled, win, rep.lowConfTokenIdx.toSet()), rep, lastUpstream))
            }
            // An outage makes the normalized retry pointless.
            if (isServiceOutage(lastUpstream)) break // stop retrying while the provider is in outage
        }

        // 2) Scribe escalation — gated by the shared budget and the minimum-speech check.
        val speechMs = speech.sumOf { it.endMs - it.startMs }
        // Scribe is skipped for an outage only when the failing provider is "elevenlabs".
        val scribeBlocked = isServiceOutage(lastUpstream) && lastUpstream?.provider == "elevenlabs"
        // takeScribe() is last so a budget slot is claimed only when the other checks pass. Empty
        // speech does not block Scribe; only non-empty speech under 3000 ms does.
        val skipScribe = scribeBlocked || (speechMs < 3000 && speech.isNotEmpty()) || !takeScribe()
        if (!skipScribe) {
            val sc = postAudio(config.scribeUrl, bytes.value, emptyList())
            val data = sc.json
            if (data != null) {
                val scParse = SttProtocol.parseAlign(data)
                val result = accepted(win, scParse.words, durSec, speech, "scribe", lastUpstream)
                // A claimed slot is not returned when Scribe fails or its gate rejects.
                if (result != null) return listOf(result)
            }
        }

        // 3) engine-owned STT timestamps (chunk-local → window-local, gate with the scribe gate to reject a misfire).
        val sttWords = mutableListOf<AlignedIn>()
        // Chunk-local seconds are offset by the chunk's position in the window. With chunkDurMs
        // 30000, chunk k=2 adds 60.0 s.
        win.chunkIndices.forEachIndexed { k, ci ->
            val off = k * chunkDurMs / 1000.0
            for (t in sttTimestamps(ci)) sttWords += AlignedIn(Text.stripPunct(t.text).trim(), t.start + off, t.end + off)
        }
        if (sttWords.isNotEmpty()) {
            val result = accepted(win, sttWords, durSec, speech, "stt", lastUpstream)
            if (result != null) return listOf(result)
        }

        // 4) last resort: the split's VAD placement — transcript preserved, lowered confidence.
        log("[align] win@${win.startMs} fell back to VAD placement (low confidence) upstream=$lastUpstream")
        // Receives the unclipped global speech regions, not the window-local ones.
        return listOf(WindowResult(win.startMs, "vad", vadFallback(win, chunkDurMs, speechRegions), lastReport, lastUpstream))
    }

    /** Run the window DP + scribe-gate; return the global WindowResult if accepted, else null. */
    private fun accepted(win: Window, words: List<AlignedIn>, durSec: Double, speech: List<SpeechRegion>, source: String, upstream: SttProtocol.Upstream?): WindowResult? {
        val reconciled = reconcileWithDp(win.tokens, words, durSec, scribeNearDist)
        val rep = gateWindow(win.tokens, reconciled, words, durSec, speech, null, SCRIBE_GATE)
        log("[align] win@${win.startMs} $source ${if (rep.accept) "accept" else "reject"} ${rep.reasons} cov=${rep.coverage}")
        return if (rep.accept) WindowResult(win.startMs, source, toGlobalWords(reconciled, win, rep.lowConfTokenIdx.toSet()), rep, upstream) else null
    }

    /** Try to claim one Scribe escalation slot from the (shared, thread-safe) window budget. */
    private fun takeScribe(): Boolean {
        // CAS loop lets concurrent workers share the budget without it going below zero.
        while (true) {
            val cur = scribeBudget.get()
            if (cur <= 0) return false
            if (scribeBudget.compareAndSet(cur, cur - 1)) return true
        }
    }

    companion object {
        /** True when an upstream error is a provider outage (payment/quota/auth) — the chain
         *  short-circuits on it instead of burning the retry ladder. */
        fun isServiceOutage(u: SttProtocol.Upstream?): Boolean =
            u != null && (u.status == 401 || u.status == 402 || u.status == 403 ||
                OUTAGE.containsMatchIn(u.code))

        /**
         * Matched anywhere in the error code, ignoring case; both spellings of "unauthorised"
         * count.
         */
        private val OUTAGE = Regex("payment|quota|credit|unauthori[sz]ed|invalid_api_key", RegexOption.IGNORE_CASE)
    }
}
