package com.rentaro.render.aiedits

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.HardwareRenderer
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.RenderNode
import android.media.ImageReader
import com.rentaro.render.FrameRenderer
import com.rentaro.render.graphics.GraphicsEngine
import com.rentaro.render.graphics.dom.GEl
import com.rentaro.render.graphics.layout.Box
import com.rentaro.render.graphics.paint.Painter
import com.rentaro.render.graphics.paint.Turbulence
import com.rentaro.render.graphics.text.TextKit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.ceil
import kotlin.math.floor

class EditsRenderer(
    private val outW: Int,
    private val outH: Int,
    private val gfx: GraphicsEngine,
) : FrameRenderer {

    private val painter = Painter(TextKit(gfx.fonts), gfx.images)

    // One painter per thread for painting ahead; its external content draws nothing.
    private val softPainter: ThreadLocal<Painter> = ThreadLocal.withInitial {
        Painter(TextKit(gfx.fonts), gfx.images).apply {
            retainLayers = true
            softShadows = true
            softWarm = true
            external = { _, _, _ -> }
        }
    }

    @Volatile
    var noiseAhead = false

    // Counters for the stills summary line: stills from the decoder, their total wait in
    // nanoseconds, and stills from a retriever.
    private val stillsDecoded = AtomicLong()

    private val stillsWaitNs = AtomicLong()

    private val stillsRetrieved = AtomicLong()

    @Volatile
    var placesMore = false

    // Walks the box tree (at most 60 levels deep) and precomputes the noise of every svg element.
    private fun noiseOf(b: Box, depth: Int) {
        // Stops runaway nesting, and noise below that depth is not precomputed.
        if (depth > 60) return
        (b.el)?.takeIf { it.tag == "svg" }?.let { turbulenceIn(it, 0) }
        for (k in b.kids) noiseOf(k, depth + 1)
        b.anon?.let { for (k in it) noiseOf(k, depth + 1) }
    }

    // Precomputes the feTurbulence primitives under e. With direct noise a filter is filled whole
    // and its children are skipped once that succeeds; failures are ignored.
    private fun turbulenceIn(e: GEl, depth: Int) {
        if (depth > 30) return
        if (e.tag == "filter" && painter.svgNoiseDirect) runCatching { Turbulence.noiseFill(e) }.getOrNull()?.let { return }
        if (e.tag == "feTurbulence") runCatching {
            // Accepts "0.1 0.2" or "0.1,0.2", and a single value is used for both axes. With no
            // attribute the default is 0.05. An attribute with no numbers throws on bf[0] and the
            // element is skipped.
            val bf = e.attrStr("baseFrequency")?.split(',', ' ')?.mapNotNull { it.toFloatOrNull() } ?: listOf(0.05f)
            Turbulence.tile(bf.getOrElse(0) { 0.05f }, bf.getOrElse(1) { bf[0] },
                (e.attrNum("numOctaves") ?: 1f).toInt(), e.attrNum("seed") ?: 0f,
                e.attrStr("type") == "fractalNoise", e.attrStr("stitchTiles") == "stitch")
        }
        e.children.forEach { if (it is GEl) turbulenceIn(it, depth + 1) }
    }

    // Clip masks keyed by clip-path and box geometry.
    private val clipMasks = object : LinkedHashMap<String, Pair<Bitmap, RectF>>() {}

    private fun clipMaskOf(b: Box): Pair<Bitmap, RectF>? {
        val csrc = b.s.clipPath ?: return null
        // Geometry is part of the key, so a box that moves or resizes gets a new mask instead of a
        // stale one.
        val key = "$csrc|${b.x}|${b.y}|${b.w}|${b.h}"
        // Only the lookup and the insert are locked and the mask is built between them. Two
        // threads may build the same mask, and the last put wins.
        synchronized(clipMasks) { clipMasks[key] }?.let { return it }
        val fill = painter.clipShape(b) ?: return null
        val bb = RectF().also { fill.computeBounds(it, true) }
        // Floors the bounds and adds a 1-pixel margin on each side so anti-aliased edges fit. A
        // left edge of 10.3 starts the mask at 9.
        val rx = floor(bb.left) - 1f
        val ry = floor(bb.top) - 1f
        // Rounds the mask width up to a multiple of 4, so a 37-pixel-wide shape gets a 40-pixel
        // mask. The extra columns stay empty.
        val rw = (ceil(bb.right) + 1f - rx).toInt().let { (it + 3) and 3.inv() }
        val rh = (ceil(bb.bottom) + 1f - ry).toInt()
        // Rejects empty or negative sizes and anything over 6,000,000 pixels. That is about 6 MB,
        // since ALPHA_8 uses one byte per pixel.
        if (rw <= 0 || rh <= 0 || rw.toLong() * rh > 6_000_000L) return null
        // When the mask cannot be allocated the box gets no mask.
        val mask = try {
            Bitmap.createBitmap(rw, rh, Bitmap.Config.ALPHA_8)
        } catch (_: OutOfMemoryError) {
            return null
        }
        Canvas(mask).apply { translate(-rx, -ry) }.drawPath(fill, Paint(Paint.ANTI_ALIAS_FLAG))
        mask.prepareToDraw()
        val out = mask to RectF(rx, ry, rx + rw, ry + rh)
        synchronized(clipMasks) { clipMasks.put(key, out) }
        return out
    }

    // Paints each root once through a throwaway GPU renderer; with footage, footage, person and
    // clip boxes get a plain grey still in their place.
    private fun warmGpu(roots: List<Box>, footage: Boolean) {
        if (roots.isEmpty()) return
        // RGBA_8888, two images, GPU sampled image and colour output usage.
        val reader = ImageReader.newInstance(outW, outH, 1, 2, 768L)
        val renderer = HardwareRenderer()
        try {
            renderer.setOpaque(false)
            renderer.setSurface(reader.surface)
            val stand = if (footage) {
                Bitmap.createBitmap(64, 112, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF6E6A66.toInt()) }
            } else {
                null
            }
            val warm = Painter(TextKit(gfx.fonts), gfx.images)
            warm.external = if (stand == null) {
                { _, _, _ -> }
            } else {
                { c, b, alpha ->
                    val dst = RectF(b.contentX(), b.contentY(), b.contentX() + b.contentW(), b.contentY() + b.contentH())
                    if (dst.width() > 0f && dst.height() > 0f &&
                        (b.tag == "rentaro-footage" || b.tag == "rentaro-person" || b.tag == "rentaro-clip")
                    ) {
                        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                        // Maps opacity to 0–255, so 0.5 becomes 127.
                        if (alpha < 1f) paint.alpha = (alpha * 255f).toInt().coerceIn(0, 255)
                        c.drawBitmap(stand, null, dst, paint)
                    }
                }
            }
            warm.retainLayers = true
            warm.softShadows = painter.softShadows
            warm.softText = painter.softText
            warm.softBox = painter.softBox
            for (root in roots) {
                val node = RenderNode("warm")
                node.setPosition(0, 0, outW, outH)
                val canvas = node.beginRecording()
                try {
                    // The surface is not opaque, so every root starts from fully transparent
                    // pixels.
                    canvas.drawColor(CLEAR, PorterDuff.Mode.CLEAR)
                    warm.paint(canvas, root)
                } finally {
                    node.endRecording()
                }
                renderer.setContentRoot(node)
                renderer.createRenderRequest().setWaitForPresent(true).syncAndDraw()
                // Takes and closes the frame so the reader, which holds at most two images, always
                // has a free one for the next draw.
                runCatching { reader.acquireLatestImage()?.close() }
            }
        } finally {
            // Each cleanup step is guarded so a failing destroy still lets the reader close.
            runCatching { renderer.destroy() }
            runCatching { reader.close() }
        }
    }

    // Bench switches, passed through to the painter.
    var benchNoPictures: Boolean
        get() = !painter.filterPictures
        set(v) { painter.filterPictures = !v }

    var benchNoShadows: Boolean
        get() = painter.benchNoShadows
        set(v) { painter.benchNoShadows = v }

    var benchPaintProf: Boolean
        get() = painter.profOn
        set(v) { painter.profOn = v }

    var softShadows: Boolean
        get() = painter.softShadows
        set(v) { painter.softShadows = v }

    var softText: Boolean
        get() = painter.softText
        set(v) { painter.softText = v }

    var softBox: Boolean
        get() = painter.softBox
        set(v) { painter.softBox = v }

    var svgPictures: Boolean
        get() = painter.svgPictures
        set(v) { painter.svgPictures = v }

    var noiseDirect: Boolean
        get() = painter.svgNoiseDirect
        set(v) { painter.svgNoiseDirect = v }

    // One-line summary of what a box asks of the renderer.
    private fun describe(b: Box): String {
        val s = b.s
        val facts = buildList {
            if (!s.visible) add("hidden")
            if (s.preserve3d) add("preserve-3d")
            s.perspective?.let { add("perspective $it") }
            s.clipPath?.let { add("clip-path ${it.take(48)}") }
            if (s.opacity < 0.999f) add("opacity %.2f".format(s.opacity))
            s.blend?.takeIf { it != "normal" }?.let { add("blend $it") }
            s.mask?.let { add("mask ${it.take(48)}") }
            s.filter?.let { add("filter ${it.take(48)}") }
            if (s.display == "inline") add("inline")
        }
        return "${b.tag} ${b.contentW().toInt()}x${b.contentH().toInt()}{${facts.joinToString("; ")}}"
    }

    // Records root with this thread's soft painter and throws the recording away; only an
    // OutOfMemoryError gets through.
    private fun softAhead(root: Box) {
        // Never null, because withInitial supplies a painter per thread.
        val soft = softPainter.get()!!
        // The flags are copied on every call because the setters below can change the main
        // painter's flags at any time.
        soft.softShadows = painter.softShadows
        soft.softText = painter.softText
        soft.softBox = painter.softBox
        val node = RenderNode("soft")
        node.setPosition(0, 0, outW, outH)
        val canvas = node.beginRecording()
        try {
            soft.paint(canvas, root)
        } catch (e: Throwable) {
            // Other failures are swallowed because the recording is thrown away anyway.
            if (e is OutOfMemoryError) throw e
        } finally {
            node.endRecording()
            node.discardDisplayList()
        }
    }

    private fun filterLine(): String = stillLine() + filterLine0()

    private fun stillLine(): String {
        val n = stillsDecoded.get()
        val r = stillsRetrieved.get()
        // With no stills the summary adds nothing.
        if (n + r == 0L) return ""
        return " | stills of the footage: $n from the decoder " +
            "(waited ${"%.1f".format(if (n > 0) stillsWaitNs.get() / 1e6 / n else 0.0)} ms each), " +
            "$r by a retriever"
    }

    companion object {
        private const val CLEAR = 0.toInt()

        @Volatile
        var benchCentred = true

        @Volatile
        var benchFootMask = true
    }
}
