package com.rentaro.render.captions.templates

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.WordProbe
import com.rentaro.render.captions.engine.CaptionLayer
import com.rentaro.render.captions.engine.Ink
import com.rentaro.render.captions.engine.NimbuMotion
import com.rentaro.render.captions.engine.NimbuPlanner
import com.rentaro.render.captions.style.CaptionKit
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Caption layer for the Nimbu template, including its pictogram card panels.
 */
class NimbuLayer : CaptionLayer() {
  private val density = resources.displayMetrics.density
  private val canvasWidth = WIDTH * density
  private val canvasHeight = HEIGHT * density
  private val byId: Map<String, TWord> = words.associateBy { it.id }
  private val plan = NimbuPlanner.plan(words, probe = WordProbe.WARM || WordProbe.WARMUP)
  private val fill = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
  // Bitmap blits (pictogram icons and their shadows).
  private val bmpPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
  // Per-card prepared layout, keyed by caption index and kit.
  private class CardSetData(
    val lines: List<List<Cell>>,
    val px: Float,
    val h: Float,
    val width: Float,
    val baselines: List<Float>,
  )
  private val cardSets = HashMap<Pair<Int, CaptionKit>, CardSetData>()

  companion object {
    /** [color] with its alpha replaced by [a] (clamped to 0..1). */
    fun inkAt(color: Int, a: Float): Int =
      color and 0xffffff or ((a.coerceIn(0f, 1f) * 255f).roundToInt() shl 24)

    /** [color] with its own alpha multiplied by [a]. */
    fun alphaOf(color: Int, a: Float): Int = inkAt(color, Color.alpha(color) / 255f * a)
  }

  private class Fx(val alpha: Float, val blur: Float, val scale: Float = 1f)

  private class TShadow(val dx: Float, val dy: Float, val blur: Float, val color: Int)

  // Radial gradient on the unit circle, scaled to (rx, ry) of the rect and centred at (px, py) of it.
  private fun radial(r: RectF, rx: Float, ry: Float, px: Float, py: Float, colors: IntArray, stops: FloatArray): Shader {
    /**
     * A unit-circle gradient scaled through the local matrix becomes an ellipse. rx and ry are
     * fractions of the rect's width and height, and px, py place the centre as fractions of the
     * rect, so (0.12, 1.15) sits below the bottom edge.
     */
    val gradient = RadialGradient(0f, 0f, 1f, colors, stops, Shader.TileMode.CLAMP)
    val matrix = Matrix()
    matrix.setScale(rx * r.width() * density, ry * r.height() * density)
    matrix.postTranslate((r.left + px * r.width()) * density, (r.top + py * r.height()) * density)
    gradient.setLocalMatrix(matrix)
    return gradient
  }

  private fun linearDown(r: RectF, colors: IntArray, stops: FloatArray? = null): Shader =
    LinearGradient(0f, density * r.top, 0f, r.bottom * density, colors, stops, Shader.TileMode.CLAMP)

  private fun fillRound(canvas: Canvas, r: RectF, radius: Float, shader: Shader, color: Int = 0xFF000000.toInt()) {
    fill.shader = shader
    fill.color = color
    canvas.drawRoundRect(
      r.left * density,
      r.top * density,
      r.right * density,
      r.bottom * density,
      radius * density,
      radius * density,
      fill,
    )
    // fill is shared, so its shader is cleared to keep later fills from reusing it.
    fill.shader = null
  }

  private fun icon3d(
    canvas: Canvas,
    slug: String,
    x: Float,
    y: Float,
    size: Float,
    alpha: Float,
    bright: Float = 1f,
    shadow: Boolean = false,
  ) {
    val bitmap = NimbuFonts.picture(slug) ?: return
    if (alpha <= 0.002f) return
    if (shadow) {
      // Shadow sigma is picked for the drawn size snapped to quarter powers of two.
      val snapped = 2f.pow((log2(size.coerceAtLeast(1f)) * 4f).roundToInt() / 4f)
      // The sigma is converted into bitmap pixels, so the blur stays proportional to the drawn
      // size.
      val sigma = Ink.dropShadowSigma(10f) * bitmap.width / snapped
      val pair = NimbuFonts.shadowOf(slug, bitmap, sigma)
      if (pair != null) {
        val (shadowBitmap, pad) = pair
        val k = size / bitmap.width
        bmpPaint.colorFilter = null
        // 89.25 is 0.35 × 255, so the shadow draws at 35% of the icon's alpha.
        bmpPaint.color = Color.argb((89.25f * alpha).roundToInt(), 0, 0, 0)
        // The shadow's padding is rescaled from bitmap pixels to layout units, and the shadow is
        // offset 6 units down.
        val p = pad * k
        val sy = y + 6f
        canvas.drawBitmap(
          shadowBitmap,
          null,
          RectF((x - p) * density, (sy - p) * density, (x + size + p) * density, (sy + size + p) * density),
          bmpPaint,
        )
      }
    }
    // The white paint colour only carries alpha. The bitmap's own colours are kept.
    bmpPaint.color = Color.argb((255f * alpha).roundToInt().coerceIn(0, 255), 255, 255, 255)
    bmpPaint.colorFilter =
      if (bright == 1f) {
        null
      } else {
        ColorMatrixColorFilter(ColorMatrix().apply { setScale(bright, bright, bright, 1f) })
      }
    canvas.drawBitmap(bitmap, null, RectF(x * density, y * density, (x + size) * density, (y + size) * density), bmpPaint)
    // bmpPaint is shared, so its filter is reset to stop it leaking into the next blit.
    bmpPaint.colorFilter = null
  }

  private fun drawCards(
    canvas: Canvas,
    t: Double,
    stack: NimbuPlanner.Stack,
    look: Look,
    boxW: Float,
    boxLeft: Float,
    cy: Float,
  ) {
    val sp = look.sp

    // Only cards already due (80 ms lead) on the page of the newest one are drawn.
    val caps = stack.captions.map { plan.captions[it] }
    val active = caps.filter { it.card != null && t >= it.startMs - 80.0 }
    // If no card is due yet, nothing is drawn.
    val pageCaps = active.takeIf { it.isNotEmpty() }?.let { shown ->
      val page = shown.last().card!!.page
      shown.filter { it.card!!.page == page }
    } ?: return

    // Card geometry in units of the look's font scale.
    val em = look.fontScale * 51f
    val cardH = em * 1.78f
    val setGap = cardH * 0.26f
    val icon = em * 0.98f
    val ix = em * 0.46f
    val textX = ix + icon + em * 0.38f
    val textWrap = boxW - textX - em * 0.62f

    class CardSet(
      val c: NimbuPlanner.Caption,
      val lines: List<List<Cell>>,
      val px: Float,
      val h: Float,
      val width: Float,
      val baselines: List<Float>,
    )

    val sets =
      pageCaps.map { c ->
        val data = cardSets[c.index to look.kit] ?: run {
          val ws = c.ids.mapNotNull(byId::get)
          val rawLines = ws.map { panelCell(it, 1f, look.kit) }
          var groups: List<Int> = emptyList()
          var fit = 0f
          // Try 1..maxLines lines: the first split whose size reaches 72% of em wins, otherwise the
          // split that gave the largest size.
          val gap = 0.26f
          val maxLines = if (ws.size >= 6) 4 else 3
          val brk =
            run {
              // Splits are tried from fewest lines up, so the first split reaching 72% of em keeps
              // the fewest lines.
              for (nl in 1..minOf(maxLines, ws.size)) {
                val (w, splits) = splitInto(rawLines, this, gap, nl)
                val line = if (nl == 1) 1f else 0.9f
                // The size is capped at em (0.9 em when there are several lines) and at the size
                // where the split's widest line fills textWrap. The 0.01 floor guards against zero
                // width.
                val cs = minOf(em * line, textWrap / maxOf(0.01f, w))
                if (cs >= 0.72f * em) {
                  fit = cs
                  return@run splits
                }
                if (cs > fit) {
                  fit = cs
                  groups = splits
                }
              }
              // With no words the loop never runs, leaving no breaks and fit = 0.
              groups
            }

          // Marks are line boundaries. Empty ranges are dropped below.
          val marks = listOf(0) + brk + ws.size
          val lines =
            (0 until marks.size - 1).map { li ->
              ws.subList(marks[li], marks[li + 1]).map { panelCell(it, fit, look.kit) }
            }.filter { it.isNotEmpty() }
          // Baseline of each row from the top of the text block.
          var setASC = 0f
          val offsets =
            lines.mapIndexed { li, line ->
              setASC += (if (li > 0) lines[li - 1].desc() + fit * 0.16f else 0f) + line.asc()
              setASC
            }
          // Despite its name, this holds the last row's descent, which completes the text block
          // height.
          val lastASC = lines.lastOrNull()?.desc() ?: 0f
          // Height = max(card height, text block + padding); the text block is centred in it.
          val h = kotlin.math.max(cardH, em * 0.6f + (setASC + lastASC))
          val off = (h - (setASC + lastASC)) / 2f
          // Width = widest line plus icon and padding, at least 0.62 of the canvas, at most boxW.
          val fw = kotlin.math.min(boxW, kotlin.math.max(canvasWidth * 0.62f, textX + (lines.maxOfOrNull { inkWidth(it, gap) } ?: 0f) + em * 0.62f))
          CardSetData(lines, fit, h, fw, offsets.map { it + off }).also { cardSets[c.index to look.kit] = it }
        }
        CardSet(c, data.lines, data.px, data.h, data.width, data.baselines)
      }

    // The cards stack downward from one top, clamped so the whole stack stays within
    // [0.06·H, 0.92·H − total height].
    val stack0 = sets.foldIndexed(0f) { i, acc, s -> acc + s.h + (if (i > 0) setGap else 0f) }
    // max is applied last, so the 6% top margin wins when the stack is taller than the allowed
    // range.
    val topY = max(canvasHeight * 0.06f, min(cy - cardH, canvasHeight * 0.92f - stack0))
    val ystarts =
      buildList {
        var acc = topY
        for (s in sets) {
          add(acc)
          acc += s.h + setGap
        }
      }

    // Fades out over the 160 ms before stack end + 450 ms.
    val cardFadeout = ((stack.endMs + 450.0 - t) * sp).takeIf { it < 160.0 }?.let { NimbuMotion.clamp01(it / 160.0).toFloat() } ?: 1f
    val listening = WordProbe.listening()
    for ((k, s) in sets.withIndex()) {
      val ent = s.c
      // Each card grows in over 260 ms from 80 ms before its caption starts.
      val inc = NimbuMotion.clamp01(((t - (ent.startMs - 80.0)) * sp) / 260.0)
      val scale = NimbuMotion.easeOut3(inc).toFloat()
      // Card rect rounded to whole pixels.
      val cardT = ystarts[k].roundToInt().toFloat()
      val cardB = cardT + s.h.roundToInt()
      val cardL = boxLeft.roundToInt().toFloat()
      val cardR = cardL + s.width.roundToInt()
      val panel = RectF(cardL, cardT, cardR, cardB)
      // Panel alpha reaches full once the scale reaches 0.625 (1/1.6).
      val crossAlpha = NimbuMotion.clamp01(scale * 1.6).toFloat() * cardFadeout
      val textW = panel.width() * scale
      val radius = cardH * 0.36f
      // The clip is undone by the restore after the rows.
      canvas.save()
      // The card is revealed left to right by clipping to the grown width.
      val clip =
        Path().apply {
          addRoundRect(
            panel.left * density,
            panel.top * density,
            (panel.left + textW) * density,
            panel.bottom * density,
            radius * density,
            radius * density,
            Path.Direction.CW,
          )
        }
      canvas.clipPath(clip)
      // While listening, only the word probes run and no panel is painted.
      if (!listening) {
        // Panel: dark vertical fill, radial tint, hairline border, top inner highlight, icon.
        fillRound(
          canvas,
          panel,
          radius,
          linearDown(
            panel,
            intArrayOf(
              alphaOf(0xE61A1014.toInt(), crossAlpha), // top
              alphaOf(0xE6100A0C.toInt(), crossAlpha), // bottom
            ),
          ),
        )
        fillRound(
          canvas,
          panel,
          radius,
          radial(
            panel,
            0.7f,
            1.4f,
            0.12f,
            1.15f,
            intArrayOf(
              alphaOf(0xEBE8142C.toInt(), crossAlpha),
              alphaOf(0x9E960A1C.toInt(), crossAlpha),
              alphaOf(0x0028080E, crossAlpha),
            ),
            floatArrayOf(0f, 0.32f, 0.72f),
          ),
        )
        // The border is at least 1 unit wide.
        val bw = max(1f, cardH * 0.018f)
        border(canvas, panel, radius, bw, Color.argb((45.9f * crossAlpha).roundToInt(), 0xFF, 0xFF, 0xFF))
        insetTop(canvas, panel, radius, Color.argb((25.5f * crossAlpha).roundToInt(), 0xFF, 0xFF, 0xFF))
        icon3d(canvas, s.c.card!!.slug, panel.left + ix, panel.top + (s.h - icon) / 2f, icon, crossAlpha)
      }
      for ((row, line) in s.lines.withIndex()) {
        // Cells of a row share the baseline of the one that sits lowest.
        val rowBaseline = line.maxOf { baselineIn(it) }
        var cx = panel.left + textX + overhang(line).l
        val rowTop = panel.top + s.baselines[row] - rowBaseline
        for (e in line) {
          if (listening) {
            probe(canvas, e, cx, rowTop + rowBaseline)
          } else {
            val wIn = smallIn(t, e.w.startMs, sp, s.px)
            drawText(
              canvas,
              e,
              e.text,
              cx,
              rowTop + rowBaseline,
              e.w.color ?: 0xFFEDE7E9.toInt(),
              wIn.alpha * crossAlpha,
              listOf(TShadow(0f, 1f, 6f, Color.argb(115, 0, 0, 0))),
              wIn.blur,
              onCard = true,
            )
          }
          // The 0.26·px advance uses the same gap factor as the line split, keeping the layout and
          // the drawing in step.
          cx += spanWidth(e) + 0.26f * s.px
        }
      }
      canvas.restore()
    }
  }

}
