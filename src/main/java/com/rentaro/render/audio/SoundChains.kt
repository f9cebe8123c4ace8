package com.rentaro.render.audio

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import com.rentaro.core.audio.SoundSteps
import com.rentaro.core.model.Project
import com.rentaro.core.model.SoundChain
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The incremental cache of processed audio.
 *
 * The chain is applied one tool at a time, and every step's output is kept.
 * Adding a step processes only that step: everything before it is already
 * cached. Removing a step slices the cache upward.
 *
 * The float32 PCM is 16-bit quantised before it is stored.
 */
object SoundChains {
    private const val RATE = 48_000
    private const val VERSION = "sc1"
    private const val CACHE_MAX_BYTES = 400L * 1024 * 1024

    fun dir(context: Context): File = File(context.cacheDir, "sound").apply { mkdirs() }

    /** A file in *cacheDir* for the decoded PCM of *key*. */
    fun pcmCache(context: Context, key: String): File {
        val cache = File(context.cacheDir, "pcm").apply { mkdirs() }
        // Every character outside A–Z, a–z, 0–9 and "_" becomes "_".
        val clean = key.replace(Regex("[^A-Za-z0-9_]"), "_")
        return File(cache, "$clean.s16")
    }

    /** The source file of *mediaId* (the project's own source when null or "main") and its pcm key. */
    fun sourceOf(p: Project, mediaId: String?): Pair<File, String>? {
        if (mediaId == null || mediaId == "main") return File(p.sourcePath) to "main_${p.id}"
        val asset = p.timeline.media.firstOrNull { it.id == mediaId } ?: return null
        return File(asset.path) to "m_${asset.id}"
    }

    /**
     * Every input that changes the output goes into the key: the source's path, length and
     * modification time, the window and the first upTo steps. The "_upTo" suffix keeps each prefix
     * of one chain in its own file.
     */
    private fun key(src: File, chain: SoundChain, upTo: Int): String = listOf(
        VERSION, src.absolutePath, src.length(), src.lastModified(),
        chain.fromMs, chain.toMs, chain.steps.take(upTo).map { "${it.tool}:${it.opt}" }
    ).hashCode().toUInt().toString(16) + "_" + upTo

    fun cached(context: Context, src: File, chain: SoundChain): File? {
        // Only the full chain is checked here. The modification time is not touched and no lock is
        // taken.
        val f = File(dir(context), "${key(src, chain, chain.steps.size)}.s16")
        return f.takeIf { it.exists() && it.length() > 0 }
    }

    /**
     * Where a windowed chain begins, as a sample index into the source: the
     * window start floored to a frame, never negative.
     */
    fun startFrame(chain: SoundChain): Int =
        kotlin.math.floor(chain.fromMs / 1000.0 * RATE).toInt().coerceAtLeast(0)

    /**
     * Process *chain* against *src* and cache every step. Returns the finished
     * file, or null when nothing can be made (no source, nothing decoded).
     *
     * Resumes from the longest cached prefix: steps 1–3 cached means only step
     * four is ever processed.
     *
     * *progress* runs 0→1 over the steps still to be processed.
     *
     * Synchronized per (source, chain): concurrent calls for the same chain
     * wait for one pass instead of each repeating it.
     */
    fun make(
        context: Context, src: File, pcmFile: File, chain: SoundChain,
        progress: ((Float) -> Unit)? = null,
    ): File? = synchronized(locks.getOrPut(key(src, chain, chain.steps.size)) { Any() }) {
        makeLocked(context, src, pcmFile, chain, progress)
    }

    private fun makeLocked(
        context: Context, src: File, pcmFile: File, chain: SoundChain,
        progress: ((Float) -> Unit)?,
    ): File? {
        val d = dir(context)
        val n = chain.steps.size
        val target = File(d, "${key(src, chain, n)}.s16")
        if (target.exists() && target.length() > 0) {
            // Hits bump the modification time because prune deletes the oldest files first.
            target.setLastModified(System.currentTimeMillis()) // LRU: a played song stays warm
            return target
        }

        val t0 = System.currentTimeMillis()

        // Resume from the longest cached prefix.
        var done = 0
        // The full chain (i = n) was checked above, and 0 means no prefix, so only lengths 1 to
        // n-1 are tried, longest first.
        for (i in n - 1 downTo 1) {
            val f = File(d, "${key(src, chain, i)}.s16")
            if (f.exists() && f.length() > 0) { done = i; break }
        }

        // Build the starting buffer: a prefix's audio, or the window's rows of
        // the source-length pcm file read straight off disk.
        var cur: List<FloatArray>
        if (done > 0) cur = read(File(d, "${key(src, chain, done)}.s16"))
        else {
            val pcm = Pcm.of(src, pcmFile) ?: return null
            try {
                // Raw, but only the part the chain will touch.
                val from = startFrame(chain).coerceAtMost(pcm.frames)
                val to = min(pcm.frames,
                    ceil(chain.toMs / 1000.0 * RATE).toInt()).coerceAtLeast(from)
                // A window that starts at or past the end of the source yields nothing.
                if (to <= from) return null
                cur = listOf(
                    FloatArray(to - from) { pcm.left(from + it) },
                    FloatArray(to - from) { pcm.right(from + it) },
                )
            } finally {
                pcm.close()
            }
        }

        // An unreadable prefix file reads back as an empty list.
        if (cur.isEmpty() || cur[0].isEmpty()) return null
        val start = cur
        val mono = channels(src) == 1
        // Cache every step: this song may grow a step, and when it does the prefix
        // is already on disk.
        for (i in done until n) {
            // Each remaining step gets an equal share of the 0→1 range. With done = 1 and n = 3,
            // step 1 reports 0 to 0.5 and step 2 reports 0.5 to 1.
            val lo = (i - done) / (n - done).toFloat()
            val hi = (i - done + 1) / (n - done).toFloat()
            // Quantised as it is stored, so later steps see what a resumed chain reads back.
            cur = quantised(SoundSteps.apply(cur, RATE, chain.steps[i], mono) { step ->
                progress?.invoke(lo + (hi - lo) * step.toFloat())
            })
            write(File(d, "${key(src, chain, i + 1)}.s16"), cur)
        }
        Log.i(TAG, "made ${chain.processed} on ${src.name} (${start[0].size / RATE.toFloat()} s) " +
            "in ${System.currentTimeMillis() - t0} ms from step $done")
        prune(d)
        return target
    }

    /**
     * Returns 2 when there is no audio track, the track has no channel count, or the extractor
     * throws.
     */
    fun channels(src: File): Int {
        val ex = MediaExtractor()
        return try {
            ex.setDataSource(src.absolutePath)
            (0 until ex.trackCount).map(ex::getTrackFormat)
                .firstOrNull { it.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }
                ?.getInteger(MediaFormat.KEY_CHANNEL_COUNT) ?: 2
        } catch (e: Exception) { 2 } finally { ex.release() }
    }

    private fun quantised(chs: List<FloatArray>): List<FloatArray> =
        chs.map { ch -> FloatArray(ch.size) { s16(ch[it]) / 32768f } }

    private fun write(f: File, chs: List<FloatArray>) {
        // Atomic through a sibling: a reader never sees a half-written file.
        val tmp = File(f.path + ".tmp")
        // Mono audio is written as identical left and right channels.
        val l = chs[0]; val r = if (chs.size > 1) chs[1] else chs[0]
        java.io.BufferedOutputStream(tmp.outputStream(), 1 shl 16).use { out ->
            val buf = ByteArray(4096 * 4); var i = 0
            while (i < l.size) {
                val k = minOf(4096, l.size - i)
                for (j in 0 until k) {
                    val a = s16(l[i + j]); val b = s16(r[i + j])
                    // Frames are interleaved left then right, each sample 16-bit little-endian, so
                    // 4 bytes per frame. The buffer holds 4096 frames.
                    buf[j * 4] = a.toByte(); buf[j * 4 + 1] = (a shr 8).toByte()
                    buf[j * 4 + 2] = b.toByte(); buf[j * 4 + 3] = (b shr 8).toByte()
                }
                out.write(buf, 0, k * 4); i += k
            }
        }
        tmp.renameTo(f)
    }

    /**
     * The value is clamped to ±1, then scaled by 32768, the scale Pcm reads with, rounded and
     * capped at 32767, so a quantised sample is stored unchanged. For example, 0.5 becomes 16384.
     */
    private fun s16(v: Float) = (v.coerceIn(-1f, 1f) * 32768f).roundToInt().coerceAtMost(Short.MAX_VALUE.toInt())

    private fun read(f: File): List<FloatArray> {
        val pcm = Pcm.raw(f) ?: return emptyList()
        try {
            val l = FloatArray(pcm.frames) { pcm.left(it) }
            val r = FloatArray(pcm.frames) { pcm.right(it) }
            return listOf(l, r)
        } finally {
            pcm.close()
        }
    }

    private fun prune(d: File) {
        // Pruning runs only above 400 MiB. It then deletes the least recently modified files until
        // the total is at most 300 MiB, so it does not run again on every call.
        val files = d.listFiles()?.filter { it.name.endsWith(".s16") } ?: return
        var total = files.sumOf { it.length() }
        if (total <= CACHE_MAX_BYTES) return
        for (f in files.sortedBy { it.lastModified() }) {
            if (total <= CACHE_MAX_BYTES * 3 / 4) break
            total -= f.length(); f.delete()
        }
    }

    private const val TAG = "RentaroSound"
    /** make() is synchronized per chain: concurrent previews of one song share one pass. */
    private val locks = ConcurrentHashMap<String, Any>()
}
