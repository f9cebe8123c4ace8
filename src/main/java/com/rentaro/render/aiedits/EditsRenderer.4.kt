package com.rentaro.render.aiedits

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ComposeShader
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.rentaro.render.FrameRenderer
import com.rentaro.render.graphics.GraphicRenderer
import com.rentaro.render.graphics.GraphicsEngine
import com.rentaro.render.graphics.css.Css
import com.rentaro.render.graphics.layout.Box
import com.rentaro.render.graphics.paint.Painter
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Renders an edits project frame by frame: the laid scene is painted through the graphics
 * engine's painter, and a frame with no scene of its own draws the decoded footage.
 */
class EditsRenderer(
    private val outW: Int,
    private val outH: Int,
    val sourcePath: String?,
    sourceW: Int,
    sourceH: Int,
    private val lite: Boolean,
    private val footWindow: FootWindow?,
) : FrameRenderer {
    private val moments: GraphicRenderer by lazy(LazyThreadSafetyMode.NONE) { GraphicRenderer(gfx, false) }
    private val sourceAspect = sourceW.toFloat() / sourceH.toFloat()
    private val gfx = GraphicsEngine(density = 1f)
    private val painter: Painter = gfx.painterFor(null)
    private val engine = EditsEngine(outW, outH, Css::parseScene)
    private val clips = ClipFrames(sourcePath, Handler(Looper.getMainLooper()), ::post)
    @Volatile private var benchNoPaint = false
    private val perf = Perf("EditsRenderer")
    /** Time the frame is being drawn at, in seconds. */
    @Volatile private var drawingAtSec = 0.0
    /** Frames computed ahead of the playhead on the engine's lanes, keyed by presentation time. */
    private val ahead = ConcurrentHashMap<Long, Future<Laid>>()
    /** Round-robin so consecutive frames land on different lanes. */
    private val nextLane = AtomicInteger()
    /** Measured presentation step, µs. 0 while no step is established. */
    @Volatile private var stepUs = 0L
    /** A lone irregular step waiting on confirmation — see [plan]. */
    @Volatile private var oddStepUs = 0L
    /** Last presentation time seen: backward = seek, big forward jump = new clip. */
    @Volatile private var lastAskUs = Long.MIN_VALUE
    /** Frames laid for exact presentation times; read under its own lock. */
    private val planned = LinkedHashMap<Long, Laid>()

    /** Tracks the presentation step and submits frames ahead of the playhead. A first ask or a
     *  jump back of more than a second only resets the step model. */
    private fun plan(timeUs: Long) {
        val last = lastAskUs
        if (last == Long.MIN_VALUE || timeUs < last - 1_000_000L) {
            lastAskUs = timeUs; stepUs = 0; return
        }
        if (timeUs <= last) return  // no forward step
        val step = timeUs - last  // presentation step actually taken
        lastAskUs = timeUs
        // A step near the current model moves it; a single irregular step is held in oddStepUs
        // and only taken when it repeats. With no model yet, any plausible step is taken.
        when {
            // A step under 4 ms or over 250 ms (a pause or a jump) clears the model, so nothing is
            // planned ahead until a plausible step arrives; a pending odd step survives this.
            step !in 4_000L..250_000L -> stepUs = 0
            // With stepUs = 33_333 the accepted range is 19_999 < step < 53_332 (integer
            // division). A pending odd step of 16_667 is confirmed by a step within 3_333 of it.
            stepUs <= 0 ||
                ((step > stepUs * 6 / 10 && step < stepUs * 16 / 10) ||
                    (oddStepUs > 0 && abs(step - oddStepUs) < oddStepUs / 5)) -> stepUs = step
            else -> oddStepUs = step
        }
        // Once the model matches the step taken, any pending odd step is dropped.
        if (stepUs == step) oddStepUs = 0
        val dt = stepUs
        // Release frames behind the playhead.
        val cutoff = timeUs - (maxOf(dt, 33_333L) * 2)
        // cancel(false) does not interrupt a computation already running. Removing while iterating
        // is allowed on a ConcurrentHashMap.
        ahead.forEach { if (it.key < cutoff) { it.value.cancel(false); ahead.remove(it.key) } }
        if (dt <= 0) return
        val l = engine.lanes
        // Build the next AHEAD frames on the lanes, round-robin.
        for (i in 1..AHEAD) {
            // Keys are exact future times, so they only match later asks if presentation keeps
            // this step.
            val at = timeUs + i * dt
            if (find(at) == null) {
                // floorMod keeps the lane index non-negative after the counter wraps past
                // Int.MAX_VALUE.
                val lane = Math.floorMod(nextLane.getAndIncrement(), l.size)
                val ctx = l[lane]
                ahead.putIfAbsent(at, ctx.submit { compute(at, lane, ctx) })
            }
        }
        // Masks for the next step.
        prefetchMask(timeUs + dt)
    }

    override fun draw(canvas: Canvas, timeUs: Long) {
        drawingAtSec = timeUs / 1e6
        // A frame laid for this exact time is used; otherwise it is laid now, on this thread.
        val laid = synchronized(planned) { planned[timeUs] } ?: laidAt(timeUs)
        val t0 = System.nanoTime()
        // A fast frame with no scene, or painting benched: nothing to draw.
        if ((laid.root == null && laid.fast) || benchNoPaint) return
        if (laid.root == null) {
            val frame = EditsVideo.current.get() ?: return
            // Crop to the foot window only when the decoded frame has the source's aspect.
            val foot = footWindowAt(timeUs)
            // The aspect must be within 1% of the source's; e.g. a 16:9 source allows ±0.0178.
            val crop = foot?.takeIf {
                abs(frame.bitmap.width.toFloat() / frame.bitmap.height - sourceAspect) <=
                    sourceAspect * 0.01f
            }?.let {
                // The foot window holds x, y, width and height as fractions of the frame: [0.25,
                // 0, 0.5, 1] on 1920x1080 gives Rect(480, 0, 1440, 1080).
                Rect(
                    (it[0] * frame.bitmap.width).roundToInt(),
                    (it[1] * frame.bitmap.height).roundToInt(),
                    ((it[0] + it[2]) * frame.bitmap.width).roundToInt(),
                    ((it[1] + it[3]) * frame.bitmap.height).roundToInt(),
                )
            }
            // With no crop the whole frame is stretched to the output size.
            canvas.drawBitmap(frame.bitmap, crop, RectF(0f, 0f, outW.toFloat(), outH.toFloat()), FILTER)
            return
        }
        painter.setDeviceScale(1f)
        EditsVideo.setPictureTags(laid.tags)
        // Only OutOfMemoryError escapes; any other failure leaves the canvas as painted so far.
        try { painter.paint(canvas, laid.root) }
        catch (t: Throwable) { if (t is OutOfMemoryError) throw t; Log.w("RentaroEdits", "frame not drawn", t) }
        perf.paint(System.nanoTime() - t0)
    }

    private fun drawOwn(c: Canvas, b: Box, alpha: Float) {
        val el = b.el ?: return
        val dst = RectF(b.contentX(), b.contentY(), b.contentX() + b.contentW(), b.contentY() + b.contentH())
        if (dst.width() <= 0f || dst.height() <= 0f) return
        when (b.tag) {
            "rentaro-footage" -> {
                run {
                    // A data-ft away from the drawing time draws the source still; otherwise a
                    // punch place for this box cuts a hole for the video beneath.
                    val ft = el.attrNum("data-ft")?.toDouble()
                    // The still is used only when data-ft is more than 50 ms from the drawing
                    // time.
                    val still = if (ft != null && sourcePath != null && abs(ft - drawingAtSec) > 0.05) stillFor(ft, dst) else null
                    val pu = if (still == null) EditsVideo.punch.get() else null
                    val i = pu?.places?.indexOfFirst { it.box === b } ?: -1
                    when {
                        pu != null && i >= 0 -> {
                            // A transparent SRC rect clears these pixels for the video beneath;
                            // order records this place's index in drawing order.
                            c.drawRect(footDst(dst, if (pu.whole) sourceAspect else outW.toFloat() / outH, drawingAtSec), PUNCH)
                            pu.order.add(i)
                            return
                        }
                        still != null -> drawCover(c, still, dst, "fill", alpha)
                        else -> footage(c, dst, alpha, null, null)
                    }
                }
            }
            "rentaro-graphic" -> el.attrStr("data-g")?.let { moment(c, dst, it, alpha) }
            // A cut-out person: the footage through the mask, with an optional ring around it.
            "rentaro-person" -> {
                // Only a data-cut of exactly 1 cuts the person out; with no mask at that time
                // nothing is drawn.
                val cut = el.attrNum("data-cut") == 1f
                val ft = el.attrNum("data-ft") ?: 0f
                if (cut) {
                    maskAt(ft)?.let { m ->
                        el.attrStr("data-ring")?.let { s ->
                            val p = s.split(' ')
                            // data-ring is "width colour"; the ring goes first so the footage
                            // covers its centre.
                            val w = p.getOrNull(0)?.toFloatOrNull() ?: 0f
                            p.getOrNull(1)?.let { Css.color(it) }?.let { col ->
                                if (w > 0) ring(c, dst, m, w, col, alpha)
                            }
                        }
                        footage(c, dst, alpha, m, null)
                    }
                } else footage(c, dst, alpha, null, null)
            }
            "rentaro-clip" -> {
                EditsVideo.punch.get()?.let { pu ->
                    val i = pu.places.indexOfFirst { it.box === b }
                    if (i >= 0) { c.drawRect(dst, PUNCH); pu.order.add(i); return }
                }
                val fit = b.s.objectFit ?: "cover"
                // A decoded clip frame near the time, else the poster (or the source) as an image.
                val src = el.attrStr("data-src")
                val ttl = el.attrNum("data-time")?.toDouble()
                var bmp: Bitmap? = null
                if (src != null && ttl != null && !src.startsWith("data:")) {
                    // Lite mode does not wait for decoding; otherwise it waits up to 1500 ms, then
                    // takes a frame within 0.5 s.
                    bmp = clips.frameWaiting(src, ttl, if (lite) 0L else 1500L, dst.width(), dst.height(), fit == "contain")
                        ?: clips.frameNear(src, ttl, 0.5)
                }
                // With no decoded frame and no cached image, the box stays empty.
                if (bmp == null) bmp = (el.attrStr("data-poster") ?: src)?.let { gfx.images.get(it) } ?: return
                drawCover(c, bmp, dst, fit, alpha)
            }
        }
    }

    /** Whether the visible part of the box reaches past where the footage lands, so the source
     *  still should fill behind it. Only for frames whose aspect differs from the source's. */
    private fun wantsWhole(c: Canvas, crop: RectF, dst: RectF, bmp: Bitmap): Boolean {
        if (footWindow == null || benchCentred || sourcePath == null) return false
        if (abs(bmp.width.toFloat() / bmp.height - sourceAspect) <= sourceAspect * 0.01f) return false
        val clip = Rect()
        // An empty clip, or getClipBounds throwing, counts as not visible.
        if (!runCatching { c.getClipBounds(clip) }.getOrDefault(false)) return false
        val vis = RectF(clip)
        if (!vis.intersect(crop)) return false  // not this box's pixels
        // One pixel of slack keeps rounding from triggering the still.
        return vis.left < dst.left - 1f || vis.top < dst.top - 1f ||
            vis.right > dst.right + 1f || vis.bottom > dst.bottom + 1f
    }

    /** Draws the current decoded frame into [crop]; with a [matte], only where the matte is
     *  opaque, optionally tinted with [match]. */
    private fun footage(c: Canvas, crop: RectF, alpha: Float, matte: Bitmap?, match: Int?) {
        // Benchmark mode paints the footage area solid black.
        if (benchFootMask && matte == null) { c.drawRect(crop, FOOT_MASK); return }
        val frame = EditsVideo.current.get() ?: return
        val dst = footDst(crop, frame.bitmap.width.toFloat() / frame.bitmap.height, drawingAtSec)
        val fp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        if (alpha < 1f) fp.alpha = (alpha * 255).toInt().coerceIn(0, 255)
        if (matte == null) {
            // The source still fills the parts of the box the footage does not reach.
            if (wantsWhole(c, crop, dst, frame.bitmap)) {
                stillFor(drawingAtSec, crop)?.let { drawCover(c, it, crop, "fill", alpha) }
            }
            c.drawBitmap(frame.bitmap, null, dst, fp)
            return
        }
        // masked: the frame mapped onto dst, kept where the matte (mapped onto crop) is opaque.
        val src = Matrix().apply {
            setRectToRect(RectF(0f, 0f, frame.bitmap.width.toFloat(), frame.bitmap.height.toFloat()),
                dst, Matrix.ScaleToFit.FILL)
        }
        val msk = Matrix().apply {
            setRectToRect(RectF(0f, 0f, matte.width.toFloat(), matte.height.toFloat()),
                crop, Matrix.ScaleToFit.FILL)
        }
        val srcSh = BitmapShader(frame.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply { setLocalMatrix(src) }
        val mskSh = BitmapShader(matte, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply { setLocalMatrix(msk) }
        // SRC_IN keeps the frame (source) only where the matte (destination) has alpha.
        fp.shader = ComposeShader(mskSh, srcSh, PorterDuff.Mode.SRC_IN)
        // A second SRC_IN replaces the colour while keeping that alpha, giving a flat silhouette.
        if (match != null) fp.colorFilter = PorterDuffColorFilter(match, PorterDuff.Mode.SRC_IN)
        c.drawRect(dst, fp)
    }

    /** Draws the mask in [color] at the eight neighbouring offsets of [width], so a ring shows
     *  around the cut-out drawn over it. */
    private fun ring(c: Canvas, box: RectF, m: Bitmap, width: Float, color: Int, alphaMul: Float) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // The tint turns the mask into solid colour with the mask's alpha.
        paint.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        if (alphaMul < 1f) paint.alpha = (alphaMul * 255f).toInt().coerceIn(0, 255)
        // Eight copies, diagonals included: width 4 shifts each by ±4 px in x and/or y.
        for (dx in -1..1) {
            for (dy in -1..1) {
                if (dx != 0 || dy != 0) {
                    val ox = dx * width
                    val oy = dy * width
                    c.drawBitmap(m, null, RectF(box.left + ox, box.top + oy, box.right + ox, box.bottom + oy), paint)
                }
            }
        }
    }

    /** Draws [bmp] centred in [box], scaled to cover it ("contain": to fit inside), clipped to the box. */
    private fun drawCover(c: Canvas, bmp: Bitmap, box: RectF, fit: String, alphaMul: Float) {
        val w = bmp.width.toFloat()
        val h = bmp.height.toFloat()
        // Example: 1920x1080 into a 500x500 box covers at scale 0.463 (889x500, sides clipped);
        // contain uses 0.26 (500x281, centred).
        val scale = if (fit == "contain") {
            minOf(box.width() / w, box.height() / h)
        } else {
            maxOf(box.width() / w, box.height() / h)
        }
        val halfW = w * scale / 2f
        val halfH = h * scale / 2f
        val dst = RectF(box.centerX() - halfW, box.centerY() - halfH, box.centerX() + halfW, box.centerY() + halfH)
        val save = c.save()
        c.clipRect(box)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            alpha = (alphaMul * 255f).toInt().coerceIn(0, 255)
        }
        c.drawBitmap(bmp, null, dst, paint)
        c.restoreToCount(save)
    }

    companion object {
        @Volatile var benchCentred = false
        @Volatile var benchFootMask = false
        /**
         * Three frames are planned ahead per lane.
         */
        private val AHEAD = EditsEngine.LANES * 3
        /**
         * SRC with colour 0 writes transparent pixels instead of blending.
         */
        private val PUNCH = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC); color = 0 }
        private val FILTER = Paint(Paint.FILTER_BITMAP_FLAG)
        private val FOOT_MASK = Paint().apply { color = 0xFF000000.toInt(); style = Paint.Style.FILL }
    }
}
