package com.rentaro.media.stt

import android.content.Context
import android.net.Uri
import com.rentaro.core.align.RealignPlan
import com.rentaro.core.model.TWord
import com.rentaro.media.audio.AudioExtractor
import com.rentaro.media.audio.wav
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Re-times a subset of a project's captions through the speech-to-text relay. Timing only, it never
 * edits text: each changed region is sent as one relay window and the accepted word timings are
 * returned keyed by original word id.
 */
class CaptionRealigner(
    private val context: Context,
    private val config: SttConfig = SttConfig(),
    accessToken: suspend () -> String,
) {
    private val transport: SttTransport = OkHttpSttTransport(accessToken, config)

    /** When set, replaces the live transport. */
    @Volatile var transportOverride: SttTransport? = null

    /** Receives one line per alignment decision. */
    @Volatile var log: ((String) -> Unit)? = null

    /** Accepted word id to new timing, the result source per window start, and whether the service was out. */
    class Outcome(val timing: Map<String, RealignPlan.Timed>, val sources: List<Pair<Long, String>>, val outage: Boolean)

    /**
     * Re-time just [regions] and return the accepted timing, keyed by original word id. Empty
     * [regions] is a no-op and returns an empty outcome. Only accepted words are returned.
     */
    suspend fun realignRegions(
        source: File, workDir: File, regions: List<RealignPlan.Region>,
    ): Outcome {
        /**
         * Returning here means no audio is extracted for an empty request.
         */
        if (regions.isEmpty()) return Outcome(emptyMap(), emptyList(), false)
        return lock.withLock {
        val audio = extract(source, workDir)
        val rate = audio.pcm.sampleRate

        // One relay window per region.
        val windows = ArrayList<Alignment.Window>()
        val windowWav = ArrayList<ByteArray>()
        val windowChunks = ArrayList<SttProtocol.Chunk>()
        val windowWords = ArrayList<List<TWord>>()
        for (r in regions) {
            // i is this region's index in all four parallel lists, which grow together. The chunk
            // and the window both refer to it.
            val i = windowWav.size
            // Millisecond bounds become sample positions. At 16000 Hz, 1500..2250 ms gives offset
            // 24000 and count 12000. The count is at least one, so an empty or reversed range
            // still yields a window.
            val offset = r.range.t0 * rate / 1000
            val count = (((r.range.t1 - r.range.t0) * rate) / 1000).toInt().coerceAtLeast(1)
            windowWav += withContext(Dispatchers.IO) { audio.pcm.wav(offset, count, audio.gain) }
            windowChunks += SttProtocol.Chunk(i, offset, count, 0)
            windows += Alignment.Window(r.range.t0, r.range.t1 - r.range.t0, listOf(i), listOf(r.words.map { it.text }))
            windowWords += r.words
        }
        // Concurrency capped at 2, chunk count limited to this request's windows.
        val sequential = config.copy(alignConcurrency = 2, maxScribeWindows = windows.size)
        /**
         * Each window uploads the WAV cut for its one chunk, and retries get no alternative
         * uploads.
         */
        val outcome = AlignChain(
            transportOverride ?: transport, sequential,
            windowChunks, audio.speechRegions,
            wavFor = { windowWav[it.first()] }, // the original region, tight to its words
            sttTimestamps = { emptyList() },
            log = { line -> this.log?.invoke(line) },
            chunkDurMsOverride = windows.maxOf { it.durMs },
        ).align(windows)

        // Map the window results back to the original word ids.
        val timing = timingFrom(windows.map { it.startMs }, windowWords, outcome) { this.log?.invoke(it) }
        /**
         * Outage is judged from the first window result that carries an upstream value.
         */
        return Outcome(timing, outcome.map { it.windowStartMs to it.source }, AlignChain.isServiceOutage(outcome.firstNotNullOfOrNull { it.upstream }))
        }
    }

    /** Last extracted audio and the source key it was extracted from. */
    private var cached: ExtractedAudio? = null
    private var cachedFor: String? = null
    private val lock = Mutex()

    private suspend fun extract(source: File, workDir: File): ExtractedAudio = run {
        val key = "${source.absolutePath}:${source.length()}"
        // This return hands back the cached audio; the caller already holds the lock.
        cached?.let { if (cachedFor == key) return it }
        // The previous audio is closed before a new extraction replaces it.
        cached?.pcm?.close()
        workDir.mkdirs()
        AudioExtractor(context).extract(Uri.fromFile(source), File(workDir, "realign16k.wav")).also {
            cached = it
            cachedFor = key
        }
    }

    companion object {
        /**
         * Maps each window result back to its words by index. Results from "vad" or with a word
         * count different from the window's are reported through [say] and skipped.
         */
        internal fun timingFrom(windowStarts: List<Long>, wordsPer: List<List<TWord>>,
                       results: List<Alignment.WindowResult>,
                       say: (String) -> Unit = {}): Map<String, RealignPlan.Timed> {
            // Results are matched to regions by start time. If two regions share a start, the
            // later index wins, and a result with an unknown start is skipped.
            val index = windowStarts.withIndex().associate { (i, s) -> s to i }
            val out = HashMap<String, RealignPlan.Timed>()
            for (w in results) {
                val words = wordsPer[index[w.windowStartMs] ?: continue]
                // Timings are copied by position, so a result with a different word count cannot
                // be assigned to words.
                if (w.source == "vad" || w.words.size != words.size) {
                    say("[realign] no improvement for region @${w.windowStartMs}ms ${w.source}")
                    continue
                }
                for ((i, orig) in words.withIndex()) {
                    val got = w.words[i]
                    out[orig.id] = RealignPlan.Timed(got.startMs, got.endMs, got.lowConfidence)
                }
            }
            return out
        }
    }
}
