package com.rentaro.render.ai

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.opengl.GLES20
import com.rentaro.core.ai.Body
import com.rentaro.core.ai.Faces
import com.rentaro.core.ai.MakeupData
import com.rentaro.core.ai.MakeupDraw
import com.rentaro.core.ai.Poses
import com.rentaro.core.ai.Reshape
import com.rentaro.core.ai.Retouch
import com.rentaro.core.model.Beauty
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.math.roundToInt

class AiPass(
    private val faces: () -> Faces.Pack,
    private val poses: () -> Poses.Pack,
) {
    private val out = AiCompose()

    // ── face makeup ──
    //
    // The faces' makeup is rasterised into an atlas, which the compositor draws with one textured
    // quad. A ring of three atlases lets one be shown while others are asked for coming frames.
    private var mkRing: Array<MakeupAtlas>? = null
    private var mkLast = 0.0
    private var mkUsed: MakeupAtlas? = null

    private fun mkFree(ring: Array<MakeupAtlas>, used: MakeupAtlas?): MakeupAtlas {
        for (i in ring.indices) {
            val a = ring[i]
            if (a !== used && a.idle) return a
        }
        // No idle slot: drain the first one that isn't in use.
        for (i in ring.indices) if (ring[i] !== used) return ring[i].also { it.drain() }
        return ring.first { it !== used }
    }

    // The faces at srcMs (at most five), moved by the reshape warps when there are any, so the
    // makeup follows the reshaped faces.
    private fun facesFor(b: Beauty, srcMs: Double, w: Int, h: Int): List<Faces.Face> {
        // Five matches the cells written to out.
        val flat = Faces.facesAt(faces(), srcMs).take(5)
        if (flat.isEmpty()) return flat
        val steps = Reshape.faceSteps(flat, w.toDouble(), h.toDouble()) { Retouch.shape(b, it.id) }
        if (steps.isEmpty()) return flat
        return flat.map { Reshape.warpFace(it, steps, w.toDouble(), h.toDouble()) }
    }

    // One paint per face, leaving out faces without any makeup layer.
    private fun paintsFor(b: Beauty, faces: List<Faces.Face>): List<MakeupDraw.Paint> =
        faces.map { MakeupDraw.Paint(it, MakeupData.layers(MakeupData.of(b, it.id))) }
            .filter { it.layers.isNotEmpty() }

    private fun makeup(paints: List<MakeupDraw.Paint>, w: Int, h: Int, b: Beauty, srcMs: Double) {
        var ring = mkRing
        if (ring == null) {
            ring = Array(3) { MakeupAtlas() }
            mkRing = ring
        }
        val pack = faces()

        // An atlas already showing this frame is used as is; otherwise one pending it, or a free
        // one asked for it, is latched.
        val now = MkKey(pack, srcMs, b, w, h)
        var atlas = ring.firstOrNull { it.shown == now } ?: run {
            (ring.firstOrNull { it.pending(now) } ?: mkFree(ring, mkUsed).also { it.ask(now, paints, w, h) })
                .also { it.latch(now) }
        }

        // Until this frame's atlas shows it, keep the last used atlas if it shows anything.
        if (atlas.shown != now && mkUsed?.shown != null) atlas = mkUsed!!
        mkUsed = atlas

        // Ask idle atlases for the next two frames at the current frame step; steps outside
        // 1..200 ms aren't warmed.
        val dt = srcMs - mkLast
        mkLast = srcMs
        // With frames at 966.7 and 1000 ms, dt is 33.3, so 1033.3 and 1066.6 are warmed.
        if (dt in 1.0..200.0) {
            var i = 1
            warm@ while (i < 3) {
                val t = srcMs + i * dt
                val st = MkKey(pack, t, b, w, h)
                if (ring.none { it.shown == st || it.pending(st) }) {
                    // The atlas in use is never handed out. With no idle atlas, warming stops.
                    val a = ring.firstOrNull { it !== atlas && it.idle }
                    if (a == null) break@warm
                    val p = paintsFor(b, facesFor(b, t, w, h))
                    // Frames whose faces carry no makeup are skipped, not asked for.
                    if (p.isEmpty()) { i++; continue }
                    a.ask(st, p, w, h)
                }
                i++
            }
        }

        val lay = atlas.layout
        // out is left untouched and flag 0x800 stays clear until the atlas has a layout, a texture
        // and a shown frame.
        if (lay == null || atlas.texture == -1 || atlas.shown == null) return

        out.mk = atlas.texture
        System.arraycopy(atlas.m, 0, out.mkM, 0, 16)
        val r = lay.rect
        out.mkBox[0] = r.x / w
        // The box is flipped to a bottom-left origin. With h = 1920, r.y = 200 and r.h = 400, the
        // bottom is 1 - 600/1920 = 0.6875.
        out.mkBox[1] = 1f - (r.y + r.h) / h
        out.mkBox[2] = (r.x + r.w) / w
        out.mkBox[3] = 1f - r.y / h
        // Five cells match the five faces facesFor keeps. Cell i fills entries 4i..4i+3 as left,
        // top, width, height.
        for (i in 0 until 5) {
            val c = lay.cells[i]
            out.mkCell[i shl 2] = c.left
            out.mkCell[(i shl 2) + 1] = c.top
            out.mkCell[(i shl 2) + 2] = c.width()
            out.mkCell[(i shl 2) + 3] = c.height()
        }
        out.mkBuf[0] = atlas.bufferW
        out.mkBuf[1] = atlas.bufferH
        val used = MakeupDraw.uses(paints)
        for (i in 0 until 5) out.mkUse[i] = if (used[i]) 1f else 0f
        out.flags = out.flags or 0x800
    }

    // ── body reshape ──
    //
    // The body grid and skin region for a frame, made on the body lane ahead of time when possible.
    private class BodyWork(
        val grid: ByteBuffer?,
        val gridF: FloatBuffer?,
        val gw: Int,
        val gh: Int,
        val region: Bitmap?,
        val box: DoubleArray?,
    )

    private var bodyF: Boolean? = null
    private var bodyLaneMade = false
    private val bodyLane: ExecutorService by lazy {
        // Records that the pool exists, since reading bodyLane creates it.
        bodyLaneMade = true
        Executors.newFixedThreadPool(2) { Thread(it, "rentaro-body") }
    }
    private val bodyAhead = LinkedHashMap<BodyKey, Future<BodyWork>>()
    private var bodyLast = 0.0
    private val bodyBufs = ConcurrentLinkedQueue<ByteBuffer>()
    private val bodyBmps = ConcurrentLinkedQueue<Bitmap>()

    // Pose times are snapped to 1/20 ms.
    private fun bodyTime(ms: Double): Double = Math.round(ms * 20.0) / 20.0

    // Float grids only on OpenGL ES 3; the answer is cached.
    private fun bodyFloat(): Boolean {
        bodyF?.let { return it }
        // Needs a current GL context. A null version counts as not ES 3.
        val z = (GLES20.glGetString(GLES20.GL_VERSION) ?: "").startsWith("OpenGL ES 3")
        bodyF = z
        return z
    }

    private fun bodyWork(key: BodyKey): BodyWork {
        val rig = Body.rig(key.pose, key.vals, key.w, key.h)
        var grid: ByteBuffer? = null
        var gridF: FloatBuffer? = null
        var gw = 0
        var gh = 0
        // Without a rig there is no grid, and gw and gh stay 0.
        if (rig != null) {
            val size = Body.gridSize(key.w, key.h)
            gw = size[0]
            gh = size[1]
            val n = gw * gh
            val pts = FloatArray(n shl 1)
            Body.grid(rig, gw, gh, pts)
            if (key.float) {
                // Pooled buffers of another size are dropped.
                val bytes = generateSequence { bodyBufs.poll() }.firstOrNull { it.capacity() == n shl 3 }
                    ?: ByteBuffer.allocateDirect(n shl 3).order(ByteOrder.nativeOrder())
                // The order is set again because a pooled buffer may come from the 16-bit branch,
                // which keeps the default big-endian order, and still have a matching capacity.
                val f = bytes.order(ByteOrder.nativeOrder()).asFloatBuffer()
                val sx = 1f / key.w
                val sy = 1f / key.h
                for (i in 0 until n) {
                    val j = i shl 1
                    f.put(j, pts[j] * sx)
                    f.put(j + 1, pts[j + 1] * sy)
                }
                f.position(0)
                grid = bytes
                gridF = f
            } else {
                // 16-bit fixed point per coordinate: (v + 1024) * 32, big-endian.
                val bytes = generateSequence { bodyBufs.poll() }.firstOrNull { it.capacity() == n shl 2 }
                    ?: ByteBuffer.allocateDirect(n shl 2)
                for (i in 0 until n) {
                    val j = i shl 1
                    // Fixed point covers -1024 up to just under 1024 in 1/32 px steps, and values
                    // beyond clamp to the ends. For example 10.5 gives 1034.5 * 32 = 33104, stored
                    // as bytes 0x81, 0x50.
                    val x = ((pts[j] + 1024f) * 32f).roundToInt().coerceIn(0, 65535)
                    val y = ((pts[j + 1] + 1024f) * 32f).roundToInt().coerceIn(0, 65535)
                    val k = i shl 2
                    bytes.put(k, (x shr 8).toByte())
                    bytes.put(k + 1, (x and 0xff).toByte())
                    bytes.put(k + 2, (y shr 8).toByte())
                    bytes.put(k + 3, (y and 0xff).toByte())
                }
                bytes.position(0)
                grid = bytes
            }
        }

        var box: DoubleArray? = null
        var region: Bitmap? = null
        if (key.skin) {
            box = Body.regionBox(key.pose, key.bw, key.bh)
            // The skin region is half the body size, at least 2 px: 720x1280 gives 360x640.
            val rw = maxOf(2, key.bw / 2)
            val rh = maxOf(2, key.bh / 2)
            val bmp = generateSequence { bodyBmps.poll() }.firstOrNull { it.width == rw && it.height == rh }
                ?: Bitmap.createBitmap(rw, rh, Bitmap.Config.ALPHA_8)
            // Pooled bitmaps keep old content, so they are cleared first. With no box the region
            // stays empty.
            bmp.eraseColor(0)
            if (box != null) {
                val rec = MakeupRec()
                Body.drawRegion(rec, key.pose, key.bw, key.bh)
                val fw = rw.toFloat()
                val fh = rh.toFloat()
                val m = Matrix().apply { setScale(fw / key.bw, fh / key.bh) }
                rec.replay(Canvas(bmp), m, RectF(0f, 0f, fw, fh), null, false) {
                    error("no render nodes on a software canvas")
                }
            }
            region = bmp
        }
        return BodyWork(grid, gridF, gw, gh, region, box)
    }

    // The work made ahead for this key if it finished without error, else made now.
    private fun bodyTake(key: BodyKey): BodyWork {
        val ahead = bodyAhead.remove(key)
        // get() waits for the lane. A failed or cancelled future falls through to building the
        // work here.
        if (ahead != null) runCatching { return ahead.get() }
        return bodyWork(key)
    }

    // Queue the next two frames at the current frame step on the body lane and drop queued work
    // for any other frame.
    private fun bodyAheadFor(srcMs: Double, vals: Map<String, Float>, w: Int, h: Int, skin: Boolean, bw: Int, bh: Int) {
        val dt = srcMs - bodyLast
        bodyLast = srcMs
        // Seeks, pauses and backward steps queue nothing, but the time is still recorded so the
        // next step is measured from here.
        if (dt !in 1.0..200.0) return
        val want = (1..2).mapNotNull { i ->
            Poses.at(poses(), bodyTime(srcMs + i * dt))?.let { BodyKey(it, vals, w, h, skin, bw, bh, bodyFloat()) }
        }
        val it = bodyAhead.entries.iterator()
        while (it.hasNext()) {
            val e = it.next()
            if (e.key in want) continue
            it.remove()
            val f = e.value
            // Finished work goes back to the pools. Running work is left to finish, but its result
            // is dropped without being recycled.
            if (f.isDone) runCatching { bodyRecycle(f.get()) } else f.cancel(false)
        }
        for (k in want) if (k !in bodyAhead) bodyAhead[k] = bodyLane.submit(Callable { bodyWork(k) })
    }

    // Return a work's buffers to the pools, keeping at most six of each.
    private fun bodyRecycle(w: BodyWork) {
        val grid = w.grid
        if (grid != null && bodyBufs.size < 6) bodyBufs.add(grid)
        // gridF is a view over grid, so only grid is pooled. Extra buffers are left to the garbage
        // collector; extra bitmaps are recycled.
        val region = w.region ?: return
        if (bodyBmps.size < 6) bodyBmps.add(region) else region.recycle()
    }

    companion object
}
