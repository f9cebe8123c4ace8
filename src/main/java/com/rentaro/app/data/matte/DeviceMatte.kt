/*
 * Builds a pack of per-frame alpha masks from a project's video, entirely on the device. make
 * loads a segmentation model and samples frames at the mask rate. Each frame is run through the
 * segmenter, and one minus the first confidence mask goes to a single Refiner, whose refine blends
 * it with the stored state of earlier frames and then calls fillHoles. Each refined mask is
 * resampled to the pack size, encoded as a white PNG whose alpha carries the mask, and appended to
 * a part file. A JSON header with each mask's byte length and coverage is then prefixed to form
 * masks.pack. Refiner keeps state between calls, so one instance must see frames in time order.
 */
package com.rentaro.app.data.matte

import android.content.Context
import android.graphics.Bitmap
import com.rentaro.app.ai.FrameSampler
import com.rentaro.app.ai.Vision
import com.rentaro.app.export.ExportCenter
import com.rentaro.core.model.MatteRef
import com.rentaro.core.model.Project
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.util.Locale
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Foreground matte made on the device: the person segmenter runs on sampled frames,
 * each mask is smoothed over time, holes are filled, and the masks are written as PNGs
 * into a single "masks.pack" file beside the source video.
 */
class DeviceMatte(private val context: Context) {

    /**
     * Thrown by make when no sampled frame had more than 1/400 of its pixels above half alpha, or
     * when no mask was written.
     */
    class NoPerson : Exception("The person could not be found in this video.")

    /** Smooths per-frame person probabilities over time into an alpha mask and fills enclosed holes. */
    class Refiner {
        /**
         * Mask size of the previous refine call; a change forces a fresh start without blending.
         */
        private var w = 0
        private var h = 0
        /**
         * Smoothed probability per pixel, carried from one refine call to the next; it is the only
         * memory of earlier frames.
         */
        private var state: FloatArray? = null
        /**
         * Alpha buffer reused across calls and returned by refine, so each result is overwritten
         * by the next call.
         */
        private var out: ByteArray? = null

        /**
         * prob must hold at least w * h values, each clamped into 0..1, with NaN becoming 0.
         * stepMs is the time since the previous frame; null or negative disables blending.
         */
        fun refine(prob: FloatArray, w: Int, h: Int, stepMs: Double?): ByteArray {
            val n = w * h
            var fresh = stepMs == null || this.w != w || this.h != h
            val cur = state
            if (cur == null || cur.size != n || out == null) {
                state = FloatArray(n)
                out = ByteArray(n)
                fresh = true
            }
            this.w = w; this.h = h
            // Weight kept from the previous state: with stepMs 80, k = exp(-1) ≈ 0.368, and it
            // tends to 0 as frames lie further apart.
            val k = if (fresh || stepMs == null || stepMs < 0) 0.0
                    else exp(-stepMs / SETTLE_MS)
            val st = state!!; val ob = out!!
            for (i in 0 until n) {
                val c = prob[i].let { if (it > 0f) (if (it < 1f) it else 1f) else 0f }
                val prev = st[i]
                // The old gap is scaled by k and shrunk further when the change is large. With k ≈
                // 0.368 and prev 0, c = 1 gives divisor 1 + 4 · 1 · 0.632 = 3.528 and next ≈
                // 0.896. c = 0.1 gives divisor 1.253 and next ≈ 0.071. So a big jump is followed
                // by about 90%, a small one by about 71%. With k = 0, next equals c.
                val next = (c - (c - prev) * k / (1.0 + MOTION_GAIN * abs(c - prev) * (1.0 - k))).toFloat()
                st[i] = next
                ob[i] = alpha(next).toByte()
            }
            // Holes are filled only in the output after the state is stored, so filled pixels do
            // not feed the next frame's blend.
            fillHoles(ob, w, h)
            return ob
        }

        companion object {
            /** state settle time of the temporal smoothing */
            const val SETTLE_MS = 80.0
            /** larger probability changes are followed faster */
            const val MOTION_GAIN = 4.0

            /** probability to alpha: zero up to 0.2, full from 0.5, smoothstep between */
            fun alpha(p: Float): Int {
                if (p <= 0.2f) return 0
                if (p >= 0.5f) return 255
                // Example: p = 0.35 gives t = 0.5 and 255 · 0.25 · 2 = 127.5, rounded to 128.
                val t = ((p - 0.2f) / 0.3f).coerceIn(0f, 1f)
                return (255f * t * t * (3f - 2f * t)).roundToInt()
            }

            /** holes up to this size skip the roundness test */
            private const val TINY: Int = 6
            /** a hole is compact enough while size * ROUNDNESS is at least its edge count squared */
            private const val ROUNDNESS: Int = 40
            /** a hole bigger than 1 / MAX_SHARE of the foreground is kept */
            private const val MAX_SHARE: Int = 40
            /** smallest margin of the box whose border is checked around a hole */
            private const val RING_MIN: Int = 2
            /** alpha at or above this counts as foreground */
            private const val SOLID: Int = 250

            /**
             * Reads the byte as unsigned 0..255, so alpha 250..255 counts as solid.
             */
            private fun solid(bytes: ByteArray, i: Int) = (bytes[i].toInt() and 0xff) >= SOLID

            /** Fills enclosed holes of [a] with full alpha; returns the number of pixels filled. */
            fun fillHoles(a: ByteArray, w: Int, h: Int): Int {
                // On smaller images every hole would touch the image border.
                if (w < 3 || h < 3) return 0
                val n = w * h
                // rowStart[y] until rowStart[y + 1] are the run indices of row y; runs holds each
                // run's inclusive start and end x at 2i and 2i + 1.
                val rowStart = IntArray(h + 1)

                // vacancy run-length encoding: [start,end] pairs, row-major
                var runs = IntArray(4096)
                var rc = 0; var vac = 0
                for (y in 0 until h) {
                    rowStart[y] = rc
                    var x = 0; val o = y * w
                    while (x < w) {
                        if (solid(a, o + x)) { x++; continue }
                        val s = x; while (x < w && !solid(a, o + x)) x++
                        if ((rc shl 1) + 2 > runs.size) runs = runs.copyOf(runs.size shl 1)
                        runs[rc shl 1] = s; runs[(rc shl 1) + 1] = x - 1; rc++; vac += x - s
                    }
                }
                rowStart[h] = rc
                // fg counts pixels at or above SOLID; with no vacancy or no foreground there is
                // nothing to fill.
                val fg = n - vac
                if (rc == 0 || fg == 0) return 0

                // union-find over runs, joined with touching runs of the previous row
                // (diagonals included); per root: size, edge count, x0, x1, y0, y1
                val parent = IntArray(rc) { it }
                val agg = IntArray(rc * 6)
                for (i in 0 until rc) {
                    val rs = runs[i shl 1]; val re = runs[(i shl 1) + 1]
                    // The edge count starts as the run's top plus bottom, plus each end that meets
                    // a solid pixel; ends at the image edge are not counted. Example: a run of 4
                    // inside a row starts at 2 · 4 + 2 = 10.
                    val leaks = (if (rs > 0) 1 else 0) + (if (re < w - 1) 1 else 0)
                    agg[(i * 6) + 1] = 2 * (re - rs + 1) + leaks
                }
                for (y in 1 until h) {
                    var i = rowStart[y - 1]; val ie = rowStart[y]
                    var j = ie; val je = rowStart[y + 1]
                    // Two-pointer sweep over row y - 1 (i) and row y (j). Both lists are sorted by
                    // x, so advancing whichever run ends first pairs every touching couple once.
                    while (i < ie && j < je) {
                        val sp = runs[i shl 1]; val ep = runs[(i shl 1) + 1]
                        val sc = runs[j shl 1]; val ec = runs[(j shl 1) + 1]
                        // A current run starting at sc = ep + 1 still touches diagonally; only a
                        // larger gap skips it.
                        if (ep + 1 < sc) { i++; continue }
                        if (ec + 1 < sp) { j++; continue }
                        val rp = find(parent, i); val rcn = find(parent, j)
                        if (rp != rcn) {
                            // The smaller index becomes root, so every root is the earliest
                            // row-major run of its set. The pass below relies on meeting the root
                            // first.
                            if (rp < rcn) parent[rcn] = rp else parent[rp] = rcn
                        }
                        val ov = min(ep, ec) - max(sp, sc) + 1
                        // Shared horizontal edges lie between two vacant runs, so they are removed
                        // from both counts. For a 4 × 4 hole: 4 · 10 = 40, minus 3 · 8 = 24,
                        // leaves 16, its perimeter.
                        if (ov > 0) { agg[(i * 6) + 1] -= ov; agg[(j * 6) + 1] -= ov }
                        if (ep < ec) i++ else j++
                    }
                }
                for (y in 0 until h) for (r in rowStart[y] until rowStart[y + 1]) {
                    // Full path compression here lets the fill pass read parent[r] directly as the
                    // root.
                    val root = find(parent, r); parent[r] = root
                    val rs = r shl 1; val re = runs[rs + 1]
                    // Rows come in order, so the root's own run sets size, x range and both rows.
                    // Later members add size and edges, widen x and move the last row down.
                    if (root == r) {
                        agg[root * 6] = re - runs[rs] + 1
                        agg[(root * 6) + 2] = runs[rs]; agg[(root * 6) + 3] = re
                        agg[(root * 6) + 4] = y; agg[(root * 6) + 5] = y
                    } else {
                        agg[root * 6] += re - runs[rs] + 1
                        agg[(root * 6) + 1] += agg[(r * 6) + 1]
                        if (runs[rs] < agg[(root * 6) + 2]) agg[(root * 6) + 2] = runs[rs]
                        if (re > agg[(root * 6) + 3]) agg[(root * 6) + 3] = re
                        agg[(root * 6) + 5] = y
                    }
                }

                // a hole is marked (-size) when it touches no border, is small against the
                // foreground, is tiny or compact, and the border of a box around it is mostly solid
                var any = false
                for (r in 0 until rc) {
                    if (parent[r] != r) continue
                    val size = agg[r * 6]; val lk = agg[(r * 6) + 1]
                    val x0 = agg[(r * 6) + 2]; val x1 = agg[(r * 6) + 3]
                    val y0 = agg[(r * 6) + 4]; val y1 = agg[(r * 6) + 5]
                    // A set touching the image border is open to the outside and stays.
                    if (x0 == 0 || y0 == 0 || x1 == w - 1 || y1 == h - 1) continue
                    // Example: with 10 000 foreground pixels, a hole of 251 or more pixels is
                    // kept.
                    if (size * MAX_SHARE.toLong() > fg) continue
                    // Long thin holes fail: a 1 × 20 slit has 42 edges, and 42² = 1764 exceeds 20
                    // · 40 = 800. The 4 × 4 square passes with 256 ≤ 640.
                    if (size > TINY && size * ROUNDNESS.toLong() < lk.toLong() * lk) continue
                    // The checked box extends the bounding box on every side by its larger side,
                    // at least RING_MIN, and is clamped to the image.
                    val pad = max(RING_MIN, max(x1 - x0 + 1, y1 - y0 + 1))
                    val bx0 = max(0, x0 - pad); val bx1 = min(w - 1, x1 + pad)
                    val by0 = max(0, y0 - pad); val by1 = min(h - 1, y1 + pad)
                    // stale counts non-solid pixels on the box border; corners are counted only by
                    // the row loop.
                    var stale = 0
                    for (x in bx0..bx1) {
                        if (!solid(a, by0 * w + x)) stale++
                        if (!solid(a, by1 * w + x)) stale++
                    }
                    for (y in by0 + 1 until by1) {
                        if (!solid(a, y * w + bx0)) stale++
                        if (!solid(a, y * w + bx1)) stale++
                    }
                    val span = bx1 - bx0 + 1; val ridge = by1 - by0 - 1
                    // The border has 2 · span + 2 · ridge pixels, and at most a fifth may be
                    // non-solid. Example: a 2 × 2 hole gets pad 2 and a 6 × 6 box with 20 border
                    // pixels, so up to 4 may be open.
                    if (stale * 10 <= span * 2 + max(0, ridge) * 2) {
                        // A negative size marks the root for the fill pass; real sizes are at
                        // least 1.
                        agg[r * 6] = -size; any = true
                    }
                }
                if (!any) return 0

                var filled = 0
                for (y in 0 until h) {
                    val o = y * w
                    for (r in rowStart[y] until rowStart[y + 1]) {
                        // Every run whose root is marked becomes opaque, and filled counts those
                        // pixels.
                        if (agg[parent[r] * 6] < 0) {
                            for (x in runs[r shl 1]..runs[(r shl 1) + 1]) a[o + x] = 0xFF.toByte()
                            filled += runs[(r shl 1) + 1] - runs[r shl 1] + 1
                        }
                    }
                }
                return filled
            }

            /**
             * Returns the root of i, halving the path on the way so later lookups are shorter.
             */
            private fun find(parent: IntArray, i: Int): Int {
                var r = i
                while (parent[r] != r) { parent[r] = parent[parent[r]]; r = parent[r] }
                return r
            }
        }
    }

    /**
     * Progress runs from 0 to 0.05 while the model loads, then from 0.05 to 1 while frames are
     * sampled. Returns a MatteRef to masks.pack or throws NoPerson.
     */
    suspend fun make(p: Project, onProgress: (Float) -> Unit): MatteRef = withContext(Dispatchers.Default) {
        val model = Vision.model(context, Vision.SEGMENT) { onProgress(it * 0.05f) }
        val hours = p.durationMs
        val fps = CloudMatte.maskFps(hours)
        // The mask's longer side is capped at 640 for clips up to five minutes, else 480, and
        // scale never exceeds 1. Example: 1920 × 1080 at two minutes gives scale 1/3 and a 640 ×
        // 360 mask.
        val edge = if (hours <= 5 * 60_000L) 640 else 480
        val srcW = p.width.coerceAtLeast(2); val srcH = p.height.coerceAtLeast(2)
        val scale = min(1.0, edge.toDouble() / maxOf(srcW, srcH))
        val mw = maxOf(2, (srcW * scale).roundToInt())
        val mh = maxOf(2, (srcH * scale).roundToInt())

        // sample times at the mask rate, kept inside the clip
        val budget = (fps * hours / 1000.0).toInt() + 1
        // Example: at 10 masks per second over 2500 ms, budget is 26. Of the times 0, 100, … 2500,
        // the last lies past hours - 1 and is dropped, leaving 25.
        val idxA = (0 until budget).map { it * 1000.0 / fps }.filter { it <= hours - 1 }

        val assetDir = File(p.sourcePath).parentFile!!
        val tmpPack = File(assetDir, "masks_device.part")
        // Pairs are appended in write order, so each mask's offset in the part file is the sum of
        // the lengths before it.
        val lens = ArrayList<Pair<Int, Int>>() // mask index, byte length
        // Share of mask pixels above half alpha, keyed by mask index.
        val areas = HashMap<Int, Double>()
        val seg = Vision.segmenter(context, model)
        val refiner = Refiner()
        // lastT holds the time of the previous processed frame and yields the refine step.
        var any = false; var lastT = Double.NaN
        try {
            RandomAccessFile(tmpPack, "rw").use { raf ->
                raf.setLength(0)
                val bmp = Bitmap.createBitmap(mw, mh, Bitmap.Config.ARGB_8888)
                val px = IntArray(mw * mh); val png = ByteArrayOutputStream()
                FrameSampler.sample(File(p.sourcePath), idxA, mw,
                    onProgress = { f -> onProgress(0.05f + f * 0.95f) }) { f ->
                    coroutineContext.ensureActive()
                    // Waits in 250 ms steps while an export is running before using the segmenter.
                    while (ExportCenter.state.value is ExportCenter.State.Running) delay(250)
                    val idx = (f.t * fps / 1000.0).roundToInt()
                    // Frames rounding to an index no larger than the last written one are dropped.
                    // Indices in the pack therefore strictly increase, and the timestamps passed
                    // to segmentForVideo never go back.
                    if (lens.isNotEmpty() && idx <= lens.last().first) return@sample
                    // A failed segmentation or a missing or empty mask list skips the frame
                    // without touching lastT or the refiner.
                    val res = runCatching { seg.segmentForVideo(Vision.image(f.bitmap()), idx * 1000L / fps + 1) }
                        .getOrNull() ?: return@sample
                    val cat = res.confidenceMasks().orElse(null) ?: return@sample
                    if (cat.isEmpty()) return@sample
                    val maskW = cat[0].width; val maskH = cat[0].height
                    val person = Vision.floats(cat[0])
                    // The refiner receives the complement of the first confidence mask, so alpha
                    // below is high where that mask is low.
                    val bg = FloatArray(person.size) { 1f - person[it] }
                    // The first processed frame has no step, so its mask is taken without
                    // blending.
                    val step = if (lastT.isNaN()) null else f.t - lastT
                    lastT = f.t
                    val view = refiner.refine(bg, maskW, maskH, step)
                    var blobPx = 0
                    for (y in 0 until mh) {
                        // Nearest-neighbour sampling from the segmenter's mask size to mw × mh by
                        // integer division, clamped to the last row and column.
                        val my = min(maskH - 1, y * maskH / mh)
                        for (x in 0 until mw) {
                            val a = view[my * maskW + min(maskW - 1, x * maskW / mw)].toInt() and 0xff
                            if (a > 127) blobPx++
                            px[y * mw + x] = (a shl 24) or 0x00FFFFFF
                        }
                    }
                    // the person counts as present once more than 1/400 of the frame is covered
                    if (blobPx > (mw * mh) / 400) any = true
                    // Pixels are white, with the refined mask in alpha.
                    bmp.setPixels(px, 0, mw, 0, 0, mw, mh)
                    png.reset(); bmp.compress(Bitmap.CompressFormat.PNG, 100, png)
                    val bytesF = png.toByteArray()
                    // Masks are appended back to back with no separator; the header's len values
                    // are the only way to split them.
                    raf.write(bytesF); lens.add(idx to bytesF.size)
                    areas[idx] = blobPx.toDouble() / (mw * mh)
                }
                bmp.recycle()
            }
        } catch (t: Throwable) {
            // release the segmenter on failure as well
            runCatching { seg.close() }
            throw t
        }
        runCatching { seg.close() }
        // no frame showed enough of a person
        if (!any || lens.isEmpty()) {
            // The partial pack is removed, so no masks file is produced for such a video.
            tmpPack.delete()
            throw NoPerson()
        }

        // pack layout: little-endian header length, JSON header, then the PNG masks copied from the part file
        val entries = lens.joinToString(",") { (i, b) -> "{\"idx\":$i,\"len\":$b}" }
        // Areas are sorted by index; Locale.ROOT keeps a dot as decimal separator in every locale.
        val areaEntries = areas.entries.sortedBy { it.key }
            .joinToString(",") { (i, a) -> "\"$i\":${"%.4f".format(Locale.ROOT, a)}" }
        val head = "{\"v\":2,\"kind\":\"masks\",\"fps\":$fps," +
            "\"width\":$mw,\"height\":$mh,\"srcWidth\":$srcW,\"srcHeight\":$srcH," +
            "\"durationMs\":$hours,\"frames\":[$entries],\"areas\":{$areaEntries},\"maker\":\"device\"}"
        // Android's default charset is UTF-8, so the length written below counts UTF-8 bytes.
        val headB = head.toByteArray()
        val dest = File(assetDir, "masks.pack"); val destTmp = File(assetDir, "masks.pack.part")
        // written under a .part name, then renamed into place
        RandomAccessFile(destTmp, "rw").use { o ->
            o.setLength(0)
            // The header length is stored as four bytes, lowest first. Example: 300 bytes is
            // written as 0x2C, 0x01, 0, 0.
            val len = headB.size
            o.write(byteArrayOf(
                (len and 0xff).toByte(), ((len shr 8) and 0xff).toByte(),
                ((len shr 16) and 0xff).toByte(), ((len shr 24) and 0xff).toByte()))
            o.write(headB)
            FileInputStream(tmpPack).use { fi ->
                val buf = ByteArray(64 * 1024); var r: Int
                // read returns -1 at end of file, which ends the copy.
                while (fi.read(buf).also { r = it } >= 0) o.write(buf, 0, r)
            }
        }
        tmpPack.delete()
        // If renaming over an existing file fails, the old masks.pack is deleted and the rename is
        // tried once more.
        if (!destTmp.renameTo(dest)) { dest.delete(); destTmp.renameTo(dest) }
        // The stored time is the wall clock at completion, in milliseconds.
        MatteRef("device", dest.absolutePath, System.currentTimeMillis())
    }
}
