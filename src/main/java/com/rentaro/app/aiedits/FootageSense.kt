package com.rentaro.app.aiedits

import android.content.Context
import android.util.Base64
import android.util.Log
import com.rentaro.core.model.Project
import com.rentaro.render.aiedits.EditsEngine
import com.rentaro.render.aiedits.GlFrameReader
import java.nio.ByteBuffer
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * The two cheap reads the Edits pass needs from the footage, a brightness
 * track and a cut series, taken in one decode pass.
 */
object FootageSense {
    private const val TAG = "RentaroEdits"

    private const val LIGHT_MAX_SAMPLES = 300
    private const val LIGHT_MAX_FRAMES = 3600
    private const val LIGHT_PX = 12        // pixels per side of one brightness cell
    const val LIGHT_COLS = 16
    const val LIGHT_ROWS = 24

    const val CUT_FPS = 30                 // rate of the fixed grid the cut series is resampled to
    private const val CUT_SUB = 4          // pixels per side of one cut grid cell
    const val CUT_W = 32
    const val CUT_H = 18
    private const val CUT_MAX_SEC = 3600.0

    private const val SHEET_COLS = 8
    private const val SHEET_ROWS = 4
    private const val WAIT_MS = 10_000L

    /**
     * The duration is kept in tenths of a second, so 12,340 ms becomes 123.
     */
    fun lightKey(p: Project) = "l1:${p.id}:${Math.round(p.durationMs / 100.0)}"
    fun cutsKey(p: Project) = "c1:${p.id}:${Math.round(p.durationMs / 100.0)}"

    // The stored read is trusted only while the clip it read is the clip
    // there is: per project, and within a tenth of a second.
    fun lightOf(p: Project): JSONObject? {
        val s = p.aiEdit.light ?: return null
        val o = runCatching { JSONObject(s) }.getOrNull() ?: return null
        return if (o.optString("key") == lightKey(p)) o.optJSONObject("track") else null
    }

    fun cutsOf(p: Project): JSONArray? {
        val s = p.aiEdit.cuts ?: return null
        val o = runCatching { JSONObject(s) }.getOrNull() ?: return null
        return if (o.optString("key") == cutsKey(p)) o.optJSONArray("times") else null
    }

    /**
     * Brightness samples per second: at most one a second, and at most
     * LIGHT_MAX_SAMPLES over the whole clip.
     */
    fun lightFps(durSec: Double): Double =
        minOf(1.0, LIGHT_MAX_SAMPLES / maxOf(durSec, 1.0))

    /**
     * A 10 s clip gives fps 1.0 and 11 samples, from 0 through the end. A 600 s clip gives fps 0.5
     * and 301 samples, held to 300.
     */
    fun lightCount(durSec: Double): Int =
        (Math.floor(durSec * lightFps(durSec)).toInt() + 1).coerceIn(1, LIGHT_MAX_SAMPLES)

    class Result(val light: JSONObject?, val cuts: JSONArray?, val frames: Int, val ms: Long)

    /**
     * Decodes the clip once and takes the reads asked for.
     *
     * Null when neither read is asked for, the clip has no length, or the
     * decode fails or stops early.
     */
    fun scan(context: Context, p: Project, light: Boolean = true, cuts: Boolean = true): Result? {
        val dur = p.durationMs / 1000.0
        if (dur <= 0 || (!light && !cuts)) return null
        val t0 = System.nanoTime()
        return try {
            // use closes the reader on every path. Any exception makes the result null.
            GlFrameReader().use { gl -> read(context, gl, p.sourcePath, dur, light, cuts, t0) }
        } catch (e: Exception) {
            Log.w(TAG, "footage sense: ${e.message}")
            null
        }
    }

    // Frames are written as tiles into a sheet of SHEET_COLS by SHEET_ROWS,
    // and each full sheet is read back at once for the cut series.
    private fun read(context: Context, gl: GlFrameReader, path: String, dur: Double, light: Boolean,
                     cuts: Boolean, t0: Long): Result? {
        val n = if (light) lightCount(dur) else 0
        val fps = lightFps(dur)
        val out = arrayOfNulls<String>(n)
        var filled = 0
        var frames = 0
        var lastUs = -1L
        var stepUs = 1_000_000L / CUT_FPS
        var grid: String? = null
        var tilePts = LongArray(SHEET_COLS * SHEET_ROWS)
        var tiles = 0
        // A 10 s clip gives 300 ticks and so 299 differences.
        val cutTicks = if (cuts) Math.max(0, Math.floor(minOf(dur, CUT_MAX_SEC) * CUT_FPS).toInt()) else 0
        val diffs = CutSeries(cutTicks)
        // A tile is 128 by 72 pixels, so a sheet of 8 by 4 tiles is 1024 by 288.
        val tileW = CUT_W * CUT_SUB
        val tileH = CUT_H * CUT_SUB

        // Reads the tiles written so far back as one sheet and feeds their luma to the cut series.
        fun readSheet(w: Int, h: Int) {
            if (tiles == 0) return
            val sheet = gl.readTiles(w, h, SHEET_COLS, SHEET_ROWS)
            // Tile i sits at column i % SHEET_COLS and row i / SHEET_COLS. A row of the sheet
            // spans SHEET_COLS tiles.
            for (i in 0 until tiles) diffs.add(tilePts[i], lumaOfLarge(sheet, w * SHEET_COLS, (i % SHEET_COLS) * w, (i / SHEET_COLS) * h))
            tiles = 0
        }

        val vi = gl.open(path)
        try {
            while (true) {
                val pts = vi.nextFrame(WAIT_MS) ?: break
                frames++
                if (lastUs >= 0 && pts > lastUs) stepUs = (pts - lastUs).coerceIn(1_000L, 200_000L)
                lastUs = pts
                // One grid serves every brightness tick this frame reaches.
                if (filled < n && pts >= lightTick(dur, fps, filled) * 1e6 - stepUs / 2.0) {
                    val s = gridB64(gl.rgba(vi, 192, 288))
                    grid = s
                    while (filled < n && pts >= lightTick(dur, fps, filled) * 1e6 - stepUs / 2.0) out[filled++] = s
                }
                // Tiling runs one second past CUT_MAX_SEC, so the last ticks still have a frame
                // after them to find a midpoint.
                if (cutTicks > 0 && pts <= (CUT_MAX_SEC + 1) * 1e6) {
                    tilePts[tiles] = pts
                    gl.tile(vi, tileW, tileH, SHEET_COLS, SHEET_ROWS, tiles++)
                    // A full sheet is read before the next tile reuses slot 0.
                    if (tiles == SHEET_COLS * SHEET_ROWS) readSheet(tileW, tileH)
                }
                if (filled >= n && ((cutTicks == 0 && pts >= (minOf(dur, CUT_MAX_SEC) - 1.0) * 1e6) || pts > (CUT_MAX_SEC + 1) * 1e6)) break
            }
            // This flushes a partly filled sheet. It does nothing when no tiles are pending.
            readSheet(tileW, tileH)
        } finally {
            gl.release(vi)
        }
        // The decode counts as short if the last frame is more than a second before the end,
        // capped at CUT_MAX_SEC.
        if (vi.failed || frames < 2 || lastUs < (minOf(dur, CUT_MAX_SEC) - 1.0) * 1e6) {
            Log.w(TAG, "footage sense: the decoder stopped at ${lastUs / 1e6} s of $dur s ($frames frames)")
            return null
        }
        // Ticks past the last decoded frame take the last grid read.
        while (filled < n) out[filled++] = grid

        // This is null when no samples were asked for, or when some sample never got a grid.
        val lightObj = if (n > 0 && out.all { it != null }) JSONObject()
            .put("fps", fps)
            .put("cols", LIGHT_COLS).put("rows", LIGHT_ROWS)
            .put("frames", JSONArray().also { a -> for (s in out) a.put(s) }) else null

        val arr = if (cutTicks > 0) {
            val d = diffs.finish()
            val eng = EditsEngine.get(context)
            val req = JSONObject().put("op", "jumps")
                .put("d", JSONArray().also { a -> for (f in d) a.put(Math.round(f * 10000.0) / 10000.0) })
                .toString()
            JSONArray(eng.footage(req))
        } else null

        val ms = (System.nanoTime() - t0) / 1_000_000
        Log.i(TAG, "footage sense: $frames frames in $ms ms: ${lightObj?.optJSONArray("frames")?.length() ?: 0} brightness samples, cuts ${arr ?: "not read"}")
        return Result(lightObj, arr, frames, ms)
    }

    /** Time in seconds of brightness sample i, kept just below the clip's end. */
    private fun lightTick(d: Double, f: Double, i: Int): Double = minOf(d - 0.02, i / f).coerceAtLeast(0.0)

    // Mean absolute difference of two luma grids.
    internal fun frameDiff(a: FloatArray, b: FloatArray): Float {
        var s = 0.0
        for (i in a.indices) s += Math.abs(a[i] - b[i])
        return (s / a.size).toFloat()
    }

    /** Luma of one CUT_W by CUT_H grid, each cell the mean of CUT_SUB by CUT_SUB pixels of a tile in an RGBA sheet. */
    internal fun lumaOfLarge(px: ByteBuffer, stride: Int, x0: Int, y0: Int): FloatArray {
        val out = FloatArray(CUT_W * CUT_H)
        for (ty in 0 until CUT_H) for (tx in 0 until CUT_W) {
            var lum = 0.0
            for (y in 0 until CUT_SUB) for (x in 0 until CUT_SUB) {
                // Each RGBA pixel is 4 bytes, hence the shift by 2. Alpha is ignored.
                val si = ((y0 + ty * CUT_SUB + y) * stride + x0 + tx * CUT_SUB + x) shl 2
                lum += (px[si].toInt() and 255) * 0.299 + (px[si + 1].toInt() and 255) * 0.587 + (px[si + 2].toInt() and 255) * 0.114
            }
            out[ty * CUT_W + tx] = (lum / (CUT_SUB * CUT_SUB)).toFloat()
        }
        return out
    }

    /** A LIGHT_COLS by LIGHT_ROWS brightness grid of an RGBA frame of width w,
     *  each cell the mean luma of sub by sub pixels, rounded to a byte. */
    internal fun gridOf(px: ByteBuffer, w: Int = 192, sub: Int = LIGHT_PX): ByteArray {
        val out = ByteArray(LIGHT_COLS * LIGHT_ROWS)
        for (ty in 0 until LIGHT_ROWS) for (tx in 0 until LIGHT_COLS) {
            var lum = 0.0
            for (y in 0 until sub) for (x in 0 until sub) {
                // With sub 12 the grid covers 192 by 288 pixels, the size read from rgba.
                val si = ((ty * sub + y) * w + tx * sub + x) shl 2
                lum += (px[si].toInt() and 255) * 0.299 + (px[si + 1].toInt() and 255) * 0.587 + (px[si + 2].toInt() and 255) * 0.114
            }
            out[ty * LIGHT_COLS + tx] = (lum / (sub * sub)).roundToInt().coerceIn(0, 255).toByte()
        }
        return out
    }

    private fun gridB64(px: ByteBuffer): String =
        Base64.encodeToString(gridOf(px), Base64.NO_WRAP)

    /**
     * Resamples per-frame luma grids onto a fixed CUT_FPS grid, each tick
     * taking the frame nearest to it, and keeps the difference between
     * neighbouring ticks.
     */
    class CutSeries(private val capacity: Int) {
        private val diffs = FloatArray(maxOf(0, capacity - 1))
        private var frameCount = 0
        private var lastTick: FloatArray? = null
        private var prevLuma: FloatArray? = null
        private var prevUs = -1L

        fun add(us: Long, luma: FloatArray) {
            prevLuma?.let { prev ->
                val mid = (prevUs + us) / 2.0
                // Each tick earlier than the midpoint between the previous and this frame takes
                // the previous frame, so every tick gets its nearest frame. With frames at 0 and
                // 40 ms the midpoint is 20 ms: tick 0 takes the first frame, and tick 33.3 ms
                // waits for a later call.
                while (frameCount < capacity && frameCount * 1e6 / CUT_FPS < mid) put(prev)
            }
            prevUs = us
            prevLuma = luma
        }

        private fun put(f: FloatArray) {
            // Difference i lies between ticks i and i+1. The first tick has nothing before it.
            lastTick?.let { prev -> val i = frameCount - 1; if (i < diffs.size) diffs[i] = frameDiff(prev, f) }
            lastTick = f
            frameCount++
        }

        fun finish(): FloatArray {
            // Ticks after the last frame repeat its grid, so their differences are zero.
            prevLuma?.let { while (frameCount < capacity) put(it) }
            return diffs
        }
    }
}
