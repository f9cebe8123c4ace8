package com.rentaro.media.stt

import android.content.Context
import android.net.Uri
import android.util.Log
import com.rentaro.core.model.TWord
import com.rentaro.media.audio.AudioExtractor
import com.rentaro.media.audio.wav
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Aligns the words of the file cues to the audio of the source.
 *
 * The audio track is extracted to PCM, the cues that have words are grouped into
 * windows, and each window is sent through the STT transport. Word timings come back
 * per window and are taken over for a cue when enough of them fall within
 * TOLERANCE_MS of that cue (see AGREE_SHARE).
 *
 * If the audio cannot be extracted or the alignment fails, the file timing stays as it was.
 */
class CueAligner(
    context: Context,
    accessToken: suspend () -> String,
    private val config: SttConfig = SttConfig(),
    transport: SttTransport? = null,
) {
    /**
     * Only the application context is held, so no Activity is kept alive by this instance.
     */
    private val appContext = context.applicationContext

    private val transport: SttTransport =
        transport ?: OkHttpSttTransport(accessToken, config)

    data class CueSpan(val startMs: Long, val endMs: Long)

    /**
     * @param words  all the words
     * @param cueOf  file cue index for each word, parallel to [words]
     * @param cues   the file cues
     */
    suspend fun align(
        source: Uri,
        words: List<TWord>,
        cueOf: List<Int>,
        cues: List<CueSpan>,
        onProgress: (Float) -> Unit = {},
    ): Result = withContext(Dispatchers.IO) {
        // Fallback result: original words, no cue aligned, attempted = false.
        val none = Result(words, emptySet(), cues.size, 0, attempted = false)
        if (words.isEmpty()) return@withContext none

        // 1) Extract the audio track of the source. On failure the file timing is kept.
        val tmp = File(appContext.cacheDir, "stt").apply { mkdirs() }
        val audio = try {
            AudioExtractor(appContext).extract(source, File.createTempFile("audio", ".s16le", tmp)) {
                // Extraction progress is scaled into the first 30% of the overall progress.
                onProgress(it * 0.3f)   // extraction 0..30%, recognition 30..100%
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of being turned into a
            // fallback result.
            throw e
        } catch (e: Exception) {
            Log.w("RentaroCues", "audio failed, keeping the file timing", e)
            return@withContext none
        }

        // The PCM source is closed on every exit, including the early returns below.
        audio.pcm.use { pcm ->
            try {
                // 2) Plan the windows over clusters of cues, in coordinates of the extracted track.
                val totalMs =
                    if (audio.durationMs > 0) audio.durationMs else pcm.sampleCount * 1000L / 16_000L
                val plans = planCueWindows(cues, cueOf, totalMs)

                // One chunk of samples and one window per plan; the window carries the texts of its words.
                val chunks = plans.mapIndexed { i, p ->
                    SttProtocol.Chunk(
                        i,
                        p.startMs * 16_000L / 1000,
                        ((p.endMs - p.startMs) * 16_000L / 1000).toInt(),
                        0,
                    )
                }
                // Window i is paired with chunk i, and each window names only its own chunk, so
                // wavFor uses just the first index.
                val windows = plans.mapIndexed { i, p ->
                    Alignment.Window(p.startMs, p.endMs - p.startMs, listOf(i), listOf(p.wordIdx.map { words[it].text }))
                }

                // 3) WAV for the first requested chunk, cut from the extracted PCM.
                val chain = AlignChain(
                    transport = transport,
                    config = config.copy(alignConcurrency = 2, maxAttempts = 1),
                    chunks = chunks,
                    speechRegions = audio.speechRegions,
                    wavFor = { idxs ->
                        val c = chunks[idxs.first()]
                        pcm.wav(c.startSample, c.sampleCount, audio.gain)
                    },
                    sttTimestamps = { emptyList() },
                    log = { Log.i("RentaroCues", it) },
                )

                val results = chain.align(windows) { i, n ->
                    onProgress(0.3f + 0.7f * i / max(1, n))
                }

                // 4) STT words → file cues.
                return@withContext merge(words, cueOf, cues, plans, results)
            } catch (e: CancellationException) {
                // Same as above: cancellation must not end in the fallback result.
                throw e
            } catch (e: Exception) {
                Log.w("RentaroCues", "alignment failed, keeping the file timing", e)
                return@withContext none
            }
        }
    }

    class Result(
        val words: List<TWord>,                  // either the aligned timing, or the original
        val lowConfidenceIds: Set<String>,       // words for which STT is not trusted
        val cues: Int,
        val aligned: Int,                        // how many cues took the STT timing
        val attempted: Boolean,
    )

    companion object {
        private const val TAG = "RentaroCues"

        /** How far (ms) outside a cue an STT word start may fall and still count for that cue. */
        const val TOLERANCE_MS = 1500L

        /** Padding (ms) around a cue in its window. */
        private const val PAD_MS = 400L

        /** Maximum length (ms) of one window. */
        private const val MAX_WINDOW_MS = 150_000L

        /**
         * Share of a cue's words whose STT start must fall within TOLERANCE_MS of the cue
         * for the cue to take the STT timing.
         */
        const val AGREE_SHARE = 0.6

        /**
         * Groups consecutive cues that have words into planned windows. Each cue is padded
         * by PAD_MS; a window is extended by the next cue as long as it stays within
         * MAX_WINDOW_MS from its start. Cues without words are skipped.
         */
        internal fun planCueWindows(cues: List<CueSpan>, cueOf: List<Int>, totalMs: Long): List<Plan> {
            // Word indices per cue, kept in word order; cue indices absent from cueOf get no plan.
            val byCue = LinkedHashMap<Int, MutableList<Int>>()
            cueOf.forEachIndexed { i, c -> byCue.getOrPut(c) { mutableListOf() }.add(i) }

            val plans = mutableListOf<Plan>()
            var cur: Plan? = null
            var prevEnd = 0L
            for (ci in cues.indices) {
                val wordsC = byCue[ci]
                if (wordsC.isNullOrEmpty()) continue   // cue without words
                val cs = cues[ci]
                // Right border: cue end plus padding, clipped to the track length when known.
                val end = if (totalMs > 0) min(totalMs, cs.endMs + PAD_MS) else cs.endMs + PAD_MS
                var extended = false
                cur?.let {
                    // Window length is measured from the window start, not the cue: a window
                    // starting at 0 cannot take a cue whose padded end is 150_400.
                    if (end - it.startMs <= MAX_WINDOW_MS) {
                        it.endMs = max(it.endMs, end)
                        it.wordIdx.addAll(wordsC)
                        prevEnd = cs.endMs
                        extended = true
                    } else {
                        plans.add(it)   // the cue does not fit: close this window and start the next
                    }
                }
                if (!extended) {
                    // Left border: padded cue start, not before the previous cue's end, never after the cue start.
                    val start = min(max(0L, max(prevEnd, cs.startMs - PAD_MS)), cs.startMs)
                    // The track-length clip can put end at or before start; end is then forced to
                    // start + 1 so the chunk length stays positive.
                    cur = Plan(start, max(start + 1, end), wordsC.toMutableList())
                    prevEnd = cs.endMs
                }
            }
            cur?.let { plans.add(it) }
            return plans
        }

        /**
         * Takes the STT word timings back to the file words: a cue whose words all got a timing
         * and where at least AGREE_SHARE of them start within TOLERANCE_MS of the cue takes
         * those timings; the other cues keep the file timing.
         */
        internal fun merge(
            words: List<TWord>,
            cueOf: List<Int>,
            cues: List<CueSpan>,
            plans: List<Plan>,
            results: List<Alignment.WindowResult>,
        ): Result {
            // STT timing of one word and its confidence flag.
            class WordTiming(val startMs: Long, val endMs: Long, val lowConfidence: Boolean)

            // word index → its STT timing, from the result of its planned window
            val matched = HashMap<Int, WordTiming>()
            val lowConf = HashSet<Int>()
            // Results are matched to plans only by exact window start; if two results share a
            // start, associateBy keeps the last.
            val byStart = results.associateBy { it.windowStartMs }
            for (p in plans) {
                val r = byStart[p.startMs]
                lowConf.addAll(p.wordIdx)
                // A plan whose result is missing, came from "vad", or has a different word count
                // contributes no timings, but its words stay in lowConf, so their cue is marked
                // low-confidence unless it is confirmed.
                if (r == null || r.source == "vad" || r.words.size != p.wordIdx.size) continue
                // result words match the plan's words by index
                p.wordIdx.forEachIndexed { i, wi ->
                    val mw = r.words[i]
                    matched[wi] = WordTiming(mw.startMs, mw.endMs, mw.lowConfidence)
                }
            }

            // Timings are edited on a mutable copy; the input words are only copied at the end.
            val out = words.map { TimedWord(it.text, it.startMs, it.endMs) }.toMutableList()
            val lowConfIds = HashSet<Int>()
            var aligned = 0
            val byCue = LinkedHashMap<Int, MutableList<Int>>()
            cueOf.forEachIndexed { wi, ci -> byCue.getOrPut(ci) { mutableListOf() }.add(wi) }

            for ((ci, idxs) in byCue) {
                // Every value in cueOf must be a valid index into cues, or this throws and the
                // whole alignment falls back to the file timing.
                val cs = cues[ci]
                val ws = cs.startMs - TOLERANCE_MS
                val we = cs.endMs + TOLERANCE_MS
                // Confirmed cue: every word has an STT timing and enough of them start
                // within the tolerance window of the cue.
                val hits = idxs.map { matched[it] }
                val inWindow = hits.count { it != null && it.startMs in ws..we }
                val confirmed =
                    hits.all { it != null } && inWindow.toDouble() / idxs.size >= AGREE_SHARE
                if (!confirmed) {
                    // if any word of the cue was sent for alignment, the whole cue is marked low-confidence
                    if (idxs.any { it in lowConf }) lowConfIds.addAll(idxs)
                    continue
                }
                aligned++
                for ((j, wi) in idxs.withIndex()) {
                    val mw = hits[j]!!
                    // The STT start is clamped into the cue widened by TOLERANCE_MS on both sides.
                    val s = mw.startMs.coerceIn(ws, we)
                    out[wi].startMs = s
                    // End is at least 60 ms after the start and at most 2000 ms past the cue end;
                    // STT end 900 with start 880 becomes 940.
                    out[wi].endMs = min(max(mw.endMs, s + 60), cues[ci].endMs + 2000)
                    // words the STT flagged as low confidence
                    if (mw.lowConfidence) lowConfIds.add(wi)
                }
            }
            // Keep the words from overlapping, in word order.
            Alignment.enforceNoOverlap(out)
            // Within one cue, close small gaps (under 120 ms) between neighbouring words.
            for (i in 0 until out.size - 1) {
                val gap = out[i + 1].startMs - out[i].endMs
                // Example: end 1_000, next start 1_080 gives end 1_079; gaps across cues stay
                // open.
                if (gap in 1 until 120 && cueOf[i] == cueOf[i + 1]) out[i].endMs = out[i + 1].startMs - 1
            }

            return Result(
                words = words.mapIndexed { i, w ->
                    w.copy(startMs = out[i].startMs, endMs = max(out[i].endMs, out[i].startMs + 1))
                },
                lowConfidenceIds = lowConfIds.map { words[it].id }.toSet(),
                cues = byCue.size,
                aligned = aligned,
                attempted = true,
            )
        }
    }

    /** One planned window: its bounds and the indices of the words in it. */
    internal class Plan(var startMs: Long, var endMs: Long, val wordIdx: MutableList<Int>)
}
