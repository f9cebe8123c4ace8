package com.rentaro.render.captions.templates

import android.graphics.Canvas
import android.graphics.Color
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.engine.CaptionLayer
import com.rentaro.render.captions.engine.Fit
import com.rentaro.render.captions.engine.Fonts
import com.rentaro.render.captions.engine.Ink
import com.rentaro.render.captions.engine.Motion
import com.rentaro.render.captions.engine.Pose
import com.rentaro.render.captions.engine.Run
import com.rentaro.render.captions.engine.Shadow
import com.rentaro.render.captions.engine.isEmph

/**
 * Delhi: karaoke-style captions. Words not yet reached stay at 20% opacity,
 * spoken words fade in, and emphasised words get a white glow.
 */
class DelhiLayer(
  lines: List<ResolvedLine>, style: CaptionStyle, w: Int, h: Int,
) : CaptionLayer(lines, style, w, h) {

  /**
   * Index of the first word whose time span covers t, with both ends inclusive, so on a shared
   * boundary the earlier word wins. Returns -1 between words or outside the line.
   */
  private fun active(line: ResolvedLine, t: Double): Int =
    line.words.indexOfFirst { t >= it.startMs && t <= it.endMs }

  override fun stateKey(i: Int, line: ResolvedLine, t: Double): Long {
    val a = active(line, t)
    // While any word up to the active one started under 150 ms ago it is still fading in (the same
    // 150 ms used in drawLine), so the key defers to moving(t). Otherwise a + 1 maps the
    // no-active-word case to 0.
    if (a >= 0 && line.words.indices.any { it <= a && t - line.words[it].startMs < 150.0 }) return moving(t)
    return (a + 1).toLong()
  }

  private class Placed(val w: TWord, val run: Run, val x: Float, val baseline: Float, val color: Int, val emph: Boolean)
  private class Row(val left: Float, val right: Float, val top: Float, val bottom: Float)
  private class Layout(val words: List<Placed>, val rows: List<Row>)

  override fun layout(i: Int, line: ResolvedLine): Any {
    val words = line.words
    val basePx = sz(17f)
    val spaceW = kit.wordGap(6f)
    val keys = words.map { kit.text(it, it.text) }
    /**
     * Only shrinks count: at fontScale 0.8 each fitted word is measured 1.25 times larger.
     */
    val captionZoom = if (fontScale < 1f) fontScale else 1f

    // fit the row at this template's own word gap
    val rowItems = words.mapIndexed { j, w ->
      Fit.Item(keys[j], basePx * (if (isEmph(w)) 1.4f else 1f) * kit.zoom(w) / captionZoom, kit.fwf(1f))
    }
    /**
     * In two-line mode rows wrap below, so only the widest single word has to fit. One row must
     * fit whole, including its gaps.
     */
    val rowScale = if (twoLines) Fit.fitWordScale(rowItems, boxPx * .90f) else Fit.fitRowScale(rowItems, spaceW, boxPx * .90f)

    val fitPx = Fit.fitPx(basePx, rowScale)
    val runs = words.mapIndexed { j, w ->
      val px = fitPx * kit.zoom(w)
      val e = isEmph(w)
      // emphasised words use the italic serif, the rest the sans
      val f = if (e) kit.font(Fonts.INSTRUMENT_SERIF_ITALIC, 400, true, px, w, true)
              else kit.font(Fonts.INSTRUMENT_SANS, 400, px = px, w = w)
      // letter-spacing as an em fraction of the word's size
      Run(keys[j], f, px, s, kit.lsEm(px, 0f, w))
    }

    val groups = mutableListOf<IntRange>()
    if (!twoLines) groups.add(words.indices)
    else {
      // greedy wrap: start a new row once the next word would overflow the box
      var start = 0; var pen = 0f
      for (j in words.indices) {
        // The gap counts only after the first word of a row.
        val adv = runs[j].width + if (j > start) spaceW else 0f
        // Because j > start is required, a word wider than the box still gets a row of its own and
        // no group is empty. With a box of 300, widths of 120 and a gap of 10, the third word
        // wraps at 250 + 130 = 380.
        if (j > start && pen + adv > boxPx * .90f) { groups.add(start until j); start = j; pen = runs[j].width }
        else pen += adv
      }
      groups.add(start until words.size)
    }

    val heads = groups.map { r -> r.maxOf { runs[it].above(1.5f) } }
    val tails = groups.map { r ->
      // slot height from a 1.5 line-height, so descenders clear the row box
      val slot = fitPx * 1.5f
      // With fitPx 20 the slot is 30; a word rising 22 above the baseline leaves a tail of 8.
      r.maxOf { slot - runs[it].above(1.5f) }
    }
    val lineGap = kit.wrapGap(6f)
    val blockH = heads.indices.sumOf { (heads[it] + tails[it]).toDouble() }.toFloat() +
        lineGap * (groups.size - 1)

    // the rows are vertically centred as one block
    var y = cy - blockH / 2f
    val placed = mutableListOf<Placed>()
    val rows = mutableListOf<Row>()
    val naturalW = groups.map { r -> r.sumOf { runs[it].width.toDouble() }.toFloat() + spaceW * (r.count() - 1) }
    val blockW = naturalW.max()
    groups.forEachIndexed { li, r ->
      // each row is aligned within the span of the widest row
      val rowLeft = kit.alignLeft(cx - blockW / 2f, blockW, naturalW[li])
      val base = y + heads[li]
      var x = rowLeft
      val ordered = r.toList()
      for (k in ordered) {
        val w = words[k]
        // word colour, then the accent for emphasis, then the text colour
        val hot = w.color ?: if (isEmph(w)) accentColor else null
        val color = hot ?: textColor
        placed.add(Placed(w, runs[k], x, base, color, isEmph(w)))
        x += runs[k].width + spaceW
      }
      // Drop the gap added after the row's last word.
      rows.add(Row(rowLeft, x - spaceW, y, y + heads[li] + tails[li]))
      y += heads[li] + tails[li] + lineGap
    }
    return Layout(placed, rows)
  }

  override fun drawLine(canvas: Canvas, i: Int, line: ResolvedLine, layout: Any, t: Double) {
    val l = layout as Layout
    val ai = active(line, t)
    val sung = t.toFloat()
    // background behind every row
    kit.rowBackground(canvas, l.rows.map { floatArrayOf(it.left, it.top, it.right, it.bottom) })
    // k matches the word index because the groups are consecutive ranges kept in order.
    l.words.forEachIndexed { k, wd ->
      val sungFrac = k <= ai
      // words not yet reached stay at 20% opacity; emphasised words get the glow
      kit.paint(
        canvas, wd.w, wd.run, wd.x, wd.baseline, t,
        wd.color,
        shadows = if (wd.emph) glow else emptyList(),
        pose = Pose(if (sungFrac) Motion.spokenOpacity(sung, wd.w.startMs.toFloat(), .20f, 150f) else .20f),
      )
    }
  }

  // text-shadow: 0 0 18px rgba(255,255,255,.70)
  private val glow = listOf(Shadow(0f, 0f, Ink.textShadowSigma(18f), Color.argb(178, 255, 255, 255)))
}
