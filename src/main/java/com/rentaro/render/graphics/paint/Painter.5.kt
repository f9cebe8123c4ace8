package com.rentaro.render.graphics.paint

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import com.rentaro.render.graphics.css.Css
import com.rentaro.render.graphics.layout.AtomFrag
import com.rentaro.render.graphics.layout.Box
import com.rentaro.render.graphics.layout.TextFrag
import kotlin.math.abs
import kotlin.math.max

class Painter {
    /** Box whose own transform [localMatrix] ignores. */
    private var noTransformOf: Box? = null
    private val svg: SvgPainter

    /**
     * Paints the inline content of [k]'s line owner that is lifted to [k]:
     * inline rects and text frags, then non-positioned atoms that create no
     * stacking context.
     */
    private fun paintLifted(c: Canvas, k: Box, chain: FloatArray?, alphaMul: Float) {
        val blk = linesOwner(k) ?: return
        val lines = blk.lines ?: return
        // Text and inline rects are painted in the line owner's coordinates.
        val save = c.save(); c.translate(blk.x, blk.y)
        paintInlineRectsOf(c, k, blk, alphaMul)
        for (l in lines) for (fr in l.frags) if (fr is TextFrag)
            if (liftedOf(fr.box, blk) === k) paintText(c, fr, blk, alphaMul)
        c.restoreToCount(save)
        // Non-positioned, non-contexted atoms; positioned ones are painted elsewhere.
        for (l in lines) for (fr in l.frags) if (fr is AtomFrag && !fr.box.s.positioned && !createsContext(fr.box.s))
            // Atoms are matched by their parent box and painted after the restore, outside the
            // line owner's translation.
            if (liftedOf(fr.box.parent ?: fr.box, blk) === k) paintBox(c, fr.box, chain)
    }

    /** Resolves an origin spec (keywords or lengths) to box-local x/y; keyword order may be swapped. */
    private fun originOf(spec: String?, b: Box, svgDefault: Boolean): Pair<Float, Float> {
        // The SVG default origin is the top-left corner; the CSS default is the centre.
        val toks = Css.tokens(spec ?: if (svgDefault) "0 0" else "50% 50%")
        if (toks.isEmpty()) return b.w / 2 to b.h / 2
        var a = toks[0]; var c = toks.getOrElse(1) { "center" }
        // A vertical keyword written first is swapped, so "top left" reads as x=left, y=top, and a
        // lone "top" becomes center/top.
        if (a == "top" || a == "bottom") { val t = a; a = c; c = t }
        fun kw(s: String, len: Float, vert: Boolean): Float = when (s) {
            "left", "top" -> 0f; "right", "bottom" -> len; "center" -> len / 2
            else -> Css.parseLen(s)?.resolve(len, b.s.fontSize) ?: len / 2
        }
        return kw(a, b.w, true) to kw(c, b.h, false)
    }

    /** The box's local transform as a 3×3 matrix, or null when it has none. */
    fun boxMatrix(b: Box): Matrix? = localMatrix(b)?.let { Mat4.to3x3(it) }

    /** Clip radii: the box's border radii made inner, or null when it has none. */
    fun clipRadii(b: Box): FloatArray? = borderRadii(b)?.let { innerRadii(it, b) }

    private fun localMatrix(b: Box): FloatArray? {
        if (b === noTransformOf) return null
        // The parent's `perspective` also projects this box.
        val s = b.s; val perspective = b.parent?.s?.perspective
        // No matrix when neither own transform nor parent perspective is set.
        if (s.transform == null && s.translate == null && s.rotate == null && s.scale == null && perspective == null) return null
        // Decomposed properties compose translate → rotate → scale, then
        // `transform`, all about the same transform-origin.
        var m = Mat4.identity()
        val (ox, oy) = originOf(s.origin, b, false)
        val px = b.x + ox; val py = b.y + oy
        s.translate?.let { spec ->
            // x% of width, y% of height, z against 0.
            val parts = Css.tokens(spec)
            // Z resolves against 0, so a percentage depth contributes nothing.
            fun lp(t: String?, len: Float) = t?.let { Css.parseLen(it)?.resolve(len, s.fontSize) } ?: 0f
            m = Mat4.mul(m, Mat4.translate(lp(parts.getOrNull(0), b.w), lp(parts.getOrNull(1), b.h),
                lp(parts.getOrNull(2), 0f)))
        }
        s.rotate?.let { spec ->
            val ang = Css.tokens(spec)
            m = when {
                ang.size >= 4 -> Mat4.mul(m, Mat4.rotate3d(ang[0].toFloatOrNull() ?: 0f,
                    ang[1].toFloatOrNull() ?: 0f, ang[2].toFloatOrNull() ?: 1f,
                    Css.angle(ang[3]) ?: 0f))
                // A two-token rotate names its axis; anything other than "x" or "y" rotates about
                // z.
                ang.size == 2 -> Mat4.mul(m, when (ang[0]) {
                    "x" -> Mat4.rotateX(Css.angle(ang[1]) ?: 0f)
                    "y" -> Mat4.rotateY(Css.angle(ang[1]) ?: 0f)
                    else -> Mat4.rotateZ(Css.angle(ang[1]) ?: 0f)
                })
                else -> Mat4.mul(m, Mat4.rotateZ(Css.angle(ang[0]) ?: 0f))
            }
        }
        s.scale?.let { spec ->
            val f = Css.tokens(spec).map { it.removeSuffix("%").toFloatOrNull()?.let { v ->
                if (it.endsWith("%")) v / 100f else v } ?: 1f }
            if (f.isNotEmpty())
                m = Mat4.mul(m, Mat4.scale(f[0], f.getOrElse(1) { f[0] }, f.getOrElse(2) { 1f }))
        }
        m = s.transform?.let { Mat4.mul(m,
            Mat4.parse(Css.transformFns(it), b.w, b.h, s.fontSize)) } ?: m
        // Pivots the composed matrix about the transform origin; a box at x=10, w=100 with the
        // default 50% origin pivots at px=60.
        val mv = Mat4.mul(Mat4.translate(px, py), Mat4.mul(m, Mat4.translate(-px, -py)))
        // Parent perspective is applied about the parent's perspective-origin.
        if (perspective != null && perspective > 0f) {
            // The parent is non-null here, since a non-null perspective was read from it.
            val cb = b.parent!!; val (ppx, ppy) = originOf(cb.s.perspectiveOrigin, cb, false)
            val PX = cb.x + ppx; val PY = cb.y + ppy
            // Perspective is multiplied on the left, so it projects the box after its own
            // transform.
            return Mat4.mul(Mat4.mul(Mat4.translate(PX, PY),
                Mat4.mul(Mat4.perspective(perspective), Mat4.translate(-PX, -PY))), mv)
        }
        return mv
    }

    /** The box's bounds grown by its visible descendants, plus a generous margin. */
    fun visualBounds(b: Box): RectF {
        val bb = RectF(b.x, b.y, b.x + b.w, b.y + b.h)
        visualBoundsAdd(bb, b, 0)
        // Margin: a quarter of the larger side plus 40.
        bb.inset(-(40f + 0.25f * max(bb.width(), bb.height())), -(40f + 0.25f * max(bb.width(), bb.height())))
        return bb
    }

    // Unions an element's box, its lines/frags, anon boxes and kids into [bb].
    // Kid recursion stops at depth 40.
    private fun visualBoundsAdd(bb: RectF, b: Box, depth: Int) {
        if (!b.isText && b.el != null) bb.union(b.x, b.y, b.x + b.w, b.y + b.h)
        if (b.s.overflowHidden && b.el != null && depth < 40) {
            // Clipped content stays inside; only out-of-flow kids contained
            // elsewhere can extend past the clip.
            b.kids.forEach { k -> if (!k.isText && k.s.outOfFlow && k.cb !== b) visualBoundsAdd(bb, k, depth + 1) }
            // Returning here also skips the lines and anon boxes, which the clip contains.
            return
        }
        b.lines?.forEach { l ->
            bb.union(b.x + l.x, b.y + l.y, b.x + l.x + l.w, b.y + l.y + l.h)
            l.frags.forEach { f ->
                bb.union(b.x + f.x, b.y + l.y, b.x + f.x + f.w, b.y + l.y + l.h)
            }
        }
        b.anon?.forEach { visualBoundsAdd(bb, it, depth + 1) }
        if (depth < 40) for (k in b.kids) {
            // A text kid counts only through its anon item, unless that is this box.
            val host = if (k.isText) (k.anonItem?.takeIf { it !== b } ?: continue) else k
            visualBoundsAdd(bb, host, depth + 1)
        }
    }

    /** How far the filters paint beyond the element. */
    private fun filterExtent(filters: List<Css.Filter>, b: Box): Float {
        var ext = 0f
        // Extents are summed, so each filter grows the reach of the ones before it; blur lengths
        // resolve against 0, so percentages add nothing.
        for (it in filters) ext += when (it) {
            is Css.Blur -> it.r.resolve(0f, b.s.fontSize) * 3f
            is Css.DropShadow -> it.blur.resolve(0f, b.s.fontSize) * 1.5f +
                max(abs(it.x.resolve(0f, b.s.fontSize)), abs(it.y.resolve(0f, b.s.fontSize)))
            is Css.UrlFilter -> svg.filterReach(it.id)
            else -> 0f
        }
        return ext
    }
}
