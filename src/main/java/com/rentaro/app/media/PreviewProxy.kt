package com.rentaro.app.media

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.util.Log
import com.rentaro.render.export.LocalExporter
import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * In-app proxy videos for the PREVIEW path: a lighter, downscaled copy of a clip that previews
 * render against, while the original stays untouched next to it.
 *
 * One file per source, named after it and marked done by a sibling `.done` file. Built lazily
 * on first [ensure]; later opens reuse it.
 */
object PreviewProxy {

    private const val SHORT_SIDE = 720
    private const val KEYFRAME_S = 0.2f // keyframe interval of the proxy, in seconds
    // Serializes proxy builds.
    private val lock = Mutex()

    /** The proxy file for this source. */
    fun fileFor(source: File): File = File(source.parentFile, "preview_${source.nameWithoutExtension}.mp4")
    private fun doneMark(source: File): File = File(source.parentFile, "preview_${source.nameWithoutExtension}.done")

    /**
     * Both checks are needed: the done mark is written only after a successful export, so a proxy
     * file left half-written by an interrupted build is never served.
     */
    fun isReady(source: File): Boolean = doneMark(source).exists() && fileFor(source).length() > 0

    /** The file to feed the PREVIEW player: the proxy once built, else the original (safe default). */
    fun previewFile(source: File): File = if (isReady(source)) fileFor(source) else source

    /** Is a proxy worth building for this source? Yes if its short side is over 1080, if its
     *  keyframes are more than 0.5 s apart, or if it cannot be inspected. */
    fun worthIt(source: File): Boolean = runCatching {
        val ex = MediaExtractor()
        try {
            ex.setDataSource(source.absolutePath)
            // With no video track, `first` throws and runCatching turns that into "worth it".
            val trackIndex = (0 until ex.trackCount).first {
                ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)!!.startsWith("video/")
            }
            val f = ex.getTrackFormat(trackIndex)
            val shortSide = minOf(f.getInteger(MediaFormat.KEY_WIDTH), f.getInteger(MediaFormat.KEY_HEIGHT))
            if (shortSide > 1080) return@runCatching true
            // Long-GOP check: distance from the first sync frame to the next one.
            ex.selectTrack(trackIndex)
            ex.seekTo(0, MediaExtractor.SEEK_TO_NEXT_SYNC)
            val k1 = ex.sampleTime
            // Seeking one microsecond past the first keyframe finds the next one; with none,
            // sampleTime does not move forward, so k2 <= k1.
            ex.seekTo(k1 + 1, MediaExtractor.SEEK_TO_NEXT_SYNC)
            val k2 = ex.sampleTime
            // sampleTime is in microseconds, so 500_000 is 0.5 s.
            k2 <= k1 || (k2 - k1) > 500_000 // no later keyframe, or keyframes more than 0.5 s apart
        } finally {
            ex.release()
        }
    }.getOrDefault(true)

    /**
     * Build (or return the existing) proxy. Returns the proxy file on success, the original
     * source when no proxy is worth building or the build fails.
     */
    suspend fun ensure(context: Context, source: File, width: Int, height: Int): File = lock.withLock {
        // Checked again under the lock so a caller that waited behind a build reuses its result.
        if (isReady(source)) return fileFor(source)
        if (!worthIt(source)) return source
        val out = fileFor(source)
        // Never upscales. Example: 1920x1080 gives 720/1080 = 0.667, so 1280x720. With a short
        // side of 720 or less, scale is 1 and the re-encode only shortens keyframe spacing to
        // KEYFRAME_S.
        val scale = minOf(1f, SHORT_SIDE.toFloat() / minOf(width, height).coerceAtLeast(1))
        val t0 = System.currentTimeMillis()
        val result = runCatching {
            LocalExporter(context).export(
                LocalExporter.Request(
                    source = Uri.fromFile(source),
                    output = out,
                    width = even(width * scale),
                    height = even(height * scale),
                    videoBitrate = 6_000_000,
                    keyframeIntervalS = KEYFRAME_S,
                )
            )
        }
        if (result.isFailure) {
            Log.w("RentaroProxy", "preview proxy failed", result.exceptionOrNull())
            // Drops the partial output; no done mark is written, so isReady stays false.
            out.delete()
            return source
        }
        doneMark(source).writeText((System.currentTimeMillis() - t0).toString())
        Log.i("RentaroProxy", "preview proxy ${out.length() / 1024} KB in ${System.currentTimeMillis() - t0} ms")
        out
    }

    /**
     * Rounds to the nearest even value, at least 2. Example: 1281.3 / 2 = 640.65, which rounds to
     * 641, giving 1282.
     */
    private fun even(v: Float): Int = (Math.round(v / 2f) * 2).coerceAtLeast(2)
}
