package com.rentaro.render.graphics.paint

import android.graphics.Bitmap
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.HardwareRenderer
import android.graphics.Matrix
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.Shader
import android.hardware.HardwareBuffer
import android.media.ImageReader
import android.os.Build
import android.util.Log

import com.rentaro.render.graphics.css.Css
import com.rentaro.render.graphics.dom.GEl
import com.rentaro.render.graphics.dom.GNode
import com.rentaro.render.graphics.dom.GText
import com.rentaro.render.graphics.layout.Box
import com.rentaro.render.graphics.layout.CStyle
import com.rentaro.render.graphics.layout.Layout
import com.rentaro.render.graphics.text.TextKit

import java.util.WeakHashMap

class Painter {
    private val MOVES: Set<String>

    // Style keys a wrapper may carry and still hand its layer to its single child.
    private val HOIST_PLAIN: Set<String>

    private val svg: SvgPainter

    private val OUTSIDE: Set<String>

    private val INHERITED: Set<String>

    private companion object {
        // Weak keys let an image's tiles be dropped once the image is unreachable.
        private val cellTiles = WeakHashMap<Css.Image, HashMap<Long, Bitmap>>()
        fun getCellTiles() = this.cellTiles
    }

    /**
     * Returns the single element child, with its matrix, when this wrapper can pass its layer down
     * to it. Returns null if the wrapper clips, masks, uses 3D, has line boxes or anonymous boxes,
     * carries a style key outside HOIST_PLAIN, or holds non-blank text or more than one element
     * child.
     */
    private fun hoistOf(b: Box): Pair<Box, Matrix>? {
        val s = b.s
        if (s.perspective != null || s.preserve3d || s.clipPath != null || s.mask != null
            || s.overflowHidden) return null
        if (b.lines != null) return null
        val el = b.el ?: return null
        for (k in el.style.keys) if (k !in HOIST_PLAIN) return null
        var kid: Box? = null
        for (k in b.kids) {
            if (k.isText) {
                if (!k.text.isNullOrBlank()) return null
            } else {
                if (kid != null) return null
                kid = k
            }
        }
        kid ?: return null
        if (kid.el == null || kid.s.preserve3d || kid.s.perspective != null) return null
        if (b.anon != null) return null
        val m = boxMatrix(kid) ?: return null
        if (!m.isAffine) return null
        val v = FloatArray(9)
        m.getValues(v)
        val sx = Math.hypot(v[0].toDouble(), v[3].toDouble()).toFloat()
        val sy = Math.hypot(v[1].toDouble(), v[4].toDouble()).toFloat()
        val rot = Math.toDegrees(Math.atan2(v[3].toDouble(), v[0].toDouble()))
        // Cosine of the angle between the two column vectors, so 0 means no shear. The floor on
        // the divisor keeps a zero scale from dividing by zero.
        val shear = Math.abs(v[0] * v[1] + v[3] * v[4]) / (sx * sy).coerceAtLeast(1e-6f)
        // Only a near-identity transform is accepted: scale within 4%, rotation within 1.5
        // degrees, shear below 0.02. For example, scale(1.05) gives sx = 1.05 and is rejected.
        if (Math.abs(sx - 1f) > 0.04f || Math.abs(sy - 1f) > 0.04f
            || Math.abs(rot) > 1.5 || shear > 0.02f) return null
        return kid to m
    }

    /**
     * Returns null below API 31, on an empty list, or if any filter is not a drop-shadow. The
     * result holds only the shadows, not the content.
     */
    private fun shadowsOf(fs: List<Css.Filter>, b: Box): RenderEffect? {
        if (Build.VERSION.SDK_INT < 31 || fs.isEmpty() || fs.any { it !is Css.DropShadow }) return null
        val fs32 = b.s.fontSize
        var shadows: RenderEffect? = null
        var blur: RenderEffect? = null
        for (f in fs) {
            if (f !is Css.DropShadow) continue
            val color = f.color ?: b.s.color
            // The CSS blur length is halved to get sigma.
            val sigma = f.blur.resolve(0f, fs32) / 2f
            // SRC_IN keeps the source alpha and replaces its colour. From the second shadow on,
            // the source is the content plus all earlier shadows.
            val ff = if (blur == null) RenderEffect.createColorFilterEffect(
                android.graphics.PorterDuffColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN))
                else RenderEffect.createColorFilterEffect(
                    android.graphics.PorterDuffColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN), blur!!)
            val off = RenderEffect.createOffsetEffect(
                f.x.resolve(0f, fs32), f.y.resolve(0f, fs32), ff)
            val bl = if (sigma > 0f) RenderEffect.createBlurEffect(
                fxRadius(sigma), fxRadius(sigma), off, Shader.TileMode.DECAL) else off
            shadows = shadows?.let { RenderEffect.createBlendModeEffect(bl, it, BlendMode.SRC_OVER) } ?: bl
            blur = RenderEffect.createBlendModeEffect(
                bl, blur ?: RenderEffect.createOffsetEffect(0f, 0f), BlendMode.SRC_OVER)
        }
        return shadows
    }

    private fun picRoot(b: Box, mtx: FloatArray?, rfx: RenderEffect?, ox: Int, oy: Int, w: Int, h: Int): RenderNode {
        val root = RenderNode("pic")
        root.setPosition(0, 0, w, h)
        val rc = root.beginRecording()
        // Clear first so pixels outside the drawn content come out transparent.
        rc.drawColor(0, PorterDuff.Mode.CLEAR)
        rc.drawRenderNode(filteredNode(b, mtx, rfx, ox, oy, w, h))
        root.endRecording()
        return root
    }

    /**
     * Returns null on a 2 s timeout, a missing image or buffer, or any exception, and closes what
     * it opened. On success, the returned FilterPic keeps the reader and image open.
     */
    private fun renderPic(root: RenderNode, w: Int, h: Int): FilterPic? {
        val reader = ImageReader.newInstance(
            w, h, PixelFormat.RGBA_8888, 1,
            HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE or HardwareBuffer.USAGE_GPU_COLOR_OUTPUT)
        try {
            val latch = java.util.concurrent.CountDownLatch(1)
            reader.setOnImageAvailableListener({ latch.countDown() }, android.os.Handler(picThread.looper))
            val hr = picRenderer
                ?: HardwareRenderer().apply { setOpaque(false); picRenderer = this }
            hr.setContentRoot(root)
            hr.setSurface(reader.surface)
            hr.createRenderRequest().setWaitForPresent(true).syncAndDraw()
            hr.setSurface(null)
            if (!latch.await(2000, java.util.concurrent.TimeUnit.MILLISECONDS)) { reader.close(); return null }
            val img = reader.acquireLatestImage() ?: run { reader.close(); return null }
            val hb = img.hardwareBuffer ?: run { img.close(); reader.close(); return null }
            val bmp = Bitmap.wrapHardwareBuffer(hb, android.graphics.ColorSpace.get(
                android.graphics.ColorSpace.Named.SRGB))
            hb.close()
            if (bmp == null) { img.close(); reader.close(); return null }
            return FilterPic(bmp, reader, img)
        } catch (e: Exception) {
            Log.w("ExamplePaint", "filter picture: ${e.message}")
            runCatching { reader.close() }
        }
        return null
    }

    private var picRenderer: HardwareRenderer? = null

    var profOn = false
    val prof: LongArray
    val rtCounts: LongArray
    private var deviceScale = 1f
    private val tk: TextKit
    private val images: Images

    /**
     * 64-bit FNV-1a hash of everything that affects the layer's pixels. Returns null when the
     * subtree holds a "rentaro-" element.
     */
    private fun layerKey(b: Box, mtx: FloatArray?, ox: Int, oy: Int, root: GEl? = null): Long? {
        var h = 1469598103934665603L
        var dead = false
        fun mix(v: Long) { h = (h xor v) * 0x100000001b3L }
        // Quantised to quarter pixels, so 1.3 becomes 5. Sub-quarter jitter leaves the key
        // unchanged.
        fun q(f: Float) { mix(Math.round(f * 4).toLong()) }
        fun n(node: GNode, asSubtree: Boolean) {
            when (node) {
                is GText -> mix(node.text.hashCode().toLong())
                is GEl -> {
                    val e = node
                    if (e.tag.startsWith("rentaro-")) dead = true
                    mix(e.tag.hashCode().toLong())
                    for ((k, v) in e.style) {
                        // OUTSIDE keys on the box's own element are skipped. MOVES keys on root
                        // are skipped so moving it keeps the key.
                        if (asSubtree && k in OUTSIDE) continue
                        if (node === root && k in MOVES) continue
                        mix(k.hashCode().toLong())
                        mix(v?.hashCode()?.toLong() ?: 0)
                    }
                    for ((k, v) in e.attrs) { mix(k.hashCode().toLong()); mix(v?.hashCode()?.toLong() ?: 0) }
                    mix(e.children.size.toLong())
                    for (c in e.children) n(c, false)
                }
            }
        }
        val self = b.el
        if (self != null) n(self, true)
        if (dead) return null
        // Inherited and custom properties on ancestors reach this subtree through the cascade.
        var p = b.parent
        while (p != null) {
            val pe = p.el
            if (pe?.style != null) for ((k, v) in pe.style) {
                if (k !in INHERITED && !k.startsWith("--")) continue
                mix(k.hashCode().toLong()); mix(v?.hashCode()?.toLong() ?: 0)
            }
            p = p.parent
        }
        fun box(bx: Box, depth: Int) {
            q(bx.x - b.x); q(bx.y - b.y); q(bx.w); q(bx.h)
            bx.lines?.forEach { l ->
                q(l.x); q(l.y); q(l.w)
                l.frags.forEach { f -> q(f.x); q(f.w) }
            }
            bx.anon?.forEach { box(it, depth + 1) }
            // Anonymous boxes are always walked, but child boxes only to depth 40.
            if (depth < 40) bx.kids.forEach { box(it, depth + 1) }
        }
        box(b, 0)
        mix((ox.toLong() shl 20) or oy.toLong())
        if (b.s.preserve3d && mtx != null) for (v in mtx) mix(Math.round(v * 1000f).toLong())
        mix(Math.round(deviceScale * 100f).toLong())
        // Bumps whenever Images changes, so loaded images invalidate cached layers.
        mix(images.version.get())
        return h
    }

    fun paint(c: Canvas, root: Box) {
        svg.index(root)
        // Cleared on both sides so no deferred box carries over between paints.
        deferred.clear()
        paintChildren(c, root, null)
        deferred.clear()
    }

    fun paintForeign(c: Canvas, nodes: List<GNode>, w: Float, h: Float) {
        paintChildren(c, foreignLayout.run(nodes, w, h, false), null)
    }

    private val deferred = HashSet<Box>()

    /**
     * Collects positioned descendants into z-index lists: negative first, the rest positive. Each
     * one is marked deferred so the normal pass skips it. Recursion only passes through plain-flow
     * boxes and stops past depth 40.
     */
    private fun hoistFrom(k: Box, pos: MutableList<Box>, neg: MutableList<Box>, depth: Int = 0) {
        if (depth > 40) return
        for (c in k.kids) {
            if (c.isText || c.el == null || c.inLine) continue
            if (c.s.display == "inline") {
                if (!c.isReplaced && lifted(c)) {
                    pos.add(c); deferred.add(c)
                    val dp = ArrayList<Box>(); collectPositioned(c, dp)
                    for (p in dp) { pos.add(p); deferred.add(p) }
                }
                continue
            }
            if (c.anonOwner != null) continue
            if (c.s.positioned) {
                val z = c.s.zIndex
                if (z != null && z < 0) neg.add(c) else pos.add(c)
                deferred.add(c); continue
            }
            if (plainFlow(c)) hoistFrom(c, pos, neg, depth + 1)
        }
    }

    private fun plainFlow(k: Box) = k.el != null && !k.s.positioned && !createsContext(k.s) &&
        !k.s.overflowHidden && k.s.display != "inline" && !k.isReplaced &&
        !k.inLine && k.anonOwner == null && !k.isSvg

    private fun createsContext(s: CStyle): Boolean {
        return s.opacity < 1f || s.transform != null || s.translate != null ||
            s.rotate != null || s.scale != null || s.filter != null ||
            s.blend != null && s.blend != "normal" || s.clipPath != null ||
            s.mask != null || (s.positioned && s.zIndex != null)
    }

    private val foreignLayout by lazy { Layout(tk) }

}
