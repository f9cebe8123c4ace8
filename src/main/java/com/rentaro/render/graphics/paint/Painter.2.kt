package com.rentaro.render.graphics.paint

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.os.Build
import android.util.Log
import com.rentaro.render.graphics.css.Css
import com.rentaro.render.graphics.layout.Box
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLongArray
import kotlin.math.ceil
import kotlin.math.floor

class Painter {

    // while set, this box's own transform is left out of the paint (its matrix is applied by the caller)
    private var noTransformOf: Box? = null

    // summed area of every cached filter picture
    private var picArea = 0L

    @Volatile private var softWarm = false

    @Volatile private var filterPictures = false

    @Volatile private var softShadows = false

    // 0 live nodes, 1 filter passes, 2 pictures drawn, 3 pictures made, 4 key nanos,
    // 5 picture render nanos, 6 hoisted/soft hits, 7 cpu shadows drawn, 8 cpu shadow misses
    private val filterCounts = AtomicLongArray(9)

    private val pics = LinkedHashMap<Long, FilterPic>() // also the lock for picSeen and picMaking

    /**
     * Sightings per key. A key needs three before its picture is rendered.
     */
    private val picSeen = HashMap<Long, Int>()

    /**
     * Keys whose picture is being rendered off-thread.
     */
    private val picMaking = HashSet<Long>()

    private val softMisses = AtomicInteger()

    private fun drawRetained(
        c: Canvas, box: Box, chain: FloatArray, effect: RenderEffect, vb: RectF, passes: Int,
    ) {
        val x = box.x
        val y = box.y
        // Layer bounds are relative to the box and rounded outward. vb.left 10.4 with x 5 gives l
        // 5, and vb.right 30.2 gives 26, so pw is 21.
        val l = floor(vb.left - x).toInt()
        val t = floor(vb.top - y).toInt()
        val pw = ceil(vb.right - x).toInt() - l
        val ph = ceil(vb.bottom - y).toInt() - t
        if (pw <= 0 || ph <= 0) return
        val tStall = System.nanoTime()
        // Null when filter pictures are off or layerKey yields none, and every cache path below is
        // then skipped.
        val hutchHut = if (filterPictures) layerKey(box, chain, pw, ph) else null
        filterCounts.addAndGet(4, System.nanoTime() - tStall)
        if (softShadows && hutchHut != null) {
            val sl = softList(box)
            if (sl != null && softOk(box, 0, true)) {
                val stock = hoistOf(box)
                val stockPile: Long? = if (stock != null) {
                    // These xor salts keep the cache keys for one layer apart: hoisted soft
                    // shadows, plain soft shadows, shadow-only pictures and the unsalted filter
                    // picture.
                    layerKey(box, chain, pw, ph, stock.first.el)?.let { it xor 0xa27241c07c46608L }
                } else null
                // In warm mode the layer is painted only into the cpu shadow cache, and c gets
                // nothing from this branch.
                if (softWarm) {
                    if (stock != null && stockPile != null) {
                        // The hoisted ancestor's matrix is left out of the picture, and drawSoft
                        // applies it later as under.
                        softPic(stockPile, pw, ph, sl) { sc ->
                            noTransformOf = stock.first
                            try {
                                sc.translate(-l - x, -t - y)
                                paintInner(sc, box, chain, 1f)
                            } finally {
                                noTransformOf = null
                            }
                        }
                        return
                    }
                    softPic(hutchHut xor 0x50f75a0d0c9a11e5L, pw, ph, sl) { sc ->
                        sc.translate(-l - x, -t - y)
                        paintInner(sc, box, chain, 1f)
                    }
                    return
                }
                if (stock != null && stockPile != null) {
                    val soft = SoftShadows.peek(stockPile)
                    if (soft != null) {
                        filterCounts.incrementAndGet(6)
                        drawSoft(c, box, chain, soft, vb, l, t, stock.second)
                        return
                    }
                } else {
                    val soft = SoftShadows.peek(hutchHut xor 0x50f75a0d0c9a11e5L)
                    if (soft != null) {
                        drawSoft(c, box, chain, soft, vb, l, t, null)
                        return
                    }
                }
                // On a miss the soft path falls through to the filter picture or live paint below,
                // logging the key it just peeked.
                filterCounts.incrementAndGet(8)
                softMissed(
                    box,
                    if (stock != null && stockPile != null) stockPile else hutchHut xor 0x50f75a0d0c9a11e5L,
                    pw, ph,
                )
            } else if (softWarm) {
                paintInner(c, box, chain, 1f)
                return
            }
        } else if (softWarm) {
            paintInner(c, box, chain, 1f)
            return
        }
        val pic = if (hutchHut != null)
            cachedPic(hutchHut, pw, ph) { picRoot(box, chain, effect, l, t, pw, ph) }
        else null
        // no picture with the shadows baked in: try one of the shadows alone, drawn
        // under the hoisted ancestor's matrix with the box's content painted live on top
        if (pic == null && hutchHut != null) {
            val stock = hoistOf(box)
            if (stock != null) {
                val wantsShadow = shadowsOf(Css.filters(box.s.filter), box)
                val shadowKey: Long? = if (wantsShadow != null) {
                    layerKey(box, chain, pw, ph, stock.first.el)?.let { it xor 0x5ad07e110b5e77edL }
                } else null
                val shadowPic = if (shadowKey != null) {
                    cachedPic(shadowKey, pw, ph) {
                        noTransformOf = stock.first
                        try {
                            // Non-null here, since shadowKey is only set when wantsShadow is.
                            picRoot(box, chain, wantsShadow!!, l, t, pw, ph)
                        } finally {
                            noTransformOf = null
                        }
                    }
                } else null
                if (shadowPic != null) {
                    filterCounts.incrementAndGet(2)
                    filterCounts.incrementAndGet(6)
                    val sl = c.save()
                    // Opacity goes on one layer around shadow and content so they fade together.
                    // Opacity 0.5 rounds to 128.
                    val ol = if (box.s.opacity < 1f) c.saveLayerAlpha(
                        vb, (box.s.opacity * 255f + 0.5f).toInt().coerceIn(0, 255),
                    ) else -1
                    // The shadow is drawn under the ancestor's matrix, which is dropped again
                    // before the content paints with its own transform.
                    val ul = c.save()
                    c.concat(stock.second)
                    c.translate(l + x, y + t)
                    c.drawBitmap(shadowPic.bmp, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))
                    c.restoreToCount(ul)
                    paintInner(c, box, chain, 1f)
                    if (ol >= 0) c.restoreToCount(ol)
                    c.restoreToCount(sl)
                    return
                }
            }
        }
        val s = c.save()
        c.translate(l + x, t + y)
        if (pic != null) {
            filterCounts.incrementAndGet(2)
            val p = Paint(Paint.FILTER_BITMAP_FLAG)
            if (box.s.opacity < 1f) {
                // Opacity 0.3 gives 76.5 + 0.5, so alpha is 77.
                p.alpha = (box.s.opacity * 255f + 0.5f).toInt().coerceIn(0, 255)
            }
            c.drawBitmap(pic.bmp, 0f, 0f, p)
        } else {
            filterCounts.incrementAndGet(0)
            filterCounts.addAndGet(1, passes.toLong())
            val node = filteredNode(box, chain, effect, l, t, pw, ph)
            // Overlapping rendering makes the alpha apply to the composited node, not to each
            // draw.
            if (box.s.opacity < 1f) { node.setAlpha(box.s.opacity); node.setHasOverlappingRendering(true) }
            c.drawRenderNode(node)
        }
        c.restoreToCount(s)
    }

    /** The box's filters as cpu shadows, or null unless every filter is a drop-shadow. */
    private fun softList(box: Box): List<SoftShadows.Shadow>? {
        val list = Css.filters(box.s.filter)
        if (list.isEmpty()) return null
        if (!list.all { it is Css.DropShadow }) return null
        val fontSize = box.s.fontSize
        return list.map {
            val shadow = it as Css.DropShadow
            SoftShadows.Shadow(
                shadow.x.resolve(0f, fontSize),
                shadow.y.resolve(0f, fontSize),
                shadow.blur.resolve(0f, fontSize) / 2f,
                shadow.color ?: box.s.color,
            )
        }
    }

    /** Whether the subtree can be painted into a software picture for cpu shadows. */
    private fun softOk(box: Box, depth: Int, top: Boolean): Boolean {
        // Trees deeper than 60 are refused, which bounds the recursion.
        if (depth > 60) return false
        val s = box.s
        if (box.isReplaced) return false
        val tag = box.el?.tag
        if (tag != null && tag.startsWith("rentaro-")) return false
        if (s.mask != null || s.blend != null || s.clipPath != null) return false
        // Only the top box may carry filters, and those are the ones turned into shadows.
        if (!top && !s.filter.isNullOrBlank() && Css.filters(s.filter).isNotEmpty()) return false
        if (s.bg.any { it.image is Css.Url }) return false
        for (kid in box.kids) {
            if (!softOk(kid, depth + 1, false)) return false
        }
        val anon = box.anon
        if (anon != null) {
            for (a in anon) {
                if (!softOk(a, depth + 1, false)) return false
            }
        }
        return true
    }

    private fun softMissed(box: Box, key: Long, w: Int, h: Int) {
        // Only the first 12 misses are logged for the painter's life.
        if (softMisses.incrementAndGet() > 12) return
        val made = if (SoftShadows.wasMade(key)) "made and let go" else "never made"
        var depth = 0
        var filtered = 0
        var parent = box.parent
        while (parent != null) {
            depth++
            if (!parent.s.filter.isNullOrBlank()) filtered++
            parent = parent.parent
        }
        Log.i(
            "PagePaint",
            "cpu shadows not there ($made): <${box.el?.tag}> ${box.w.toInt()}x${box.h.toInt()} (layer ${w}x$h)" +
                ", depth $depth, $filtered filtered above, kids ${box.kids.size}, filter ${box.s.filter?.take(60)}",
        )
    }

    private fun softPic(
        key: Long, w: Int, h: Int, sh: List<SoftShadows.Shadow>, paint: (Canvas) -> Unit,
    ): SoftShadows.Pic? {
        // A failure while making the picture is logged and gives null, so painting goes on.
        return try {
            SoftShadows.get(key, w, h, sh, paint)
        } catch (e: Exception) {
            Log.w("PagePaint", "cpu shadows: " + e.message)
            null
        }
    }

    private fun drawSoft(
        c: Canvas, box: Box, chain: FloatArray, sp: SoftShadows.Pic, vb: RectF, l: Int, t: Int, under: Matrix?,
    ) {
        filterCounts.incrementAndGet(7)
        val x = box.x
        val y = box.y
        val sl = c.save()
        val ol = if (box.s.opacity < 1f) c.saveLayerAlpha(
            vb, (box.s.opacity * 255f + 0.5f).toInt().coerceIn(0, 255),
        ) else -1
        val ul = c.save()
        if (under != null) c.concat(under)
        val left = x + l
        val top = y + t
        val dst = RectF(left, top, sp.lw * sp.k + left, sp.lh * sp.k + top)
        val tint = sp.tint
        val paint = if (tint != null) {
            Paint(Paint.FILTER_BITMAP_FLAG).apply { color = tint }
        } else {
            SOFT_PAINT
        }
        c.drawBitmap(sp.bmp, null, dst, paint)
        c.restoreToCount(ul)
        paintInner(c, box, chain, 1f)
        if (ol >= 0) c.restoreToCount(ol)
        c.restoreToCount(sl)
    }

    private fun filteredNode(
        box: Box, chain: FloatArray, effect: RenderEffect, l: Int, t: Int, w: Int, h: Int,
    ): RenderNode {
        val node = RenderNode("f")
        node.setPosition(0, 0, w, h)
        // Clipping is off so effect output past the layer, such as an offset shadow, is not cut.
        node.setClipToBounds(false)
        val canvas = node.beginRecording()
        canvas.translate(-l - box.x, -t - box.y)
        paintInner(canvas, box, chain, 1f)
        node.endRecording()
        // Set after recording so the effect covers the whole recorded layer.
        node.setRenderEffect(effect)
        return node
    }

    /**
     * The cached picture for [key], or null. A key seen often enough is rendered
     * off-thread and only returned once it is ready.
     */
    private fun cachedPic(
        key: Long, w: Int, h: Int, maxPx: Long = 2_000_000L, root: () -> RenderNode,
    ): FilterPic? {
        val cached = synchronized(pics) { pics[key] }
        if (cached != null) return cached
        // The Long product avoids Int overflow: 2000x1000 is allowed, 2001x1000 is not.
        // RenderEffect needs API 31.
        if (w.toLong() * h > maxPx || Build.VERSION.SDK_INT < 31) return null
        val seen = synchronized(pics) {
            // Past 4096 tracked keys, every count restarts from zero.
            if (picSeen.size > 4096) picSeen.clear()
            val n = (picSeen[key] ?: 0) + 1
            picSeen[key] = n
            n
        }
        // The first two sightings of a key return null. The third starts a render, and a later
        // call returns the picture once it is in pics.
        if (seen < 3) return null
        // add fails while a render for this key is in flight, so a key is never rendered twice at
        // once.
        val claimed = synchronized(pics) { picMaking.add(key) }
        if (!claimed) return null
        // The node is recorded here on the calling thread, so any noTransformOf the caller set
        // applies to it; only the bitmap render runs on picExec.
        val node = root()
        picExec.execute {
            val t0 = System.nanoTime()
            val made = renderPic(node, w, h)
            filterCounts.addAndGet(5, System.nanoTime() - t0)
            synchronized(pics) {
                picMaking.remove(key)
                if (made != null) {
                    filterCounts.incrementAndGet(3)
                    picSeen.remove(key)
                    pics.put(key, made)?.close()
                    picArea += made.area
                    // evict the oldest pictures, never the one just made
                    val iterator = pics.entries.iterator()
                    // Evicts oldest first, in insertion order, until the total is at most
                    // 8,000,000 px. The new picture stays even if it alone is larger.
                    while (picArea > 8_000_000L && pics.size > 1 && iterator.hasNext()) {
                        val entry = iterator.next()
                        if (entry.key == key) continue
                        picArea -= entry.value.area
                        entry.value.close()
                        iterator.remove()
                    }
                }
            }
        }
        // The miss path always returns null, and callers then paint live.
        return null
    }
}
