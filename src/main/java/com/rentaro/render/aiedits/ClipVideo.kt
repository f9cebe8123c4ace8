package com.rentaro.render.aiedits

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import java.io.File
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max

/** one source, decoded onto its own texture; frames arrive as the times we asked for */
class ClipVideo(
    private val path: String,
    handlerThread: HandlerThread,
    /** force the software decoder */
    software: Boolean = false,
    /** ask for the decoder's fastest operating rate and real-time priority */
    fast: Boolean = false,
    /** set the operating rate to the fastest the decoder lists for this size, instead */
    rate: Boolean = false,
    /** run ahead: pick the decoder Media3 would, keep the decoder's input filled and allow [prefetch] */
    private val ahead: Boolean = false,
) {
    private val extractor = MediaExtractor()
    private val arrived = Semaphore(0)
    private val info = MediaCodec.BufferInfo()
    val texMatrix = FloatArray(16)

    /** set once decoding threw; nothing is decoded after that */
    var failed = false
        private set

    /**
     * glGenTextures needs a current GL context, so the constructor must run on the GL thread.
     * [release] has the same requirement.
     */
    val tex: Int = IntArray(1).also { GLES20.glGenTextures(1, it, 0) }[0].also { t ->
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, t)
        for ((k, v) in listOf(
            GLES20.GL_TEXTURE_MIN_FILTER to GLES20.GL_LINEAR,
            GLES20.GL_TEXTURE_MAG_FILTER to GLES20.GL_LINEAR,
            GLES20.GL_TEXTURE_WRAP_S to GLES20.GL_CLAMP_TO_EDGE,
            GLES20.GL_TEXTURE_WRAP_T to GLES20.GL_CLAMP_TO_EDGE,
        )) GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, k, v)
    }
    private val st = SurfaceTexture(tex).apply {
        // Frame-available callbacks run on handlerThread, not the caller's thread.
        setOnFrameAvailableListener({ arrived.release() }, Handler(handlerThread.looper))
    }
    private val surface = Surface(st)
    val rotation: Int
    val width: Int
    val height: Int
    /** half a frame, at this source's own rate; a time counts as the frame asked for within this */
    val halfFrameUs: Long

    // the last frame latched onto the texture
    private var curPts = Long.MIN_VALUE
    // an output buffer [preroll] kept for the next pull
    private var heldIndex = -1
    private var heldPts = 0L
    private var ended = false
    private var inputDone = false
    // counters for the log in [release]
    private var asked = 0; private var seeks = 0; private var shown = 0; private var dropped = 0
    private var spentNs = 0L

    private val codec: MediaCodec

    init {
        try {
        extractor.setDataSource(path)
        // Only the first video track is used. Having none throws.
        val t = (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
        } ?: error("no video track")
        extractor.selectTrack(t)
        val fmt = extractor.getTrackFormat(t)
        rotation = if (fmt.containsKey(MediaFormat.KEY_ROTATION)) fmt.getInteger(MediaFormat.KEY_ROTATION) else 0
        width = if (fmt.containsKey(MediaFormat.KEY_WIDTH)) fmt.getInteger(MediaFormat.KEY_WIDTH) else 0
        height = if (fmt.containsKey(MediaFormat.KEY_HEIGHT)) fmt.getInteger(MediaFormat.KEY_HEIGHT) else 0
        // A missing frame rate, or one that is not stored as an integer, falls back to 30.
        val fps = runCatching { fmt.getInteger(MediaFormat.KEY_FRAME_RATE) }.getOrNull() ?: 30
        // Example: 30 fps gives 500000 / 30 = 16666 µs. The clamp keeps a rate of 0 from dividing
        // by zero.
        halfFrameUs = 500_000L / fps.coerceIn(1, 240)
        val want = if (ahead) decoderLikeMedia3(fmt) else null
        codec = try {
            start(want ?: decoderFor(fmt, software), fmt, fast, rate)
        } catch (e: Exception) {
            // With no Media3-style choice, the usual decoder has already failed and nothing else
            // is left to try.
            if (want == null) throw e
            Log.w(TAG, "clip decoder $want: ${e.message}; the usual one")
            // fmt is the same object, so operating-rate keys set by the failed attempt are still
            // on it.
            start(decoderFor(fmt, software), fmt, fast, rate)
        }
        } catch (e: Exception) {
            runCatching { extractor.release() }
            runCatching { surface.release() }; runCatching { st.release() }
            GLES20.glDeleteTextures(1, intArrayOf(tex), 0)
            throw e
        }
        Matrix.setIdentityM(texMatrix, 0)
    }

    /** where [preroll] last seeked to, until a frame is shown */
    private var primedUs = Long.MIN_VALUE

    /** true once the decoder has put out its last frame */
    val atEnd: Boolean get() = ended

    /** the frame from the source that covers [us]; seeks when asked back, pulls when asked
     *  on. true when a frame is on the texture */
    fun frameAt(us: Long): Boolean {
        val t0 = System.nanoTime()
        asked++
        try {
            return frameAt0(us)
        } finally {
            spentNs += System.nanoTime() - t0
        }
    }

    private fun frameAt0(us: Long): Boolean {
        if (failed) return false
        // Within half a frame of the shown frame the texture already holds the answer, so nothing
        // is decoded.
        if (curPts != Long.MIN_VALUE && abs(us - curPts) <= halfFrameUs) return true
        // [prefetch] let go of a frame this time still needs; seek back for it
        val skipped = lastDropped
        // [prefetch] dropped a frame newer than the shown one that still covers this time. Only a
        // seek gets it back, because it was never rendered.
        if (skipped != Long.MIN_VALUE && skipped > curPts && skipped + halfFrameUs >= us) seek(us)
        // seek unless a preroll already covers this time or the shown frame is close behind it;
        // past the end, the last frame stays
        if ((curPts != Long.MIN_VALUE || primedUs == Long.MIN_VALUE || us !in primedUs..primedUs + 1_500_000) &&
            (curPts == Long.MIN_VALUE || us < curPts - halfFrameUs || us > curPts + 1_500_000 || ended && us > curPts)
        ) {
            // Within 1.5 s past the last frame of an ended source, the last frame stays on the
            // texture instead of seeking.
            if (ended && us > curPts && curPts != Long.MIN_VALUE && us <= curPts + 1_500_000) return true
            seek(us)
        }
        // a frame already shown counts even when the pull came back empty
        return pump(2_000) { it + halfFrameUs >= us } != null || curPts != Long.MIN_VALUE
    }

    /** the next frame off the decoder; null when none comes within [waitMs] or the source ran out */
    fun nextFrame(waitMs: Long = 2_000): Long? = if (failed || ended) null else pump(waitMs) { true }

    /** move on to the frame covering [us]; true when the shown frame already does or the
     *  decoder delivers one in time */
    fun onTo(us: Long, waitMs: Long = 2_000): Boolean {
        if (failed) return false
        // onTo never goes back; a shown frame at or past the time counts.
        if (curPts != Long.MIN_VALUE && curPts + halfFrameUs >= us) return true
        // past the end there is nothing more to pull
        if (ended) return false
        return pump(waitMs) { it + halfFrameUs >= us } != null
    }

    /** seek before the first pull when the clip starts past zero */
    fun startAt(us: Long) { if (us > 0) seek(us) }

    /** the next frame [keep] accepts; frames it refuses are decoded and let go */
    fun next(waitMs: Long = 2_000, keep: (Long) -> Boolean): Long? =
        if (failed || ended) null else pump(waitMs, keep)

    /** pull frames until one is accepted, we run out, or the wait runs out */
    private fun pump(waitMs: Long, take: (Long) -> Boolean): Long? {
        // Example: waitMs 2000 gives a deadline 2,000,000,000 ns away.
        val deadline = System.nanoTime() + waitMs * 1_000_000
        try { while (System.nanoTime() < deadline) {
            if (queued.isNotEmpty()) {
                // a frame [prefetch] already rendered; latch it before pulling anything new
                val pts = latchQueued() ?: return null
                if (take(pts)) {
                    primedUs = Long.MIN_VALUE; lastDropped = Long.MIN_VALUE; if (ahead) feed()
                    return pts
                }
                continue
            }
            val outIdx: Int; val pts: Long
            // A frame held by [preroll] is used before anything is dequeued.
            if (heldIndex >= 0) { outIdx = heldIndex; pts = heldPts; heldIndex = -1 }
            else {
                // running ahead, fill every free input buffer; otherwise one sample per turn
                if (ahead) feed()
                else if (!inputDone) {
                    val inIdx = codec.dequeueInputBuffer(2_000)
                    if (inIdx >= 0) {
                        val inBuf = codec.getInputBuffer(inIdx)!!
                        val len = extractor.readSampleData(inBuf, 0)
                        if (len < 0) { codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true }
                        else { codec.queueInputBuffer(inIdx, 0, len, extractor.sampleTime, 0); extractor.advance() }
                    }
                }
                outIdx = codec.dequeueOutputBuffer(info, 2_000)
                // Negative results are try-again or format and buffer changes. The loop retries
                // until the deadline.
                if (outIdx < 0) continue
                if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // End of stream gives no frame. [ended] stays set until the next seek.
                    codec.releaseOutputBuffer(outIdx, false); ended = true; return null
                }
                pts = info.presentationTimeUs
            }
            if (take(pts)) {
                codec.releaseOutputBuffer(outIdx, true)
                // One permit per rendered frame comes from the listener on handlerThread. If that
                // looper were the calling thread, the release could not run while this waits, and
                // every wait would time out.
                if (!arrived.tryAcquire(1_000, TimeUnit.MILLISECONDS)) {
                    Log.w(TAG, "clip frame at $pts did not come")
                    return null
                }
                // updateTexImage must come after the frame arrives, or it latches the older image.
                // The transform matrix belongs to the latched frame, so it is read right after.
                st.updateTexImage()
                st.getTransformMatrix(texMatrix)
                curPts = pts
                primedUs = Long.MIN_VALUE; lastDropped = Long.MIN_VALUE; shown++
                // refill the input while this frame is drawn
                if (ahead) feed()
                return pts
            }
            // refused: let it go without rendering it
            codec.releaseOutputBuffer(outIdx, false); dropped++
        }} catch (e: Exception) { Log.w(TAG, "clip decode: ${e.message}"); failed = true }
        return null
    }

    /** hand the decoder every input buffer it has free, without waiting for one */
    private fun feed() { while (!inputDone) {
        // Zero timeout: feeding never blocks, it stops at the first busy moment.
        val inIdx = codec.dequeueInputBuffer(0)
        if (inIdx < 0) return
        val inBuf = codec.getInputBuffer(inIdx)!!
        val len = extractor.readSampleData(inBuf, 0)
        // The end-of-stream flag is queued once. inputDone stops feeding until a seek clears it.
        if (len < 0) { codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true }
        else { codec.queueInputBuffer(inIdx, 0, len, extractor.sampleTime, 0); extractor.advance() }
    } }

    /** seek to [us] and decode toward it before the first pull, holding the first frame that
     *  covers it */
    fun preroll(us: Long) {
        // Priming applies only before the first frame is shown. After that, [frameAt] handles
        // seeks.
        if (failed || curPts != Long.MIN_VALUE) return
        try {
            // only seek when not already primed at or before this time
            if (primedUs == Long.MIN_VALUE || us < primedUs) { seek(us); primedUs = us }
            feed()
            while (heldIndex < 0 && !ended) {
                val outIdx = codec.dequeueOutputBuffer(info, 0)
                // Preroll never waits. Whatever has not decoded yet is left for the first pull.
                if (outIdx == MediaCodec.INFO_TRY_AGAIN_LATER) break
                if (outIdx < 0) continue
                if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    codec.releaseOutputBuffer(outIdx, false); ended = true; return
                }
                // Frames from the sync sample up to half a frame before the primed time are let
                // go.
                if (info.presentationTimeUs + halfFrameUs < primedUs) {
                    codec.releaseOutputBuffer(outIdx, false); dropped++; continue
                }
                heldIndex = outIdx; heldPts = info.presentationTimeUs
            }
        } catch (e: Exception) { Log.w(TAG, "clip preroll: ${e.message}"); failed = true }
    }

    /** frames [prefetch] rendered to the surface, waiting to be latched */
    private val queued = ArrayDeque<Long>()
    /** the last frame [prefetch] let go, so [frameAt] can seek back for it */
    private var lastDropped = Long.MIN_VALUE

    /** when running ahead, decode on to the first frame that covers [nextUs] and render it,
     *  so the next pull only has to latch it */
    fun prefetch(nextUs: Long) {
        // At most one frame is in flight, and only after a first frame is shown.
        if (!ahead || failed || ended || queued.isNotEmpty() || heldIndex >= 0 || curPts == Long.MIN_VALUE) return
        try { feed()
            while (true) {
                val outIdx = codec.dequeueOutputBuffer(info, 0)
                if (outIdx == MediaCodec.INFO_TRY_AGAIN_LATER) break
                if (outIdx < 0) continue
                if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    codec.releaseOutputBuffer(outIdx, false); ended = true; return
                }
                val pts = info.presentationTimeUs
                if (pts + halfFrameUs < nextUs) {
                    codec.releaseOutputBuffer(outIdx, false); dropped++; lastDropped = pts; continue
                }
                // Exactly one frame is rendered ahead. Its pts waits in [queued] until
                // [latchQueued] takes its permit.
                codec.releaseOutputBuffer(outIdx, true); queued.addLast(pts); feed(); break
            }
        } catch (e: Exception) { Log.w(TAG, "clip prefetch: ${e.message}"); failed = true }
    }

    /** draw the queued frame onto the texture, the only place a queued frame becomes one */
    private fun latchQueued(): Long? {
        val pts = queued.removeFirstOrNull() ?: return null
        if (!arrived.tryAcquire(1_000, TimeUnit.MILLISECONDS)) {
            Log.w(TAG, "clip frame at $pts did not come"); return null
        }
        st.updateTexImage(); st.getTransformMatrix(texMatrix); curPts = pts; shown++
        return pts
    }

    private fun seek(us: Long) {
        // frames already rendered to the surface are latched before the flush
        while (queued.isNotEmpty()) latchQueued()
        lastDropped = Long.MIN_VALUE; heldIndex = -1; primedUs = Long.MIN_VALUE; seeks++
        extractor.seekTo(max(0L, us), MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        // The flush invalidates every output index, which is why heldIndex was cleared above.
        codec.flush()
        // Stale frame-available permits from before the flush would satisfy the next wait with no
        // new image behind them.
        inputDone = false; ended = false; arrived.drainPermits()
    }

    private fun start(name: String, fmt: MediaFormat, fast: Boolean, rate: Boolean): MediaCodec {
        // release the codec when it cannot be set up, and pass the error on
        val c = MediaCodec.createByCodecName(name)
        try {
        // Failures setting these keys are ignored, and the codec is configured anyway.
        if (fast) runCatching {
            // the fastest rate and real-time priority
            fmt.setInteger(MediaFormat.KEY_OPERATING_RATE, Short.MAX_VALUE.toInt())
            fmt.setInteger(MediaFormat.KEY_PRIORITY, 0)
        } else if (rate) runCatching {
            // the fastest rate the decoder lists for this size
            val caps = c.codecInfo.getCapabilitiesForType(fmt.getString(MediaFormat.KEY_MIME)!!).videoCapabilities
            // No rate is set when the size is unknown (0) or not supported.
            val ceiling = if (caps != null && width > 0 && height > 0 &&
                caps.isSizeSupported(width, height)) caps.getSupportedFrameRatesFor(width, height).upper
            else null
            if (ceiling != null && ceiling > 0.0) fmt.setFloat(MediaFormat.KEY_OPERATING_RATE, ceiling.toFloat())
        }
        c.configure(fmt, surface, null, 0); c.start()
        Log.i(TAG, "clip decoder: $name"); return c
        } catch (e: Exception) { runCatching { c.release() }; throw e }
    }

    /** the first decoder for this type, leaving out aliases and secure ones, that takes the
     *  format, else the first of them; null when there is none */
    private fun decoderLikeMedia3(fmt: MediaFormat): String? = runCatching {
        val mime = fmt.getString(MediaFormat.KEY_MIME)!!
        val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        val usable = list.codecInfos.filter { info ->
            !info.isEncoder &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !info.isAlias) &&
                !info.name.endsWith(".secure") &&
                info.supportedTypes.any { it.equals(mime, ignoreCase = true) }
        }
        // Decoders that accept the format come first, then any usable one. A query that throws
        // counts as not accepting.
        usable.firstOrNull { info ->
            runCatching { info.getCapabilitiesForType(mime).isFormatSupported(fmt) }.getOrDefault(false)
        }?.name ?: usable.firstOrNull()?.name
    }.getOrNull()

    private fun decoderFor(fmt: MediaFormat, software: Boolean): String {
        fun isHardwareDecoder(info: MediaCodecInfo): Boolean =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) info.isHardwareAccelerated
            else !info.name.startsWith("OMX.google.") && !info.name.startsWith("c2.android.")

        val mime = fmt.getString(MediaFormat.KEY_MIME)!!
        val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        val candidates = list.codecInfos.filter { info ->
            !info.isEncoder && info.supportedTypes.any { it.equals(mime, ignoreCase = true) }
        }
        // At least MIN_HW_INSTANCES concurrent instances are required. Here a format query that
        // throws counts as accepting.
        if (!software) candidates.firstOrNull { info ->
            // a hardware decoder with room for enough instances that takes this format
            isHardwareDecoder(info) &&
                runCatching { info.getCapabilitiesForType(mime).maxSupportedInstances }.getOrDefault(0) >= MIN_HW_INSTANCES &&
                runCatching { info.getCapabilitiesForType(mime).isFormatSupported(fmt) }.getOrDefault(true)
        }?.let { Log.i(TAG, "clip decoder: ${it.name}"); return it.name }
        // With no decoder for this type, first() throws, and the constructor fails.
        val sw = candidates.firstOrNull { !isHardwareDecoder(it) } ?: candidates.first()
        Log.i(TAG, "clip decoder: ${sw.name}")
        return sw.name
    }

    fun release() {
        // asked > 0 keeps the average from dividing by zero.
        if (asked > 0) Log.i(TAG, "clip ${File(path).name.take(12)}: asked $asked times, " +
            "$shown frames shown, $dropped decoded and let go, $seeks seeks, " +
            "%.1f ms each time".format(spentNs / 1e6 / asked))
        // Each step is wrapped on its own so that one failure does not skip the rest. The codec
        // stops before its surface goes.
        runCatching { codec.stop() }; runCatching { codec.release() }
        runCatching { extractor.release() }
        runCatching { surface.release() }; runCatching { st.release() }
        GLES20.glDeleteTextures(1, intArrayOf(tex), 0)
    }

    private companion object {
        const val MIN_HW_INSTANCES = 4
        const val TAG = "RentaroClipVideo"
    }
}
