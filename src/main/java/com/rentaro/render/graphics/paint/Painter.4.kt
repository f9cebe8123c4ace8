package com.rentaro.render.graphics.paint

import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.os.Build
import android.os.Debug
import com.rentaro.render.graphics.css.Css
import com.rentaro.render.graphics.layout.Box
import com.rentaro.render.graphics.layout.CStyle
import kotlin.math.ceil
import kotlin.math.floor

class Painter {
  /** Paints the content of `rentaro-` tags. */
  private var external: ((Canvas, Box, Float) -> Unit)? = null
  private var profOn = false
  private var retainLayers = false
  /** Nesting depth of boxes whose transform does not keep rectangles axis-aligned. */
  private var turned = 0
  private val svg = SvgPainter()
  /** Render counters: [0] boxes, [1] layered groups, [2] blur and drop-shadow filters, [6] clip paths. */
  private val rtCounts = LongArray(8)
  /** Thread CPU time in ns spent in outer shadows, backgrounds and SVG painting. */
  private val prof = LongArray(3)
  /** Boxes skipped when painting their parent's children. */
  private val deferred: MutableSet<Box> = HashSet()

  /** Paints [b] with its transform, effects and children; [parentChain] is the 3D chain of a preserve-3d parent. */
  fun paintBox(c: Canvas, b: Box, parentChain: FloatArray?) {
    val s = b.s
    // Near-zero opacity skips the box and all its descendants, so nothing under it is drawn or
    // counted.
    if (s.opacity <= .001f) return
    // Restoring to this count afterwards keeps this box's transform and clips from leaking to its
    // siblings.
    val save = c.save()
    var inheritedChain = localMatrix(b)
    // A preserve-3d child is drawn with the parent's full chain composed with its own matrix,
    // undoing the parent's 2D transform that is already on the canvas.
    if (b.parent?.s?.preserve3d == true && parentChain != null) {
      val full = Mat4.mul(parentChain, inheritedChain ?: Mat4.identity())
      inheritedChain = full
      val pcInv = Matrix()
      // If the parent chain can't be inverted, nothing is concatenated and the canvas keeps only
      // the parent's 2D transform, though the full chain is still used below.
      if (Mat4.to3x3(parentChain).invert(pcInv)) {
        pcInv.preConcat(Matrix())
        c.concat(Matrix(pcInv).apply { preConcat(Mat4.to3x3(full)) })
      }
    } else if (inheritedChain != null) {
      c.concat(Mat4.to3x3(inheritedChain))
    }
    // A backface-hidden box turned away skips its descendants too.
    if (s.backfaceHidden && inheritedChain != null && Mat4.backFacing(inheritedChain)) {
      c.restoreToCount(save)
      return
    }
    rtCounts[0]++
    val inVisualBounds = inheritedChain != null && !Mat4.to3x3(inheritedChain).rectStaysRect()
    if (inVisualBounds) turned++
    try {
      paintBoxIn(c, b, s, inheritedChain)
    } finally {
      if (inVisualBounds) turned--
    }
    c.restoreToCount(save)
  }

  private fun paintBoxIn(c: Canvas, b: Box, s: CStyle, chain: FloatArray?) {
    // Compositing: shape first (clip-path), then group filters + blend, then opacity, then the mask.
    val shape = s.clipPath?.let { clipPathOf(it, b) }
    shape?.let { c.clipPath(it) }
    val filterList = Css.filters(s.filter)
    val blend = blendOf(s.blend)
    // RenderEffect needs API 31 and a hardware canvas; otherwise filters are not turned into
    // effects.
    val canUseRealEffects = c.isHardwareAccelerated && Build.VERSION.SDK_INT >= 31
    val hardware = if (canUseRealEffects && filterList.isNotEmpty()) effectOf(filterList, b) else null
    // A simple leaf takes its opacity through alphaMul instead of a layer.
    val needsGroup =
        (s.opacity < 1f && !simpleLeaf(b)) || blend != null || hardware != null || s.mask != null
    if (s.clipPath != null) {
        rtCounts[6] += 1
    }
    if (hardware != null) {
        var n = 0
        for (x in filterList) if (x is Css.Blur || x is Css.DropShadow) n++
        rtCounts[2] += n
    }
    if (!needsGroup) {
        paintInner(c, b, chain, if (s.opacity < 1f) s.opacity else 1f)
    } else {
        // One isolated group layer serves effect + blend + opacity.
        rtCounts[1] += 1
        val bounds = visualBounds(b)
        // Grow the bounds by how far the filters reach.
        val grow = -filterExtent(filterList, b)
        bounds.inset(grow, grow)
        // The outer layer lets the mask composite against the finished group, effects and blend
        // included.
        if (s.mask != null) {
            val m = c.saveLayer(bounds, null)
            drawLayered(c, b, chain, hardware, blend, bounds, canUseRealEffects)
            paintMask(c, b)
            c.restoreToCount(m)
        } else {
            drawLayered(c, b, chain = chain, effect = hardware, blend = blend, vb = bounds, hw = canUseRealEffects)
        }
    }
  }

  private fun drawLayered(c: Canvas, b: Box, chain: FloatArray?, effect: RenderEffect?,
                          blend: BlendMode?, vb: RectF, hw: Boolean) {
    val s = b.s
    if (hw && (effect != null || blend != null || s.opacity < 1f)) {
      // Edges are rounded outward so fractional bounds aren't cut: 10.4..20.2 becomes 10..21.
      val bound = Rect(floor(vb.left).toInt(), floor(vb.top).toInt(),
                       ceil(vb.right).toInt(), ceil(vb.bottom).toInt())
      // An empty group paints nothing at all.
      if (bound.width() <= 0 || bound.height() <= 0) return
      // The retained path is taken only for an effect without a blend.
      if (retainLayers && effect != null && blend == null) {
          var n = 0
          for (x in Css.filters(s.filter)) if (x is Css.Blur || x is Css.DropShadow) n++
          drawRetained(c, b, chain = chain, effect = effect, vb = vb, passes = n)
          return
      }
      val rn = RenderNode("g").apply {
        setPosition(bound)  // <- layer is bounds-sized, not canvas-sized
        setClipToBounds(false)
      }
      val rc = rn.beginRecording()
      // Shifts box coordinates so the bounds' top-left lands at the node's origin.
      rc.translate(-bound.left.toFloat(), -bound.top.toFloat())
      paintInner(rc, b, chain, 1f)
      rn.endRecording()
      effect?.let { rn.setRenderEffect(it) }
      if (s.opacity < 1f) rn.alpha = s.opacity
      // Opacity without a blend is applied to the node as a whole, so overlapping children don't
      // show through each other.
      if (blend != null) rn.setUseCompositingLayer(true, Paint().apply { this.blendMode = blend })
      else if (s.opacity < 1f) rn.setHasOverlappingRendering(true)
      c.drawRenderNode(rn)
    } else {
      val paint = Paint().apply {
        // Truncates: opacity 0.5 gives alpha 127.
        if (s.opacity < 1f) alpha = (s.opacity * 255f).toInt()
        // Paint.blendMode needs API 29; below that the blend is dropped.
        blend?.let { if (Build.VERSION.SDK_INT >= 29) blendMode = it }
      }
      // Software path: an offscreen layer carries opacity and blend.
      val m = c.saveLayer(vb, paint)
      paintInner(c, b, chain, 1f)
      c.restoreToCount(m)
    }
  }

  /** True for a childless, textless, non-replaced box that paints at most one piece, so its opacity needs no layer. */
  private fun simpleLeaf(b: Box): Boolean {
    if (!(b.kids.isEmpty() && b.lines.isNullOrEmpty() && !b.isReplaced)) return false
    val s = b.s
    var pieces = 0
    if (s.bgColor != null) pieces++
    pieces += s.bg.count { it.image != null }
    if (b.b.any { it > 0f }) pieces++
    if (s.boxShadow != null) pieces += 2
    return pieces <= 1
  }

  /** A box's own surface, then its children — [paintBox] minus the opacity gate and the compositing decision. */
  private fun paintInner(c: Canvas, b: Box, chain: FloatArray?, alphaMul: Float) {
    val s = b.s
    // A box without an element, or an invisible one, still paints its children.
    val paintable = b.el != null && s.visible
    if (paintable) {
      val rr = borderRadii(b)
      val outer = RectF(b.x, b.y, b.x + b.w, b.y + b.h)
      var t = if (profOn) Debug.threadCpuTimeNanos() else 0L
      paintShadows(c, b, outer, rr, inset = false, alphaMul = alphaMul)
      if (profOn) { val t2 = Debug.threadCpuTimeNanos(); prof[0] += t2 - t; t = t2 }
      // With background-clip text the background is skipped here.
      if (!s.bgClipText) paintBackground(c, b, outer, rr, alphaMul)
      if (profOn) prof[1] += Debug.threadCpuTimeNanos() - t
      paintShadows(c, b, outer, rr, inset = true, alphaMul = alphaMul)
      paintBorder(c, b, outer, rr, alphaMul)
      when {
        b.tag == "img" -> paintImg(c, b, alphaMul)
        b.tag.startsWith("rentaro-") -> external?.invoke(c, b, alphaMul)
      }
      if (b.isSvg) {
        var svgStart = 0L
        if (profOn) svgStart = Debug.threadCpuTimeNanos()
        // svgPic is tried first and SvgPainter paints only when it returns false.
        if (!svgPic(c, b, alphaMul)) svg.paint(c, b, alphaMul)
        if (profOn) prof[2] += Debug.threadCpuTimeNanos() - svgStart
        // An SVG box returns early, so its kids are never painted as children.
        return
      }
    }
    // A preserve-3d box hands its chain (or identity) to its children; any other box clears it.
    paintChildren(c, b, chain = if (s.preserve3d) (chain ?: Mat4.identity()) else null, alphaMul = alphaMul)
  }

  private fun paintChildren(c: Canvas, b: Box, chain: FloatArray?, alphaMul: Float = 1f) {
    val s = b.s
    // Children are clipped to the padding box, using inner radii when the corners are rounded.
    val hasClip = s.overflowHidden && b.el != null
    var save = -1
    if (hasClip) {
      save = c.save()
      val rr = borderRadii(b)
      val pp = RectF(b.paddingBoxX(), b.paddingBoxY(), b.paddingBoxX() + b.paddingBoxW(), b.paddingBoxY() + b.paddingBoxH())
      if (rr != null) c.clipPath(rrectPath(pp, innerRadii(rr, b)))
      else c.clipRect(pp)
    }
    val oofClip = ArrayList<Box>()   // out-of-flow kids of another CB, painted after the overflow clip
    val layers = ArrayList<Box>()    // negative z-index
    val flow = ArrayList<Box>()      // non-positioned flow
    val posCtx = ArrayList<Box>()    // positioned / stacking contexts and lifted inlines
    for (k in b.kids) {
      // Text kids add their anonymous item instead, unless that item is this box.
      if (k.isText) { k.anonItem?.let { if (it !== b) flow.add(it) }; continue }
      if (k in deferred) continue
      if (k.anonOwner == null && !k.inLine) {
        if (k.s.display == "inline" && !k.isReplaced) {
          if (lifted(k)) posCtx.add(k)
          collectPositioned(k, posCtx)
        } else if (s.overflowHidden && k.s.outOfFlow && k.cb !== b) {
          oofClip.add(k)
        } else {
          val z = k.s.zIndex
          if (k.s.positioned && z != null && z < 0) layers.add(k)
          else if (!k.s.positioned && !createsContext(k.s)) { flow.add(k); if (plainFlow(k)) hoistFrom(k, posCtx, layers) }
          else posCtx.add(k)
        }
      } else {
        if (k.inLine && (k.s.positioned || createsContext(k.s))) posCtx.add(k)
        else if (!k.inLine && k.s.display == "inline" && !k.isReplaced) {
          if (lifted(k)) posCtx.add(k)
          collectPositioned(k, posCtx)
        }
      }
    }
    // positioned with negative z-index paint below the flow
    layers.sortBy { it.s.zIndex ?: 0 }
    for (k in layers) paintBox(c, k, chain)
    for (k in flow) if (k.el == null) paintLinesOf(c, k, chain, alphaMul) else paintBox(c, k, chain)
    b.anon?.forEach { paintLinesOf(c, it, chain, alphaMul) }
    if (b.lines != null) paintLinesOf(c, b, chain, alphaMul)
    // z-index (negative counted as 0), then document order
    posCtx.withIndex()
      .sortedWith(compareBy<IndexedValue<Box>>({ (it.value.s.zIndex ?: 0).coerceAtLeast(0) }, { it.index }))
      .map { it.value }
      .forEach { k ->
        if (lifted(k)) paintLifted(c, k, chain, alphaMul) else paintBox(c, k, chain)
      }
    // The overflow clip is dropped before out-of-flow kids of another containing block, so they
    // escape it.
    if (save >= 0) c.restoreToCount(save)
    oofClip.forEach { paintBox(c, it, chain) }
  }

  /** Collects the positioned and lifted descendants of [k] into [out], looking through nested inlines. */
  private fun collectPositioned(k: Box, out: MutableList<Box>) {
    for (d in k.kids) {
      if (d.isText) continue
      if (lifted(d)) { out.add(d); collectPositioned(d, out) }
      else if ((d.s.positioned || (d.inLine && createsContext(d.s))) && d.anonOwner == null) out.add(d)
      else if (d.s.display == "inline") collectPositioned(d, out)
    }
  }

  /** An in-flow positioned, non-replaced inline that is not itself on a line and has a [linesOwner]. */
  private fun lifted(x: Box): Boolean {
    if (x.el == null || x.s.display != "inline" || x.isReplaced || x.inLine || !x.s.positioned || x.s.outOfFlow) return false
    return linesOwner(x) != null
  }

  /** The box whose lines hold [x]'s fragments. */
  private fun linesOwner(x: Box): Box? {
    // An explicit inline owner wins over the anon owner, and both win over walking up the parents.
    x.inlineOwner?.let { return it }
    x.anonOwner?.let { return it }
    var p = x.parent
    while (p != null) {
      val owner = p.anonOwner
      if (owner != null && p.s.display == "inline") return owner
      if (p.s.display != "inline") return p // the block that lays out this inline subtree
      p = p.parent
    }
    return null
  }

  /** The nearest lifted inline at or above [t0] (its parent if [t0] is text), below [blk]. */
  private fun liftedOf(t0: Box, blk: Box): Box? {
    var t: Box? = if (t0.isText) t0.parent else t0
    // The walk stops at blk or at the first non-inline ancestor.
    while (t != null && t !== blk && t.s.display == "inline") { if (lifted(t)) return t; t = t.parent }
    return null
  }
}
