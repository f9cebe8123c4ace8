package com.rentaro.render.aiedits

import android.graphics.Bitmap
import android.util.Base64
import com.rentaro.render.matte.MaskPack
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

// Turns clip masks into coarse per-frame coverage grids: each cell holds the
// mean LUT-mapped alpha of the mask pixels it covers.
object EditsGrids {

    /**
     * cells holds frames blocks of rows×cols bytes, row-major. Frame i starts at i·rows·cols.
     */
    class Track(val fps: Double, val cols: Int, val rows: Int, val frames: Int, val cells: ByteArray) {
        // JSON form with the cells as unwrapped Base64.
        fun json() = "{\"fps\":$fps,\"cols\":$cols,\"rows\":$rows,\"frames\":$frames," +
            "\"cells\":\"${Base64.encodeToString(cells, Base64.NO_WRAP)}\"}"
    }

    private const val BUDGET = 1024
    // Upper bound on the track frame rate; the mask fps is divided by an
    // integer stride to stay at or below it.
    private const val MAX_TRACK_FPS = 15.0

    // Aspect-preserving grid of about BUDGET cells, each side clamped to 4..128.
    fun gridSize(aspect: Double): Pair<Int, Int> {
        val a = if (aspect.isFinite() && aspect > 0) aspect else 1.0
        // For aspect 16/9, cols = round(√1820.4) = 43 and rows = round(√576) = 24, giving 1032
        // cells.
        val cols = Math.round(sqrt(BUDGET.toDouble() * a)).toInt().coerceIn(4, 128)
        val rows = Math.round(sqrt(BUDGET.toDouble() / a)).toInt().coerceIn(4, 128)
        return cols to rows
    }

    // Alpha to coverage: ≤24 maps to 0, ≥232 to 255, linear in between.
    private val LUT = IntArray(256) { i -> if (i <= 24) 0 else if (i >= 232) 255 else Math.round((i - 24) * 255.0 / 208.0).toInt() }

    fun build(mask: MaskPack, durationMs: Long): Track {
        // A non-positive mask fps falls back to 10.
        val fps = mask.fps.toDouble().takeIf { it > 0 } ?: 10.0
        // 30 fps gives stride 2 (15 fps) and 24 fps gives stride 2 (12 fps). The epsilon keeps an
        // exact multiple like 30/15 from rounding up to 3.
        val stride = max(1, ceil(fps / MAX_TRACK_FPS - 1e-9).toInt())
        val frameFps = fps / stride
        val (cols, rows) = gridSize(mask.aspect.toDouble())
        val cellsPerFrame = cols * rows
        // 2000 ms at 15 fps gives 30 frames. The epsilon stops an exact product from adding a
        // frame.
        val frames = if (durationMs > 0) max(0, ceil(durationMs * frameFps / 1000 - 1e-6).toInt()) else 0
        val cells = ByteArray(frames * cellsPerFrame)
        // Halve the read size until the long side fits READ_LONG_SIDE.
        val longSide = max(mask.width, mask.height)
        var sample = 1
        // A 1920-px long side needs sample 8, because 1920/4 = 480 is still above 320.
        while (longSide / sample > READ_LONG_SIDE) sample = sample shl 1
        for (i in 0 until frames) {
            // Track frame i samples the middle of mask frame i·stride, with the time given in
            // microseconds.
            val idx = mask.indexAt(Math.round((i * stride + 0.5) / fps * 1e6))
            if (idx < 0) continue                        // no mask frame: cells stay 0
            val bmp = mask.bitmapSampled(idx, sample) ?: continue
            try {
                grid(bmp, cols, rows, cells, i * cellsPerFrame)
            } finally {
                bmp.recycle()
            }
        }
        return Track(frameFps, cols, rows, frames, cells)
    }

    // Longest edge of the bitmap the grid is read from.
    private const val READ_LONG_SIDE = 320

    // Writes cols×rows cells starting at `at`: each is the mean LUT value over
    // the cell's pixel rectangle, read from an integral image.
    private fun grid(bmp: Bitmap, cols: Int, rows: Int, out: ByteArray, at: Int) {
        val w = bmp.width
        val h = bmp.height
        val px = IntArray(w * h)
        bmp.getPixels(px, 0, w, 0, 0, w, h)
        val stride = w + 1
        // The extra zero row and column let each cell sum use four corners with no edge checks.
        val ds = DoubleArray((h + 1) * stride) // ds[(y+1)·stride+x+1] = Σ LUT[px]
        for (y in 0 until h) {
            val rowOff = y * w
            val srcRow = (y + 1) * stride
            val dstRow = y * stride
            var run = 0.0
            // px ushr 24 is the alpha channel.
            for (x in 0 until w) {
                run += LUT[px[rowOff + x] ushr 24]
                ds[srcRow + x + 1] = ds[dstRow + x + 1] + run
            }
        }
        // Cell edges in pixels.
        val colPx = IntArray(cols + 1) { c -> Math.round((c.toDouble() / cols) * w).toInt() }
        val rowPx = IntArray(rows + 1) { r -> Math.round((r.toDouble() / rows) * h).toInt() }
        for (cellY in 0 until rows) {
            var y0 = rowPx[cellY]
            var y1 = rowPx[cellY + 1]
            // When a cell sits at the far edge, clamping can leave it empty, and it then stays 0.
            if (y1 <= y0) y1 = y0 + 1           // every cell at least 1 px
            y0 = y0.coerceIn(0, h); y1 = y1.coerceIn(0, h)
            for (cellX in 0 until cols) {
                var x0 = colPx[cellX]
                var x1 = colPx[cellX + 1]
                if (x1 <= x0) x1 = x0 + 1
                x0 = x0.coerceIn(0, w); x1 = x1.coerceIn(0, w)
                var v = 0
                if (x1 > x0 && y1 > y0) {
                    val sum =
                        ds[y1 * stride + x1] - ds[y0 * stride + x1] -
                        ds[y1 * stride + x0] + ds[y0 * stride + x0]
                    // Means below 8 snap to 0 and above 247 to 255.
                    v = ((sum / ((x1 - x0) * (y1 - y0))).roundToInt()).let { if (it >= 8) { if (it > 247) 255 else it } else 0 }
                }
                out[at + cellY * cols + cellX] = v.toByte()
            }
        }
    }
}
