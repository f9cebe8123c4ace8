package com.rentaro.render.aiedits

import android.graphics.ColorMatrix
import android.graphics.Matrix
import android.graphics.RectF
import com.rentaro.render.FrameRenderer
import com.rentaro.render.gpu.SubjectMask
import com.rentaro.render.graphics.css.Css
import com.rentaro.render.graphics.dom.GEl
import com.rentaro.render.graphics.layout.Box
import com.rentaro.render.graphics.paint.Painter
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class EditsRenderer(
    private val outW: Int,
    private val outH: Int,
    private val mask: SubjectMask,
    private val painter: Painter,
) : FrameRenderer {

    /**
     * This flag gates opacity and masks, while placesMore gates clip-path, blur trimming, shared
     * blurs and the place limit.
     */
    @Volatile private var extendedPlaces = false
    private val perf = Perf()
    @Volatile private var placesMore = false

    // A foreign-object box: the element it draws, its rect, its color matrix and whether it clips to its content.
    private class Foreign(val fo: GEl, val rect: RectF, val color: ColorMatrix, val clip: Boolean = false)

    // Builds one place per live footage box, or returns null (after recording why) when the fast path can't draw them.
    private fun placesOf(root: Box, t: Double): List<EditsVideo.Place>? {
        val at = Ref.ObjectRef<Box?>()
        val label = Ref.ObjectRef<String>()
        label.element = ""
        val live = ArrayList<Box>(2)
        val bail = Ref.BooleanRef()
        val foreigns = IdentityHashMap<Box, Foreign>(1)
        val clips = IdentityHashMap<Box, Pair<ClipFrames.Info, Double>>(1)
        val skipped = Ref.IntRef()
        placesOfFind(bail, skipped, label, live, clips, t, foreigns, root, 0)
        if (live.size > 2) {
            // The label is used only when failing before any box is being checked.
            label.element = "${live.size} live: " + live.joinToString(" ") { describe(it) }
        }
        val limit = if (placesMore) EditsVideo.maxPlaces else 2
        if (bail.element) return placesOfNo(at, label, -1)
        /**
         * When every footage box was skipped there is nothing to draw, which is an empty list
         * rather than a failure.
         */
        if (live.isEmpty() && skipped.element > 0) return emptyList()
        if (live.isEmpty()) return placesOfNo(at, label, -2)
        if (live.size > limit) return placesOfNo(at, label, -3)

        val w = outW.toFloat(); val h = outH.toFloat()
        val toOut = Matrix(); toOut.setScale(w, h)
        val places = ArrayList<EditsVideo.Place>(live.size)
        val unfiltered = ArrayList<Box>(2)
        val holes: MutableSet<Box> = Collections.newSetFromMap(IdentityHashMap())
        for (b in live) {
            // Ancestors from just below the root down to the box itself.
            val chain = ArrayList<Box>()
            var up: Box? = b
            while (up != null && up !== root) {
                chain.add(0, up)
                up = up.parent
            }
            // The box never reached root, so it is not under this tree.
            if (up !== root) return placesOfNo(at, label, 463)
            val m = Matrix()
            val clipShapes = ArrayList<FloatArray>(2)
            val clipRects = ArrayList<RectF?>(2)
            val foreign = foreigns[b]
            var color = foreign?.let { ColorMatrix(it.color) }
            val cull = RectF(0f, 0f, w, h)
            var blurScale = 1f
            var opacity = 1f
            var filterBox: Box? = null
            var blurPx = 0f
            var maskBox: Box? = null
            var maskMatrix: FloatArray? = null
            var clipMask: EditsVideo.Mask? = null
            var sharedFilter = false
            for ((i, anc) in chain.withIndex()) {
                at.element = anc
                val s = anc.s
                // && binds tighter than ||, so clip-path is rejected only when placesMore is off.
                if (!s.visible || s.preserve3d || s.perspective != null || s.clipPath != null && !placesMore) {
                    return placesOfNo(at, label, 479)
                }
                if (s.opacity < 0.999f && !extendedPlaces) return placesOfNo(at, label, 0)
                if (s.opacity < 0.999f) {
                    // A translucent ancestor shared by two live boxes fails here, because holes
                    // spans the whole live list.
                    if (!holes.add(anc)) return placesOfNo(at, label, 482)
                    opacity *= s.opacity
                }
                if (s.blend != null && s.blend != "normal") return placesOfNo(at, label, 483)
                if (s.display == "inline") return placesOfNo(at, label, 484)
                val own = painter.boxMatrix(anc)
                if (own != null) {
                    if (!own.isAffine) return placesOfNo(at, label, 486)
                    // preConcat builds m from root down, mapping box-local coordinates to output
                    // pixels.
                    m.preConcat(own)
                }
                if (s.mask != null && !extendedPlaces) return placesOfNo(at, label, 0)
                val maskCss = s.mask
                if (maskCss != null) {
                    val image = Css.background(maskCss).firstOrNull { it.image != null }?.image
                    if (maskBox != null || image !is Css.Url) return placesOfNo(at, label, 490)
                    val inv = Matrix()
                    if (!m.invert(inv)) return placesOfNo(at, label, 492)
                    inv.preConcat(toOut)
                    // A translucent box was already added to holes above; adding it again only
                    // fails when another live box claimed it first.
                    if (s.opacity >= 0.999f && !holes.add(anc)) return placesOfNo(at, label, 495)
                    maskMatrix = mat3(inv)
                    maskBox = anc
                }
                if (s.clipPath != null) {
                    if (maskBox != null) return placesOfNo(at, label, 479)
                    val clip = clipMaskOf(anc) ?: return placesOfNo(at, label, 479)
                    val inv = Matrix()
                    if (!m.invert(inv)) return placesOfNo(at, label, 492)
                    inv.preConcat(toOut)
                    maskMatrix = mat3(inv)
                    val toMask = Matrix(inv)
                    toMask.postTranslate(-clip.second.left, -clip.second.top)
                    // toMask maps unit output coordinates into 0..1 across the clip bounds; e.g.
                    // bounds left 10, width 100 put local x 60 at 0.5.
                    toMask.postScale(1f / clip.second.width(), 1f / clip.second.height())
                    clipMask = EditsVideo.Mask(clip.first, mat3(toMask), false)
                    maskBox = anc
                }
                var filters = Css.filters(s.filter)
                if (placesMore) {
                    // Blurs of half a pixel or less are dropped.
                    filters = filters.filter { it !is Css.Blur || !(it.r.resolve(0f, s.fontSize) <= 0.5f) }
                }
                if (filters.isNotEmpty()) {
                    val footageBelow = onlyFootageBelow(anc, chain.subList(i, chain.size))
                    // A lone blur over non-footage content is allowed only with placesMore, no
                    // opacity so far and no mask; its box then becomes a hole.
                    val blurOnly = !footageBelow && placesMore && filters.size == 1 && filters[0] is Css.Blur &&
                        opacity >= 0.999f && s.opacity >= 0.999f && maskBox == null
                    if (filterBox != null || !footageBelow && !blurOnly) return placesOfNo(at, label, 501)
                    if (blurOnly) sharedFilter = true
                    for (filter in filters) {
                        if (filter is Css.Blur) {
                            if (blurPx > 0f) return placesOfNo(at, label, 503)
                            blurPx = filter.r.resolve(0f, s.fontSize)
                            continue
                        }
                        if (filter is Css.ColorFn) {
                            if (color == null) color = ColorMatrix()
                            color.postConcat(painter.colorMatrix(filter.name, filter.amount))
                            continue
                        }
                        return placesOfNo(at, label, 505)
                    }
                    val v = FloatArray(9)
                    m.getValues(v)
                    // This is the square root of the linear part's determinant, an average scale;
                    // e.g. a scale of 2 on both axes gives det 4 and blurScale 2.
                    blurScale = sqrt(abs(v[0] * v[4] - v[1] * v[3]))
                    filterBox = anc
                }
                val next = chain.getOrNull(i + 1)
                // An out-of-flow child escapes this clip unless this box is its containing block.
                if (s.overflowHidden && anc.el != null && next != null && (!next.s.outOfFlow || next.cb === anc)) {
                    val radii = painter.clipRadii(anc)
                    val radius = radii?.get(0) ?: 0f
                    if (radii != null) {
                        for (r in radii) {
                            // Corner radii must all be within 0.5px of the first, because one clip
                            // shape holds a single radius.
                            if (abs(r - radius) > 0.5f) return placesOfNo(at, label, 515)
                        }
                    }
                    val pw = anc.paddingBoxW()
                    val ph = anc.paddingBoxH()
                    val pad = RectF(anc.paddingBoxX(), anc.paddingBoxY(), anc.paddingBoxX() + pw, anc.paddingBoxY() + ph)
                    val rounded = radius.compareTo(0.5f) >= 0
                    // A square clip that covers the whole frame clips nothing.
                    if (rounded || !m.rectStaysRect() || !m.mapRect(pad) || !(pad.left <= 0.5f) ||
                        !(pad.top <= 0.5f) || !(pad.right >= w - 0.5f) || !(pad.bottom >= h - 0.5f)) {
                        // When the test above reached mapRect, pad was already mapped in place, so
                        // it is reset before being mapped exactly once.
                        pad.set(anc.paddingBoxX(), anc.paddingBoxY(), anc.paddingBoxX() + pw, anc.paddingBoxY() + ph)
                        m.mapRect(pad)
                        // intersect leaves cull unchanged when the rects are disjoint, so it is
                        // emptied explicitly.
                        if (!cull.intersect(pad)) cull.setEmpty()
                        // An unrounded axis-aligned clip that needs no shape is carried by the
                        // cull rect alone.
                        if (rounded || !m.rectStaysRect() || !placesOfInside(clipRects, pad)) {
                            val inv = Matrix()
                            if (!m.invert(inv)) return placesOfNo(at, label, 526)
                            inv.preConcat(toOut)
                            val x = anc.paddingBoxX()
                            val hw = pw / 2f
                            val y = anc.paddingBoxY()
                            val hh = ph / 2f
                            inv.postTranslate(-(x + hw), -(y + hh))
                            // Each place holds at most two clip shapes.
                            if (clipShapes.size == 2) return placesOfNo(at, label, 529)
                            // The radius is clamped to half the shorter side; e.g. a 200x100 box
                            // with radius 80 keeps 50.
                            clipShapes.add(mat3(inv) + floatArrayOf(hw, hh, min(radius, min(hw, hh)), 1f))
                            // This is null when the clip is rotated or skewed.
                            clipRects.add(if (m.rectStaysRect()) RectF(pad) else null)
                        }
                    }
                }
            }
            if (foreign != null && foreign.clip) {
                val cw = b.contentW()
                val ch = b.contentH()
                val content = RectF(b.contentX(), b.contentY(), b.contentX() + cw, b.contentY() + ch)
                m.mapRect(content)
                if (!cull.intersect(content)) cull.setEmpty()
                val inv = Matrix()
                if (!m.invert(inv)) return placesOfNo(at, label, 700)
                inv.preConcat(toOut)
                val x = b.contentX()
                val hw = cw / 2f
                val y = b.contentY()
                val hh = ch / 2f
                inv.postTranslate(-(x + hw), -(y + hh))
                if (clipShapes.size == 2) return placesOfNo(at, label, 701)
                clipShapes.add(mat3(inv) + floatArrayOf(hw, hh, 0f, 1f))
            }
            val src = foreign?.rect?.let { RectF(it) }
                ?: RectF(b.contentX(), b.contentY(), b.contentX() + b.contentW(), b.contentY() + b.contentH())
            // A zero-area source leaves no dst to scale into.
            if (src.width() <= 0f || src.height() <= 0f) return placesOfNo(at, label, 548)
            val clip = clips[b]
            val dst = if (clip != null) {
                clipDst(src, clip.first.aspect, b.el?.style?.get("objectPosition") as? String)
            } else {
                footDst(src, w / h, t)
            }
            val shown = RectF(src)
            m.mapRect(shown)
            // A clip whose frame spills past its box gets the box as an extra clip shape.
            if (clip != null && !src.contains(dst) && (!m.rectStaysRect() || !placesOfInside(clipRects, shown))) {
                if (!cull.intersect(RectF(shown))) cull.setEmpty()
                val inv = Matrix()
                if (!m.invert(inv)) return placesOfNo(at, label, 702)
                inv.preConcat(toOut)
                inv.postTranslate(-src.centerX(), -src.centerY())
                if (clipShapes.size == 2) return placesOfNo(at, label, 703)
                clipShapes.add(mat3(inv) + floatArrayOf(src.width() / 2f, src.height() / 2f, 0f, 1f))
            }
            val toDst = Matrix()
            if (!m.invert(toDst)) return placesOfNo(at, label, 551)
            toDst.preConcat(toOut)
            toDst.postTranslate(-dst.left, -dst.top)
            // This maps unit output coordinates into 0..1 across dst; e.g. dst left 100, width 400
            // puts local x 300 at 0.5.
            toDst.postScale(1f / dst.width(), 1f / dst.height())
            val blur: Float
            if (blurPx > 0f) {
                val v = FloatArray(9)
                m.getValues(v)
                // The blur in output pixels is rescaled to a dst stretched across the full frame
                // width; e.g. a 10px blur on a dst shown at half the frame width gives 20.
                val dstScale = sqrt(abs(v[0] * v[4] - v[1] * v[3])) * dst.width() / w
                if (dstScale <= 0f) return placesOfNo(at, label, 561)
                blur = blurPx * blurScale / dstScale
                // Blurs above 120 are refused.
                if (blur > 120f) return placesOfNo(at, label, 563)
            } else {
                blur = 0f
            }
            val onScreen = RectF(dst)
            m.mapRect(onScreen)
            if (!cull.intersect(onScreen)) cull.setEmpty()
            val visible = RectF(cull.left / w, cull.top / h, cull.right / w, cull.bottom / h)
            toDst.mapRect(visible)
            places.add(
                EditsVideo.Place(
                    b,
                    mat3(toDst),
                    clipShapes,
                    blur,
                    color?.array?.copyOf(),
                    floatArrayOf(visible.left, visible.top, visible.right, visible.bottom),
                    maskBox,
                    maskMatrix,
                    foreign?.fo,
                    opacity,
                    clip?.first?.path,
                    if (clip != null) Math.round(clip.second * 1E06) else 0L,
                    clip?.first?.rotation ?: 0,
                    clipMask,
                )
            )
            if (filterBox != null) {
                if (sharedFilter) holes.add(filterBox) else unfiltered.add(filterBox)
            }
        }
        val liveSet: MutableSet<Box> = Collections.newSetFromMap(IdentityHashMap())
        liveSet.addAll(live)
        /**
         * Each translucent, masked or shared-filter box must have nothing but live footage under
         * it.
         */
        for (hole in holes) {
            if (!nothingUnder(hole, root, liveSet)) return placesOfNo(at, label, 704)
        }
        // Two blurred places must blur by about the same amount.
        val blurs = places.map { it.blur }.filter { it > 0f }
        /**
         * Only the first two blurs are compared, and they must be within 15% of the larger; 10 and
         * 12 fail, while 10 and 11 pass.
         */
        if (blurs.size > 1 && abs(blurs[0] - blurs[1]) > max(blurs[0], blurs[1]) * 0.15f) {
            return placesOfNo(at, label, 579)
        }
        /**
         * Clearing the filter of footage-only filter boxes comes last, so every earlier null
         * return leaves the styles untouched.
         */
        for (fb in unfiltered) fb.s.filter = null
        return places
    }

    // Records why no places were built, naming the box being checked when there is one.
    private fun placesOfNo(at: Ref.ObjectRef<Box?>, label: Ref.ObjectRef<String>, code: Int): List<EditsVideo.Place>? {
        val detail = at.element?.let { describe(it) } ?: label.element
        perf.no(code, detail)
        return null
    }
}
