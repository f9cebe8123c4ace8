/*
 * Records Canvas-2D-style calls as a list of ops and replays them later onto an Android Canvas,
 * inside one cell, under a base matrix. Path points are mapped through the current transform (ctm)
 * as they are added. Each fill or stroke then freezes a copy of the path, a Paint built from the
 * current style, the blur and padded bounds into a Draw. save/restore push and pop a State
 * snapshot and also record Save/Restore ops, so replay rebuilds the same canvas stack. replay
 * leaves the recorded ops unchanged, so it can run more than once; clear returns everything to the
 * initial state.
 */
package com.rentaro.render.ai

import android.graphics.BlendMode
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.Shader
import android.os.Build

import com.rentaro.core.ai.Ctx2D
import com.rentaro.core.ai.Paint2D

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * 记录式 Ctx2D 后端：把 2D 指令录成 Op（Draw 带 [blur] 与设备空间包围盒），replay 时再画到画布上。
 * hw 且 API 31+ 时，连续、同半径的模糊 Draw 归成一组，经 {@link RenderNode} 一次模糊再合成；
 * 其余模糊 Draw 用 BlurMaskFilter 直接画，非模糊 Draw 当场画。
 */
class MakeupRec : Ctx2D {
    private sealed class Op {
        /**
         * path and bounds are in recorded space, already mapped by ctm; replay maps them to device
         * space with base.
         */
        class Draw(val path: Path, val paint: Paint, val blur: Double, val bounds: RectF) : Op()
        object Save : Op()
        object Restore : Op()
        class Clip(val path: Path) : Op()
    }

    private val ops = ArrayList<Op>()
    override var blur: Double = 0.0
    override var globalAlpha: Double = 1.0
    /** 没有可画的 Draw。 */
    val empty: Boolean get() = ops.none { it is Op.Draw }

    override var lineWidth = 1.0
    override var lineCap: String = "butt"
    override var lineJoin: String = "miter"
    /**
     * Both styles start as opaque black (rgb 0, alpha 1.0), the same values clear restores.
     */
    private var fill: Paint2D = Paint2D.Solid(0, 1.0); private var stroke: Paint2D = Paint2D.Solid(0, 1.0)
    override fun fillStyle(p: Paint2D) { fill = p }; override fun strokeStyle(p: Paint2D) { stroke = p }

    private val ctm = Matrix(); private val path = Path(); private val stack = ArrayList<State>()
    private class State(val m: Matrix, val blur: Double, val alpha: Double, val lw: Double, val cap: String, val join: String, val fill: Paint2D, val stroke: Paint2D)
    /**
     * The ctm is copied into the snapshot, so later translate/rotate/scale calls cannot change the
     * saved matrix.
     */
    override fun save() { stack.add(State(Matrix(ctm), blur, globalAlpha, lineWidth, lineCap, lineJoin, fill, stroke)); ops.add(Op.Save) }
    /**
     * A restore with an empty stack returns before recording Restore, so replay never pops more
     * canvas saves than it pushed.
     */
    override fun restore() { val s = stack.removeLastOrNull() ?: return; ctm.set(s.m); blur = s.blur; globalAlpha = s.alpha; lineWidth = s.lw; lineCap = s.cap; lineJoin = s.join; fill = s.fill; stroke = s.stroke; ops.add(Op.Restore) }

    /**
     * The pre-concat transforms apply in local space, before the existing ctm; later calls leave
     * points already in the path unchanged.
     */
    override fun translate(x: Double, y: Double) { ctm.preTranslate(x.toFloat(), y.toFloat()) }
    /**
     * Radians become degrees: π/2 gives 90.
     */
    override fun rotate(r: Double) { ctm.preRotate((r * 180 / Math.PI).toFloat()) }
    override fun scale(x: Double, y: Double) { ctm.preScale(x.toFloat(), y.toFloat()) }
    private val pt = FloatArray(4)
    /**
     * Writes one mapped point into pt at slot i, so quadTo keeps the control point in 0–1 and the
     * end point in 2–3.
     */
    private fun map(x: Double, y: Double, i: Int = 0) { pt[i] = x.toFloat(); pt[i + 1] = y.toFloat(); ctm.mapPoints(pt, i, pt, i, 1) }

    override fun beginPath() { path.reset() }
    override fun moveTo(x: Double, y: Double) { map(x, y); path.moveTo(pt[0], pt[1]) }
    override fun lineTo(x: Double, y: Double) { map(x, y); path.lineTo(pt[0], pt[1]) }
    override fun quadTo(cx: Double, cy: Double, x: Double, y: Double) { map(cx, cy, 0); map(x, y, 2); path.quadTo(pt[0], pt[1], pt[2], pt[3]) }
    override fun closePath() { path.close() }
    override fun ellipse(cx: Double, cy: Double, rx: Double, ry: Double, rot: Double) {
        val e = Path(); e.addOval(RectF((cx - rx).toFloat(), (cy - ry).toFloat(), (cx + rx).toFloat(), (cy + ry).toFloat()), Path.Direction.CW)
        // The oval is rotated about its own centre by rot, then mapped by ctm, and added as a
        // separate contour without a line from the current point.
        val m = Matrix(ctm); m.preRotate((rot * 180 / Math.PI).toFloat(), cx.toFloat(), cy.toFloat()); e.transform(m); path.addPath(e)
    }
    override fun arc(cx: Double, cy: Double, r: Double) = ellipse(cx, cy, r, r, 0.0)

    private fun paintOf(s: Paint2D, st: Boolean): Paint {
        val p = Paint(Paint.ANTI_ALIAS_FLAG); p.style = if (st) Paint.Style.STROKE else Paint.Style.FILL
        // mapRadius(1f) scales the width into recorded space: under scale 2, lineWidth 1.5 becomes
        // 3. Cap and join values other than "round" fall back to BUTT and MITER.
        if (st) { p.strokeWidth = (lineWidth * ctm.mapRadius(1f)).toFloat(); p.strokeCap = if (lineCap == "round") Paint.Cap.ROUND else Paint.Cap.BUTT; p.strokeJoin = if (lineJoin == "round") Paint.Join.ROUND else Paint.Join.MITER }
        // Solid folds globalAlpha into the colour alpha. Gradients keep per-stop alphas and apply
        // globalAlpha through paint.alpha. Their shader local matrix is ctm because the gradient
        // coordinates are local while the path is already mapped.
        when (s) {
            is Paint2D.Solid -> p.color = colorOf(s.rgb, s.a * globalAlpha)
            is Paint2D.Linear -> { val sh = LinearGradient(s.x0.toFloat(), s.y0.toFloat(), s.x1.toFloat(), s.y1.toFloat(),
                s.stops.map { colorOf(it.rgb, it.a) }.toIntArray(), s.stops.map { it.at.toFloat() }.toFloatArray(), Shader.TileMode.CLAMP); sh.setLocalMatrix(ctm); p.shader = sh; p.alpha = (globalAlpha * 255).roundToInt().coerceIn(0, 255) }
            is Paint2D.Radial -> { val sh = RadialGradient(s.cx.toFloat(), s.cy.toFloat(), max(0.001, s.r).toFloat(),
                s.stops.map { colorOf(it.rgb, it.a) }.toIntArray(), s.stops.map { it.at.toFloat() }.toFloatArray(), Shader.TileMode.CLAMP); sh.setLocalMatrix(ctm); p.shader = sh; p.alpha = (globalAlpha * 255).roundToInt().coerceIn(0, 255) }
        }
        return p
    }
    /**
     * Takes RGB from the low 24 bits and alpha from a in 0..1, clamped: a = 0.5 gives 128.
     */
    private fun colorOf(i: Int, a: Double) = Color.argb((a * 255).roundToInt().coerceIn(0, 255), (i shr 16) and 0xff, (i shr 8) and 0xff, i and 0xff)
    private fun draw(st: Boolean, evenOdd: Boolean) {
        // The copy keeps later beginPath/lineTo calls from changing this Draw.
        val p = Path(path); p.fillType = if (evenOdd) Path.FillType.EVEN_ODD else Path.FillType.WINDING
        val paint = paintOf(if (st) stroke else fill, st)
        val b = RectF(); p.computeBounds(b, true)
        // Pads by half the stroke width plus 1: strokeWidth 4 gives pad 3 on every side.
        val pad = (if (st) paint.strokeWidth / 2f else 0f) + 1f; b.inset(-pad, -pad)
        ops.add(Op.Draw(p, paint, blur, b))
    }

    override fun fill(evenOdd: Boolean) { draw(false, evenOdd) }
    override fun stroke() { draw(true, false) }
    /**
     * The path is copied for the same reason as in draw; clips are replayed in order with the
     * draws.
     */
    override fun clip() { ops.add(Op.Clip(Path(path))) }

    fun clear() {
        ops.clear(); stack.clear(); ctm.reset(); path.reset(); blur = 0.0; globalAlpha = 1.0
        lineWidth = 1.0; lineCap = "butt"; lineJoin = "miter"; fill = Paint2D.Solid(0, 1.0); stroke = Paint2D.Solid(0, 1.0)
    }

    fun replay(canvas: Canvas, base: Matrix, cell: RectF, tint: Int?, hw: Boolean, nodes: () -> RenderNode) {
        // Device pixels per recorded unit, used to convert grouped blur radii.
        val ppu = base.mapRadius(1f).toDouble()
        canvas.save(); canvas.clipRect(cell)

        // 一组 = 连续、同半径的 blur Draw。
        val group = ArrayList<Op.Draw>()
        var gBlur = 0.0

        // Reusable destination for clip paths, so op.path itself is never transformed.
        val tp = Path()
        // 把当前这组一次离屏 + 模糊画掉。
        fun flush() {
            if (group.isEmpty()) return
            val bd = RectF(group[0].bounds); group.forEach { bd.union(it.bounds) }
            // The margin covers the blur spread: blur 4 widens by 14 units on each side before
            // base maps the rect to device pixels.
            val m = gBlur * 3.0 + 2.0; bd.inset(-m.toFloat(), -m.toFloat()); base.mapRect(bd)
            // 向外圆到 32px 格。
            val g = 32f; bd.left = floor(bd.left / g) * g; bd.top = floor(bd.top / g) * g
            bd.right = ceil(bd.right / g) * g; bd.bottom = ceil(bd.bottom / g) * g
            bd.intersect(cell) // 截回 cell 内
            val l = floor(bd.left).toInt(); val t = floor(bd.top).toInt()
            val r = ceil(bd.right).toInt(); val btm = ceil(bd.bottom).toInt()
            // If the rect is empty, the group is cleared without drawing.
            if (r > l && btm > t && Build.VERSION.SDK_INT >= 31) {
                // 录进 RenderNode：先平移到 dest 原点，再 ×base 搬到设备空间。
                val n = nodes(); n.setPosition(l, t, r, btm)
                val rc = n.beginRecording(r - l, btm - t)
                // The node's origin is (l, t), so the region is shifted to 0,0 before base is
                // applied.
                rc.translate(-l.toFloat(), -t.toFloat()); rc.concat(base)
                for (o in group) {
                    rc.drawPath(o.path, tinted(tint, o.paint))
                }
                n.endRecording()
                // 模糊半径按设备像素量；DECAL 让边缘外透明。
                val rr = pxr(ppu, gBlur)
                n.setRenderEffect(RenderEffect.createBlurEffect(rr, rr, Shader.TileMode.DECAL))
                canvas.drawRenderNode(n)
            }
            group.clear()
        }

        // Save, Restore and Clip flush first, so a pending group is drawn under the canvas state
        // it was recorded in.
        for (op in ops) when (op) {
            is Op.Save -> { flush(); canvas.save() }
            is Op.Restore -> { flush(); canvas.restore() }
            is Op.Clip -> { flush(); op.path.transform(base, tp); canvas.clipPath(tp) }
            is Op.Draw -> {
                // Blur at or below 0.4 draws sharp; grouping needs hw and API 31+.
                if (op.blur > 0.4 && hw && Build.VERSION.SDK_INT >= 31) {
                    // 半径变了就先把当前这组画掉。
                    if (group.isNotEmpty() && gBlur != op.blur) flush()
                    gBlur = op.blur; group.add(op)
                } else {
                    // Flushing first keeps the paint order: earlier grouped draws land beneath
                    // this one.
                    flush(); canvas.save(); canvas.concat(base)
                    val paint = tinted(tint, op.paint)
                    // The mask radius uses op.blur without ppu: blur 1 gives (1 − 0.5) / 0.57735 ≈
                    // 0.87.
                    if (op.blur > 0.4) { val p = Paint(paint); p.maskFilter = BlurMaskFilter(max(0.01, (op.blur - 0.5) / 0.57735).toFloat(), BlurMaskFilter.Blur.NORMAL); canvas.drawPath(op.path, p) }
                    else canvas.drawPath(op.path, paint)
                    canvas.restore()
                }
            }
        }
        // The last flush draws any trailing group; the restore matches the save at the start of
        // replay.
        flush(); canvas.restore()
    }

    /** 有 tint 时返回换了 RGB、保留 alpha 的克隆画笔，否则返回原画笔。 */
    private fun tinted(tint: Int?, paint: Paint): Paint {
        if (tint == null) return paint
        // The copy leaves the recorded Paint untouched, so a tint in one replay does not carry
        // into the next.
        val t = Paint(paint)
        t.color = Color.argb(paint.alpha, (tint shr 16) and 0xff, (tint shr 8) and 0xff, tint and 0xff)
        return t
    }
    /** 设备空间模糊半径。 */
    private fun pxr(ppu: Double, blurCss: Double) = max(0.01, (blurCss * ppu - 0.5) / 0.57735).toFloat()

    companion object {
        /** 加色混合画笔：API 29+ 用 {@link BlendMode} PLUS，否则 PorterDuff ADD。 */
        fun plus(): Paint = Paint().apply {
            // Does not depend on recorder state; the mode is chosen by API level, with 29 as the
            // cut-off.
            if (Build.VERSION.SDK_INT >= 29) blendMode = BlendMode.PLUS
            else xfermode = PorterDuffXfermode(PorterDuff.Mode.ADD)
        }
    }
}
