package com.rentaro.render.captions.looksdata

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.FrameRenderer
import com.rentaro.render.captions.engine.Advance
import com.rentaro.render.captions.engine.Family
import com.rentaro.render.captions.engine.FontBook
import com.rentaro.render.captions.engine.Fonts
import com.rentaro.render.captions.engine.IndicFaces
import com.rentaro.render.captions.engine.Ink
import com.rentaro.render.captions.engine.Run
import com.rentaro.render.captions.engine.Script
import com.rentaro.render.captions.engine.Stage

import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.sin

/**
 * "Jukebox" — a lyrics card styled as a music player.
 *
 * A rounded card in a periwinkle-to-cobalt diagonal gradient, gently swaying and drifting
 * over a soft shadow. Its head is a navy tile with four animated equaliser bars beside
 * "Lyrics / Now playing". Below, the captions scroll through a clipped list window: lines
 * already reached in their own colour, the current one on a translucent-white tab, later
 * ones in navy. A progress bar with a round knob and the elapsed and remaining time sits
 * at the foot.
 */
class JukeboxLook(
  private val lines: List<ResolvedLine>,
  private val style: CaptionStyle,
  width: Int,
  height: Int,
) : FrameRenderer {

  /** The fixed drawing plane every layout value lives in. */
  private val stage = Stage(width, height)
  private val scale = stage.s

  /** The caption size multiplier, falling back to 1 for non-finite or non-positive values. */
  private val fontScale: Float = run {
    val f = style.sizeScale
    // NaN fails every comparison and infinity exceeds MAX_VALUE, so both fall through to 1.
    if (kotlin.math.abs(f) <= Float.MAX_VALUE && f > 0f) f else 1f
  }

  /** The centre the card sways about, by the project's vertical position. */
  private val cy = stage.h * style.yPercent / 100f

  /** The captions' words, hidden ones left out unless all are hidden; empty captions dropped. */
  private val caps: List<List<TWord>> = lines
    .map { ln -> ln.words.filter { !it.hidden }.ifEmpty { ln.words } }
    .filter { it.isNotEmpty() }

  /** Each caption's start time, for the current-line lookup. */
  private val from = DoubleArray(caps.size) { caps[it].first().startMs.toDouble() }

  /** The last word's end, plus the tail. */
  private val durationMs = (caps.lastOrNull()?.last()?.endMs?.toDouble() ?: 0.0) + TAIL_MS

  /** The caption line's text size, scaled. */
  private val linePx = LINE_PX * fontScale

  /** Every caption laid out once at the line size. */
  private val runs: List<Run> = caps.map { words ->
    val text = words.joinToString(" ") { it.text.trim() }
    val f = if (Script.nonLatin(text)) IndicFaces.font(text, 700) else FontBook.font(LINE_FACE, 700, false, linePx)
    Run(text, f, linePx, scale)
  }

  /** The head: a bold title over a softer subtitle. */
  private val title = Run("Lyrics", FontBook.font(HEAD_FACE, 700, false, TITLE_PX), TITLE_PX, scale)
  private val sub = Run("Now playing", FontBook.font(HEAD_FACE, 600, false, SUB_PX), SUB_PX, scale)

  /** The time stamps' text paint. */
  private val time = Run("0", FontBook.font(HEAD_FACE, 600, false, TIME_PX), TIME_PX, scale)

  /** The fill paint for the shadow, card, tile, bars and tab, one per thread. */
  private val fills = ThreadLocal.withInitial { Paint(Paint.ANTI_ALIAS_FLAG) }
  private val fill: Paint get() = fills.get()!!
  /**
   * One text paint per thread, copied from a run's paint before each use, so draws on different
   * threads don't share its state.
   */
  private val text = ThreadLocal.withInitial { Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG) }

  /** The diagonal card gradient, built lazily in the layout space. */
  @Volatile private var gradient: LinearGradient? = null

  /** The index of the caption showing at [t] ms, or -1 before the first one. */
  private fun current(t: Double): Int {
    var lo = 0
    var hi = caps.size - 1
    var i = -1
    while (lo <= hi) {
      // The unsigned shift halves the sum even if it overflows Int; the search needs from sorted
      // ascending and returns the last caption starting at or before t.
      val m = (lo + hi) ushr 1
      if (from[m] <= t) {
        i = m
        lo = m + 1
      } else hi = m - 1
    }
    return i
  }

  /**
   * The mask keeps 39 bits of time, so it never reaches MOVING at bit 39; for example, 1,000,000
   * µs gives 4000 quarter milliseconds.
   */
  override fun frameKey(timeUs: Long): Long {
    if (caps.isEmpty()) return -1L
    // The moving bit marks the frame as animated; the rest is the time in quarter milliseconds.
    return MOVING or (Math.round(timeUs / 250.0) and 0x7FFFFFFFFFL)
  }

  /** A soft navy patch the card throws, cached once. */
  @Volatile private var shadow: Bitmap? = null

  /**
   * An ALPHA_8 bitmap holds only coverage, so its colour comes from fill.color when drawn. It is
   * built at 1/SHADOW_SCALE size and stretched back, with pad leaving room for the blur.
   */
  private fun shadowBitmap(): Bitmap = shadow ?: run {
    val pad = 42f
    val w = ((CARD_W + 2 * pad) * scale / SHADOW_SCALE).toInt().coerceAtLeast(1)
    val h = ((CARD_H + 2 * pad) * scale / SHADOW_SCALE).toInt().coerceAtLeast(1)
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8)
    val canvas = Canvas(bmp)
    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      maskFilter = BlurMaskFilter(SHADOW_BLUR * scale / SHADOW_SCALE, BlurMaskFilter.Blur.NORMAL)
    }
    val unit = scale / SHADOW_SCALE
    canvas.drawRoundRect(unit * pad, unit * pad, (CARD_W + pad) * unit, (CARD_H + pad) * unit, unit * RADIUS, unit * RADIUS, p)
    shadow = bmp
    bmp
  }

  override fun draw(canvas: Canvas, timeUs: Long) {
    if (caps.isEmpty()) return
    val t = timeUs / 1000.0
    val sec = t / 1000.0
    val breath = sec * 2.0 * PI

    // A slow sway and drift of the whole card.
    val sway = (SWAY_MEAN + SWAY_DEG * sin(breath / SWAY_S + SWAY_PH)).toFloat()
    val dx = (DRIFT_X * sin(breath / DRIFT_X_S + DRIFT_X_PH)).toFloat()
    val dy = (DRIFT_Y * sin(breath / DRIFT_Y_S + DRIFT_Y_PH)).toFloat()
    val cx = stage.w / 2f - CARD_W / 2f + dx
    val top = cy - CARD_H / 2f + dy

    canvas.save()
    // The rotation is about the card's centre in pixels; this save pairs with the outer restore at
    // the end of draw.
    canvas.rotate(sway, (cx + CARD_W / 2f) * scale, (top + CARD_H / 2f) * scale)

    // The card's shadow, dropped a little below it.
    run {
      val bmp = shadowBitmap()
      // The fill paint is shared, so the card gradient must be cleared first or it would paint
      // over the shadow.
      fill.shader = null
      fill.color = SHADOW_COLOR
      // This must equal the pad used in shadowBitmap, or the stretched bitmap would not line up
      // with the card.
      val pad = 42f
      canvas.drawBitmap(bmp, null, RectF((cx - pad) * scale, (top - pad + SHADOW_DY) * scale, (cx + CARD_W + pad) * scale, (top + CARD_H + pad + SHADOW_DY) * scale), fill)
    }

    // The card.
    canvas.save()
    canvas.translate(cx * scale, top * scale)
    var g = gradient
    if (g == null) {
      // Built in card-local coordinates after the translate, so one gradient serves every frame
      // while the card moves.
      g = LinearGradient(0f, 0f, CARD_W * scale, CARD_H * scale, CARD_TL, CARD_BR, Shader.TileMode.CLAMP)
      gradient = g
    }
    fill.shader = g
    canvas.drawRoundRect(0f, 0f, CARD_W * scale, CARD_H * scale, RADIUS * scale, RADIUS * scale, fill)
    // Cleared so the header, tab and bar fills use plain colours.
    fill.shader = null

    paintHeader(canvas, sec)
    paintLines(canvas, t)
    paintBar(canvas, t)
    canvas.restore()
    canvas.restore()
  }

  /** The navy tile with the moving equaliser, and the title beside it. */
  private fun paintHeader(canvas: Canvas, sec: Double) {
    fill.color = NAVY
    canvas.drawRoundRect(TILE_X * scale, TILE_Y * scale, (TILE_X + TILE) * scale, (TILE_Y + TILE) * scale,
      TILE_R * scale, TILE_R * scale, fill)

    fill.color = 0xFFFFFFFF.toInt()
    // Four bars moving out of phase, each height a blend of two sines.
    for (i in 0 until 4) {
      // The two sine weights, 0.32 and 0.18, add to 0.5, so the blend spans exactly 0 to 1 and
      // each bar ranges from BAR_MIN to BAR_MAX (4.75 to 20.75); the clamp only absorbs rounding.
      val h = (BAR_MIN + (BAR_MAX - BAR_MIN) * (0.5 + 0.32 * sin(2.0 * PI * sec * BAR_HZ[i] + BAR_PH[i]) + 0.18 * sin(2.0 * PI * sec * BAR_HZ2[i] + BAR_PH[i] * 1.7)).coerceIn(0.0, 1.0)).toFloat()
      val x = TILE_X + BAR_X0 + i * BAR_STEP
      val foot = TILE_Y + BAR_FOOT
      canvas.drawRoundRect(x * scale, (foot - h) * scale, (x + BAR_W) * scale, foot * scale,
        BAR_W / 2f * scale, BAR_W / 2f * scale, fill)
    }

    val p = text.get()!!
    p.set(title.paint); p.color = 0xFFFFFFFF.toInt()
    canvas.drawText(title.text, HEAD_X * scale, TITLE_BASE * scale, p)
    p.set(sub.paint); p.color = SUB_COLOR
    canvas.drawText(sub.text, HEAD_X * scale, SUB_BASE * scale, p)
  }

  /** The caption list, scrolled to the current line and faded towards its top. */
  private fun paintLines(canvas: Canvas, t: Double) {
    val cur = current(t)
    // The scroll position, in lines: one line behind the current one.
    var target = (cur - 1).coerceAtLeast(0).toFloat()
    val prev = (cur - 2).coerceAtLeast(0).toFloat()
    // Eased in over SCROLL_MS from the current line's start.
    val popK = if (cur >= 2) ((t - from[cur]) / SCROLL_MS).toFloat().coerceIn(0f, 1f) else 1f
    val pos = run {
      // A cubic ease-out: at popK 0.5 the scroll is already 0.875 of the way.
      val eased = 1f - (1f - popK) * (1f - popK) * (1f - popK)
      prev + (target - prev) * eased
    }

    canvas.save()
    canvas.clipRect(0f, LIST_TOP * scale, CARD_W * scale, LIST_BOTTOM * scale)
    val p = text.get()!!
    // Starting one line above the scroll position and taking seven lines covers the window, which is
    // (170 − 65) / 20.1, about 5.2 pitches tall.
    val first = (floor(pos).toInt() - 1).coerceAtLeast(0)
    val last = minOf(caps.size, first + 7)
    for (i in first until last) {
      val ry = FIRST_BASE + (i - pos) * PITCH
      if (ry < LIST_TOP - PITCH || ry > LIST_BOTTOM + PITCH) continue
      val run = runs[i]
      // The clip is 0 one pitch above FIRST_BASE and 1 from FIRST_BASE down, so the alpha runs
      // from FADED (0.35) up to full.
      val clip = ((ry - (FIRST_BASE - PITCH)) / PITCH).coerceIn(0f, 1f)
      val alpha = clip * (1f - FADED) + FADED
      if (i == cur) {
        // The translucent-white tab, wiping open from the left.
        val wLit = 1f - ((t - from[i]) / WIPE_MS).toFloat().coerceIn(0f, 1f)
        val tw = run.width + LINE_X + TAB_PAD_R
        fill.color = Ink.alphaTint(TAB, alpha)
        val lift = 1f - wLit * wLit * wLit
        val left = LINE_X - TAB_PAD_L
        canvas.drawRoundRect(left * scale, (ry - run.px * TAB_UP) * scale, ((tw - left) * lift + left) * scale, (ry + run.px * TAB_DOWN) * scale,
          TAB_R * scale, TAB_R * scale, fill)
      }
      p.set(run.paint)
      // Lines up to and including the current one use their first word's colour, then the style's,
      // then white; later lines are navy.
      val color = if (i <= cur) (caps[i].first().color ?: style.textColor ?: 0xFFFFFFFF.toInt()) else NAVY
      p.color = Ink.alphaTint(color, alpha)
      canvas.drawText(run.text, LINE_X * scale, ry * scale, p)
    }
    canvas.restore()
  }

  /** "1:07", a whole-second clock. */
  private fun clock(ms: Double): String {
    // Flooring to whole seconds and clamping at 0 keeps the clock from going negative. For
    // example, 67,400 ms gives "1:07", and time past the end shows "-0:00".
    val s = floor(ms / 1000.0).toInt().coerceAtLeast(0)
    return "%d:%02d".format(s / 60, s % 60)
  }

  /** The progress bar with its knob, and the elapsed and remaining time. */
  private fun paintBar(canvas: Canvas, t: Double) {
    // durationMs is at least TAIL_MS, so the division never sees zero.
    val p = (t / durationMs).toFloat().coerceIn(0f, 1f)
    val fillEnd = BAR_L + (BAR_R - BAR_L) * p

    fill.color = TRACK
    canvas.drawRoundRect(BAR_L * scale, (BAR_Y - BAR_H / 2f) * scale, BAR_R * scale, (BAR_Y + BAR_H / 2f) * scale, 1.5f * scale, 1.5f * scale, fill)
    fill.color = 0xFFFFFFFF.toInt()
    canvas.drawRoundRect(BAR_L * scale, (BAR_Y - BAR_H / 2f) * scale, fillEnd * scale, (BAR_Y + BAR_H / 2f) * scale, 1.5f * scale, 1.5f * scale, fill)
    canvas.drawCircle(fillEnd * scale, BAR_Y * scale, KNOB * scale, fill)

    val tp = text.get()!!
    tp.set(time.paint); tp.color = SUB_COLOR
    canvas.drawText(clock(t), BAR_L * scale, TIME_BASE * scale, tp)
    val rem = "-" + clock(durationMs - t)
    // Right-aligns the remaining time at BAR_R by shifting it left by the string's advance.
    canvas.drawText(rem, BAR_R * scale - Advance.of(tp, rem), TIME_BASE * scale, tp)
  }

  companion object {
    /** The faces of the caption lines and of the head. */
    val LINE_FACE: Family = Fonts.MONTSERRAT
    val HEAD_FACE: Family = Fonts.INTER

    /** The card's size and corner radius, in layout units. */
    const val CARD_W = 231.75f
    const val CARD_H = 212.25f
    const val RADIUS = 11.0f

    /** The periwinkle-to-cobalt diagonal gradient. */
    val CARD_TL = 0xFF5C7DE4.toInt()
    val CARD_BR = 0xFF3457C6.toInt()

    /** The card's shadow: blurred, drawn at a reduced scale, dropped a little below the card. */
    const val SHADOW_SCALE = 4.0f
    const val SHADOW_BLUR = 14.0f
    const val SHADOW_DY = 6.0f
    val SHADOW_COLOR = Color.argb(220, 14, 24, 56)

    /** The card's sway (degrees) and drift, with their periods in seconds and their phases. */
    const val SWAY_DEG = 0.47
    const val SWAY_MEAN = 0.03
    const val SWAY_PH = 0.456
    const val SWAY_S = 5.95
    const val DRIFT_X = 1.885
    const val DRIFT_X_S = 5.6
    const val DRIFT_X_PH = -2.838
    const val DRIFT_Y = 3.2
    const val DRIFT_Y_S = 4.5
    const val DRIFT_Y_PH = 0.437

    /** The equaliser tile, top-left in card space. */
    const val TILE_X = 17.5f
    const val TILE_Y = 16.75f
    const val TILE = 39.75f
    const val TILE_R = 6.75f
    val NAVY = 0xFF1A2A5E.toInt()

    /** The equaliser bars: frequencies in Hz, phases, heights and places within the tile. */
    val BAR_HZ = doubleArrayOf(2.3, 2.9, 2.6, 3.3)
    val BAR_HZ2 = doubleArrayOf(4.1, 3.7, 4.9, 4.4)
    val BAR_PH = doubleArrayOf(0.0, 1.3, 2.5, 3.9)
    const val BAR_MIN = 4.75f
    const val BAR_MAX = 20.75f
    const val BAR_FOOT = 31.5f
    const val BAR_W = 3.75f
    const val BAR_X0 = 8.0f
    const val BAR_STEP = 7.0f

    /** The head text column. */
    const val HEAD_X = 70.25f
    const val TITLE_PX = 11.75f
    const val TITLE_BASE = 33.75f
    const val SUB_PX = 8.75f
    const val SUB_BASE = 47.25f

    /** The caption list window, top and bottom in card space. */
    const val LIST_TOP = 65.0f
    const val LIST_BOTTOM = 170.0f

    /** The line height and the left text x. */
    const val PITCH = 20.1f
    const val LINE_X = 18.0f
    /** The caption line's pixel size, before the project's caption scale. */
    const val LINE_PX = 14.7f

    /** Where line 0 sits before any scroll. */
    const val FIRST_BASE = 92.65f

    /** The lowest opacity a line fades to as it scrolls up. */
    const val FADED = 0.35f

    /** The highlight tab's wipe-in time, ms. */
    const val WIPE_MS = 150.0

    /** The scroll's span, and the song's empty tail, ms. */
    const val SCROLL_MS = 130.0
    const val TAIL_MS = 2500.0

    /** The highlight tab: paddings, reach above and below the baseline in line sizes, corner radius. */
    const val TAB_PAD_L = 2.25f
    const val TAB_PAD_R = 3.75f
    const val TAB_UP = 0.72f
    const val TAB_DOWN = 0.33f
    const val TAB_R = 3.0f

    /** The progress bar: its ends, centre line, height and knob radius. */
    const val BAR_L = 17.0f
    const val BAR_R = 214.75f
    const val BAR_Y = 182.75f
    const val BAR_H = 3.0f
    const val KNOB = 4.4f

    /** The time stamps' size and baseline. */
    const val TIME_PX = 7.5f
    const val TIME_BASE = 196.25f

    /**
     * This bit sits just above the 39-bit time mask in frameKey.
     */
    private const val MOVING = 1L shl 39
    /** The subtitle colour, the track behind the progress fill, and the highlight tab. */
    val SUB_COLOR = Color.rgb(186, 200, 242)
    val TRACK = Color.argb(77, 255, 255, 255)
    val TAB = Color.argb(89, 255, 255, 255)
  }
}
