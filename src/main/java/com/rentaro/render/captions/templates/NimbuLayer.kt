/*
 * Draws one animated caption style onto an Android Canvas from a plan that NimbuPlanner builds
 * once, in the constructor, from the visible words of every line: lockups of a large hero word
 * with small lead and trailing rows, chat cards, card stacks, tile grids, a camera-style record
 * frame and white flashes. Each frame, draw finds the live clock index, takes a Look from that
 * caption's kit, then paints the record frame, card stack, tile row, lockup, chat card and flash
 * in that order, so later parts cover earlier ones. All layout is in stage units 1080 wide and is
 * multiplied by density only when drawing. Paints, the lockup cache and the card-set cache are
 * mutable fields reused on every call. frameKey returns a key that only changes with settled
 * content, so unchanged frames can be told apart from animating ones; while WordProbe is
 * listening, word rectangles are recorded instead of fills and flourishes.
 */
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
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.core.model.parseHex
import com.rentaro.render.captions.WordProbe
import com.rentaro.render.captions.engine.Advance
import com.rentaro.render.captions.engine.CaptionLayer
import com.rentaro.render.captions.engine.CaptionSpeed
import com.rentaro.render.captions.engine.Fonts
import com.rentaro.render.captions.engine.Ink
import com.rentaro.render.captions.engine.NimbuData
import com.rentaro.render.captions.engine.NimbuMotion
import com.rentaro.render.captions.engine.NimbuPlanner
import com.rentaro.render.captions.engine.SvgPath
import com.rentaro.render.captions.style.CaptionKit
import com.rentaro.render.graphics.paint.SoftShadows
import java.util.Locale
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

/**
 * The plan is computed once from the lines given here and the caches below fill lazily while
 * drawing, so changes to lines or style take a new instance; width and height are output pixels.
 */
class NimbuLayer(
  lines: List<ResolvedLine>,
  style: CaptionStyle,
  width: Int,
  height: Int,
  /** When set, only these clock indices are drawn by this layer; null draws the whole track. */
  private val own: Set<Int>? = null,
) : CaptionLayer(lines, style, width, height) {


  /**
   * Scale from stage units to output pixels: the smaller of the width and 0.72 of the height, over
   * 1080. Example: 1080×1920 gives min(1080, 1382.4)/1080 = 1.0, while 1920×1080 gives min(1920,
   * 777.6)/1080 = 0.72, so a landscape frame lays out on a stage about 2666.7 by 1500 units.
   */
  private val density = minOf(width.toFloat(), WIDE_SHARE * height) / STAGE_W
  /**
   * Stage size in layout units; the percentages, bands and screen clamps in the layout code below
   * are all taken against these two values.
   */
  private val canvasW = width / density
  private val canvasH = height / density
  /**
   * Every word of every line, hidden ones included, keyed by id; with duplicate ids the last word
   * wins. Plan entries name words by id and all timing lookups go through this map, and the
   * mapNotNull lookups simply drop an id that is not here.
   */
  private val byId = lines.flatMap { it.words }.associateBy { it.id }

  /**
   * Hidden words are removed before planning, and emphasis or spot both set the planner's emphasis
   * flag; times go in as Double milliseconds. draw and frameKey index plan.captions with the clock
   * index.
   */
  val plan = NimbuPlanner.plan(
    lines.map { line ->
      line.words.filter { !it.hidden }.map {
        NimbuPlanner.Word(it.id, it.text, it.startMs.toDouble(), it.endMs.toDouble(), it.emphasis || it.spot)
      }
    },
  )

  // Lockup layouts per caption index; NONE marks a caption that has no layout.
  private val lockups = HashMap<Int, Any>()

  /**
   * textPaint holds the current cell's typeface, size and tracking; shadowPaint is reset from it
   * with set() before each shadow pass, so a shadow layer never stays on the paint used for crisp
   * text.
   */
  private val textPaint = Advance.exact(Paint(129))
  private val shadowPaint = Advance.exact(Paint(129))
  /**
   * keptPaint blits cached shadow bitmaps; glyphPaint renders glyphs and icon strokes into those
   * bitmaps inside the SoftShadows callbacks.
   */
  private val keptPaint = Paint(2)
  private val glyphPaint = Paint(129)
  private val tb = Rect()
  private val scaleM = Matrix()
  /**
   * Shared fill paint: any shader set on it must be cleared after drawing, as fillRound and
   * drawChat do, or later plain fills would reuse it.
   */
  private val fill = Paint(1)
  /**
   * Round caps and joins are the default for icon strokes; border switches to butt caps and
   * restores round afterwards, and every user sets its own stroke width.
   */
  private val stroke = Paint(1).apply {
    this.style = Paint.Style.STROKE
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
  }
  /**
   * Used only by icon3d, which resets its color filter to null after each draw.
   */
  private val bmpPaint = Paint(3)

  init {
    // Maps stage units to output pixels.
    scaleM.setScale(density, density)
  }

  /**
   * Used only by boxShadow, always with color 0, so only its shadow layer shows.
   */
  private val shadowFill = Paint(1)
  /**
   * Card text layout cached per caption index and kit, so a different kit lays the card out again;
   * entries are only ever added.
   */
  private val cardSets = HashMap<Pair<Int, CaptionKit>, CardSetData>()

  /**
   * Returns moving(t) for every caption, whatever its layout or content.
   */
  override fun stateKey(index: Int, line: ResolvedLine, t: Double): Long = moving(t)

  /**
   * Returns Unit for every line; the real lockup layout is built lazily in draw and stored in
   * lockups, since it needs the live Look and the box width.
   */
  override fun layout(index: Int, line: ResolvedLine): Any = Unit

  // Clock index at time t: -1 when no caption is live, OTHER when the live caption is not
  // one this layer draws.
  private fun onScreen(t: Double): Int {
    val i = clock.indexAt(t)
    if (i < 0) return -1
    // A null own set accepts every clock index.
    if (own != null && i !in own) return OTHER
    return i
  }

  // -1 when nothing is drawn, moving(t) while anything animates, otherwise a key that only
  // changes when the settled content does.
  override fun frameKey(timeUs: Long): Long {
    // timeUs is microseconds; t is milliseconds, the unit of every plan time below.
    val t = timeUs / 1000.0
    val idx = onScreen(t)
    if (idx == OTHER) return -1L
    val cap = if (idx >= 0) plan.captions.getOrNull(idx) else null
    // These windows match the ones draw uses: stacks and tiles from 80 ms before start to 450 ms
    // after end, flashes from 140 ms before to 220 ms after. If they differed, a settled key could
    // be returned while draw still changes the picture.
    val inRec = plan.recs.any { t >= it.startMs && t < it.endMs }
    val stack = plan.stacks.firstOrNull { t >= it.startMs - 80.0 && t < it.endMs + 450.0 }
    val run = plan.tiles.firstOrNull { t >= it.startMs - 80.0 && t < it.endMs + 450.0 }
    val inFlash = plan.flashes.any { t >= it - 140.0 && t <= it + 220.0 }
    // A caption counts as live only as a lockup that has a lockup object, or as a chat; any other
    // mode draws nothing of its own.
    val live = cap != null &&
      (cap.mode == NimbuPlanner.Mode.LOCKUP && cap.lockup != null || cap.mode == NimbuPlanner.Mode.CHAT)
    // -1 when none of record, flash, stack, tile run or live caption is present at t.
    if (!inRec && stack == null && run == null && !inFlash && !live) return -1L
    val k = if (idx >= 0) kitOf(idx) else kit
    // Animation speed multiplies every elapsed time, so sp 2 halves all durations; the settle
    // checks scale by it exactly as the draw helpers do.
    val sp = k.animSpeed.toDouble()
    val motion = if (idx >= 0) k.motionKey(t) else 0L
    // When a record frame or flash is up, or bit 62 of the kit's motion key is set, the frame is
    // treated as moving, since those parts change on every frame.
    if (inRec || inFlash || (motion and 0x4000000000000000L) != 0L) return moving(t)
    if (live && cap != null && !capSettled(cap, idx, t, sp)) return moving(t)
    if (stack != null && !stackSettled(stack, t, sp)) return moving(t)
    if (run != null && !runSettled(run, t, sp)) return moving(t)
    // idx + 2 maps -1 to 1 and every caption index to at least 2, so the slot is positive and
    // never collides with the -1 key.
    val slot = (idx + 2).toLong()
    // Counts of cards and tiles already shown, so each arrival changes the key.
    val stackKey = if (stack != null) {
      // Example: stack id 3 with two of its captions due gives 3·97 + 2 = 293; the third card
      // arriving makes it 294, so each new card changes the key.
      stack.id * 97L + stack.captions.count { t >= plan.captions[it].startMs - 80.0 }
    } else -1L
    val base = (slot * 31L + stackKey) * 31L
    val runKey = if (run != null) {
      run.items.count { t >= it.at - 60.0 } + run.id * 97L
    } else -1L
    // The slot sits from bit 40 up and the mixed content hash is masked to the low 39 bits, so
    // settled frames of different slots always get different keys; the same caption with the same
    // counts and motion repeats its key.
    return (slot shl 40) or (((base + runKey) xor (motion * -7046029254386353131L)) and 0x7fffffffffL)
  }

  // True once the caption has nothing left to animate at t.
  private fun capSettled(cap: NimbuPlanner.Caption, i: Int, t: Double, sp: Double): Boolean =
    sp * (clock.windowEnd(i) - t) >= 140 && (
      if (cap.mode == NimbuPlanner.Mode.CHAT) {
        // A missing chat word counts as settled. Typing finishes at 0.6 of the word and the third
        // dot appears at 0.62 + 2·0.11 = 0.84, so waiting past 0.95 of the duration and 240 ms
        // past the entry covers both; the 140 ms clause before this keeps the leave fade moving.
        val w = byId[cap.chatWordId] ?: return true
        val full = maxOf(1.0, (w.endMs - w.startMs).toDouble())
        sp * (t - w.startMs) > 0.62 * full + full * 0.33 && sp * (t - (cap.startMs - 80)) > 240
      } else {
        val lk = cap.lockup ?: return true
        // A bubble pulses its dots and a REC dot blinks for as long as the caption lasts, so such
        // lockups never settle.
        if (lk.bubble != null || lk.recDot) false else {
          // A lockup with no timed word counts as settled.
          val last = cap.ids.mapNotNull { byId[it]?.startMs }.maxOrNull() ?: return true
          // 520 ms after the last word start covers smallIn (130 ms), heroIn (at most 500 ms) and
          // the 420 ms flare; then 230 ms after a strike drawing in over 220, 1500 ms after the
          // fly or second combo icon starts, and 300 ms after the relation mark.
          sp * (t - last) >= 520 &&
            (lk.strikeAt == null || sp * (t - lk.strikeAt) >= 230) &&
            (lk.fly == null || sp * (t - (lk.fly.at - 80)) >= 1500) &&
            (lk.combo == null || sp * (t - (lk.combo.bAt - 80)) >= 1500 && sp * (t - lk.combo.relAt) >= 300)
        }
      })

  // Laid-out card text: cell lines, font px, height, width and line baselines.
  private class CardSetData(
    val lines: List<List<Cell>>,
    val px: Float,
    val h: Float,
    val width: Float,
    val baselines: List<Float>)

  /**
   * Settled only outside the 160 ms before the fade-out ends, with no card inside its 270 ms
   * grow-in (drawCards grows over 260) and no word within 135 ms of its start (smallIn ends at
   * 130); the -1 ms slack counts a word just about to start as moving.
   */
  private fun stackSettled(s: NimbuPlanner.Stack, t: Double, sp: Double): Boolean =
    sp * (s.endMs + 450 - t) >= 160 && s.captions.all { ci ->
      val cap = plan.captions[ci]
      val front = sp * (t - (cap.startMs - 80))
      !(front >= 0.0 && front < 270.0) &&
        cap.ids.none {
          byId[it]?.let { spk ->
            val d = sp * (t - spk.startMs)
            d >= -1.0 && d < 135.0
          } == true
        }
    }

  /**
   * Each tile counts as moving for 610 ms from 60 ms before its time, which covers the 600 ms hot
   * settle in drawTiles; after that only the run's fade-out window remains.
   */
  private fun runSettled(r: NimbuPlanner.Tiles, t: Double, sp: Double): Boolean =
    sp * (r.endMs + 450 - t) >= 160 && r.items.all {
      val d = sp * (t - (it.at - 60))
      !(d >= 0.0 && d < 610.0)
    }

  /**
   * Snapshot of the kit for one frame: box position and width in percent, font scale, hero scale
   * as the emphasis size relative to 1.4 (an unset size gives 1), hero ink falling back from the
   * emphasis hex to the accent to LIME, and small ink falling back to INK.
   */
  private fun lookOf(k: CaptionKit): Look = Look(
    k.boxX, k.boxY, k.boxW,
    k.fontScale,
    (k.emph.size ?: 1.4f) / 1.4f,
    parseHex(k.emph.hex) ?: k.accent ?: LIME,
    k.userText ?: INK,
    k.animSpeed.toDouble(),
    k,
  )

  override fun draw(canvas: Canvas, timeUs: Long) {
    val t = timeUs / 1000.0
    val ix = onScreen(t)
    if (ix == OTHER) return  // another layer's caption is on screen
    // With no live caption the base kit is used, so record frames, stacks, tiles and flashes still
    // draw.
    val lk = lookOf(if (ix >= 0) kitOf(ix) else kit)
    // Box width is a percentage of the stage width capped at 980 units; e.g. 90% of a 1080 stage
    // is 972, just under the cap.
    val boxW = minOf(980f, canvasW * lk.wPct / 100f)

    // Box centre in stage units from the kit's percentages; the lockup is centred on it, the other
    // parts use the clamped left edge.
    val cx = lk.xPct / 100f * canvasW
    val cy = lk.yPct / 100f * canvasH
    val half = boxW / 2f
    // Box left edge, kept 3% inside the stage on both sides.
    val left = maxOf(canvasW * 0.03f, minOf(canvasW - canvasW * 0.03f - boxW, cx - half))

    // While WordProbe is listening, the record frame and flash are skipped and the other parts
    // record word rects instead of painting.
    val listening = WordProbe.listening()
    // ── record dot ──
    if (!listening) plan.recs.firstOrNull { t >= it.startMs && t < it.endMs }?.let { rec -> drawRec(canvas, t, rec, lk.sp) }

    // ── card stack ──
    plan.stacks.firstOrNull { t >= it.startMs - 80 && t < it.endMs + 450 }
      ?.let { stack -> drawCards(canvas, t, stack, lk, boxW, left, cy) }

    // ── tile row ──
    plan.tiles.firstOrNull { t >= it.startMs - 80 && t < it.endMs + 450 }
      ?.let { run -> drawTiles(canvas, t, run, lk, boxW, left, cy) }

    val cap = if (ix >= 0) plan.captions.getOrNull(ix) else null
    // winEnd drives the 140 ms leave fade of lockups and chats; null, when no caption is live,
    // disables the fade.
    val winEnd = if (ix >= 0) clock.windowEnd(ix).toDouble() else null

    // ── lockup, laid out once per caption index ──
    if (cap != null && cap.mode == NimbuPlanner.Mode.LOCKUP && cap.lockup != null) {
      // Laid out once per index with the Look and box width of the first frame that shows it; a
      // null layout is stored as NONE so it is not retried each frame, and a later kit change does
      // not lay it out again.
      val lay = lockups.getOrPut(ix) { layoutLockup(cap, lk, boxW, cx, cy) ?: NONE }
      if (lay !== NONE) drawLockup(canvas, t, cap, lay as LockupLayout, lk, winEnd)
    }

    // ── chat bubble ──
    if (cap != null && cap.mode == NimbuPlanner.Mode.CHAT) drawChat(canvas, t, cap, lk, boxW, left, cy, winEnd)

    // ── key-beat flash ──
    if (!listening) plan.flashes.firstOrNull { t >= it - 140 && t <= it + 220 }?.let { drawFlash(canvas, t, it, lk.sp) }
  }


    /**
     * Per-frame kit values: positions and width in percent of the stage, the font and hero scales,
     * the two inks and the animation speed.
     */
    private class Look(
        val xPct: Float, val yPct: Float, val wPct: Float,
        val fontScale: Float, val heroScale: Float,
        val heroInk: Int, val smallInk: Int, val sp: Double, val kit: CaptionKit,
    )


    /**
     * One measured word: m holds per-em metrics, so sizes multiply them by px, and width is the
     * advance including tracking. scaled() multiplies px and width together and keeps the per-em
     * metrics.
     */
    internal class Cell(
        val w: TWord, val text: String, val face: NimbuFonts.Face,
        val weight: Int, val lsEm: Float, val m: NimbuFonts.Metrics,
        val px: Float, val width: Float, val role: Role,
    ) {
        fun scaled(k: Float): Cell = Cell(w, text, face, weight, lsEm, m, px * k, width * k, role)
    }


    /**
     * A small row placed relative to the lockup origin: x is the row's left pen position and
     * baseline its vertical offset from the hero baseline, which is 0.
     */
    private class Line(val cells: List<Cell>, val x: Float, val baseline: Float, val role: LineRole)


    /**
     * Combo slot relative to the lockup origin: two icons of side size flank a relation slot mark
     * wide with gap on each side, so w = 2·size + mark + 2·gap.
     */
    private class ComboBox(val x: Float, val y: Float, val size: Float,
                           val mark: Float, val gap: Float, val w: Float)


    /** Left/right overhang. */
    private class Over(val l: Float, val r: Float)


    /**
     * Animation state for one draw: alpha multiplier, blur sigma in stage units, and scale about a
     * pivot the caller supplies.
     */
    private class Fx(val alpha: Float, val blur: Float, val scale: Float = 1f)

    /**
     * All positions are relative to (originX, baseY), the hero baseline at the block centre;
     * heroLeft0 and heroRight0 are the hero's pen edges, top the highest row top and right the
     * rightmost extent, which the bubble is placed from.
     */
    private class LockupLayout(val hero: List<Cell>, val lines: List<Line>,
                               val heroPx: Float, val smallPx: Float, val iconSize: Float, val heroW: Float,
                               val heroLeft0: Float, val heroRight0: Float, val heroAsc: Float,
                               val originX: Float, val baseY: Float, val top: Float, val right: Float,
                               val flyAt: Pair<Float, Float>?, val combo: ComboBox?,
                               val overLand: Float)

    /**
     * Offsets and blur in stage units; drawText halves blur to a gaussian sigma.
     */
    private class TShadow(val dx: Float, val dy: Float, val blur: Float, val color: Int)

    /**
     * Selects the fallback font file in faceOf: Inter for LATIN, Archivo for PANEL, Playfair
     * italic for SERIF.
     */
    internal enum class Role { LATIN, PANEL, SERIF }

    /**
     * LEAD rows sit above the hero, TRAIL rows below it, RIGHT is the side row on the lowest lead
     * baseline.
     */
    private enum class LineRole { LEAD, TRAIL, RIGHT }

    // Capitalises a lowercase ASCII first letter of a latin hero word.
    private fun heroText(t: String, latin: Boolean): String =
        if (latin && t.isNotEmpty() && t[0] in 'a'..'z') t[0].uppercaseChar() + t.substring(1)
        else t


    /**
     * Text in a script NimbuFonts recognises uses that script's font file with the role's font as
     * fallback; otherwise a LATIN word takes the kit's picked font when there is one, and every
     * other case takes the role's bundled face.
     */
    private fun faceOf(text: String, weight: Int, role: Role, px: Float, kit: CaptionKit): NimbuFonts.Face {
        val script = NimbuFonts.scriptOf(text)
        if (script != null) return NimbuFonts.face(script.file, weight, role == Role.SERIF,
            fallback = when (role) { Role.LATIN -> "fonts/Inter.ttf"
                Role.PANEL -> "fonts/ArchivoVar-Latin.ttf"
                Role.SERIF -> "fonts/PlayfairDisplay-Italic.ttf" })
        return if (role == Role.LATIN && kit.picked()) {
            val f = kit.font(Fonts.INTER, weight, px = px)
            NimbuFonts.Face("picked|${f.css}|$weight", f.typeface, true)
        } else when (role) {
            // Inter also gets an optical size from the pixel size.
            Role.LATIN -> NimbuFonts.face("fonts/Inter.ttf", weight, opsz = opszOf(px))
            Role.PANEL -> NimbuFonts.face("fonts/ArchivoVar-Latin.ttf", weight)
            Role.SERIF -> NimbuFonts.face("fonts/PlayfairDisplay-Italic.ttf", weight, true)
        }
    }


    /** Inter optical size: quarter-px steps clamped to 14..32; 32 below 2 px. */
    private fun opszOf(px: Float): Float =
        if (px < 2) 32f else ((kotlin.math.floor(px * 4) / 4).coerceIn(14f, 32f))


    /** Advance, ink and font metrics measured at 100 px, per em, cached per face and text. */
    private fun measure(text: String, face: NimbuFonts.Face): NimbuFonts.Metrics {
        // Cached across calls in NimbuFonts.metrics by face key and exact text, so a word is
        // measured once per face.
        val key = "${face.key}|$text"
        return NimbuFonts.metrics.getOrPut(key) {
            val p = NimbuFonts.measurePaint.get()!!
            // A fixed 100 px size makes the cached values size-independent: every value is divided
            // by 100 into ems below.
            p.typeface = face.tf; p.textSize = 100f; p.letterSpacing = 0f
            val adv = Advance.of(p, text)
            // Ink bounds come from the glyph outline path, not the font box. A zero edge, as for
            // empty or blank text, falls back to fixed values, e.g. a 0.72 em ascent and the
            // advance as the right ink edge.
            val path = Path(); p.getTextPath(text, 0, text.length, 0f, 0f, path)
            val b = RectF(); path.computeBounds(b, true)
            val fm = p.fontMetrics
            NimbuFonts.Metrics(
                w = adv / 100f,
                asc = (if (b.top == 0f) 72f else -b.top) / 100f,
                desc = maxOf(0f, b.bottom) / 100f,
                fa = (if (fm.ascent == 0f) 97f else -fm.ascent) / 100f,
                fd = (if (fm.descent == 0f) 24f else fm.descent) / 100f,
                il = maxOf(0f, -b.left) / 100f,
                ir = (if (b.right == 0f) adv else b.right) / 100f,
            )
        }
    }


    // ---- layout: measured cells
    private fun cellOf(w: TWord, px: Float, weight: Int, kit: CaptionKit,
                       hero: Boolean, first: Boolean = true,
                       role: Role = Role.LATIN): Cell {
        // Hero words are capitalised only when first in the hero row; latin faces get -0.035 em
        // tracking on heroes and -0.015 em otherwise, non-latin none. Width = (advance +
        // graphemes·tracking)·px; e.g. advance 2.0 em, 5 graphemes at -0.035 and 150 px give (2.0
        // - 0.175)·150 = 273.75.
        val f = faceOf(w.text, weight, role, px, kit)
        val text = if (hero && first) heroText(w.text, f.latin) else w.text
        val lsEm = if (!f.latin) 0f else if (hero) -0.035f else -0.015f
        val m = measure(text, f)
        return Cell(w, text, f, weight, lsEm, m, px,
            (m.w + NimbuData.graphemeLength(text) * lsEm) * px, role)
    }


    /** PANEL cell: weight 300, +0.02em tracking on latin faces. */
    private fun panelCell(w: TWord, px: Float, kit: CaptionKit): Cell {
        // Measured through cellOf, then rebuilt with +0.02 em tracking on latin faces and its
        // width recomputed from the grapheme count; the PANEL role is kept.
        val c = cellOf(w, px, 300, kit, hero = false, role = Role.PANEL)
        val lsEm = if (c.face.latin) 0.02f else 0f
        return Cell(c.w, c.text, c.face, c.weight, lsEm, c.m, px,
            (c.m.w + NimbuData.graphemeLength(c.text) * lsEm) * px, Role.PANEL)
    }


    /**
     * Sum of cell widths plus a gap of gapEm times the px of each cell after the first; e.g.
     * widths 100 and 80 at px 50 with gap 0.26 give 100 + 80 + 13 = 193.
     */
    private fun rowWidth(cells: List<Cell>, gapEm: Float): Float =
        cells.withIndex().fold(0f) { acc, (i, c) -> acc + c.width + if (i > 0) c.px * gapEm else 0f }


    /** Overhang of the first/last ink past each pen origin. */
    private fun overhang(cells: List<Cell>): Over {
        // Left is how far the first glyph's ink starts left of its pen; right is how far the last
        // glyph's ink ends past its advance width. Both are clamped at zero.
        if (cells.isEmpty()) return Over(0f, 0f)
        val f = cells.first(); val l = cells.last()
        return Over(max(0f, f.m.il * f.px), max(0f, l.m.ir * l.px - l.width))
    }


    /**
     * Row width plus both overhangs; wrapping and hero fitting compare this against the available
     * width.
     */
    private fun inkWidth(cells: List<Cell>, gapEm: Float): Float =
        rowWidth(cells, gapEm).let { it + overhang(cells).let { o -> o.l + o.r } }


    /** Baseline offset that centres the font's ascent + descent in a px-high box. */
    private fun baselineIn(c: Cell): Float =
        (c.px - (c.m.fa + c.m.fd) * c.px) / 2f + c.m.fa * c.px


    /** Greedy wrap; a row still wider than maxW is scaled down to fit. */
    private fun wrap(cells: List<Cell>, maxW: Float, gapEm: Float): List<List<Cell>> {
        // A cell starts a new row once adding it pushes the ink width past maxW, but a row always
        // takes at least one cell, so an over-wide word gets its own row. That row is then scaled
        // by maxW over its ink width; e.g. a lone 1200-wide word with maxW 900 is scaled by 0.75.
        val rows = mutableListOf<MutableList<Cell>>()
        var row = mutableListOf<Cell>()
        for (c in cells) {
            if (row.isNotEmpty() && inkWidth(row + c, gapEm) > maxW) { rows.add(row); row = mutableListOf() }
            row.add(c)
        }
        if (row.isNotEmpty()) rows.add(row)
        return rows.map { r ->
            val iw = inkWidth(r, gapEm)
            if (iw <= maxW) r else r.map { it.scaled(maxW / iw) }
        }
    }


    /**
     * Pen advance of a cell, with tracking counted per code point; the row and card loops step the
     * pen by this value.
     */
    private fun spanWidth(c: Cell): Float = c.m.w * c.px + c.lsEm * c.px * NimbuData.cpLength(c.text)


    // ---- drawing helpers
    /** Draws text at pen origin (x, baseline) in scene units, with its shadows. */
    private fun drawText(canvas: Canvas, c: Cell, text: String, x: Float, baseline: Float,
                         color: Int, alpha: Float, shadows: List<TShadow>,
                         blur: Float = 0f, scale: Float = 1f, ox: Float = 0f, oy: Float = 0f,
                         px: Float = c.px, ls: Float = c.lsEm, steady: Boolean = false) {
        // A diag setting of notext skips all text, and near-zero alpha returns before touching the
        // canvas.
        if (alpha <= 0.002f || CaptionSpeed.diag == "notext") return
        val tp = textPaint
        tp.typeface = c.face.tf
        // Size and pen position are converted from stage units to device px here; letterSpacing is
        // in ems and needs no scaling.
        tp.textSize = px * density
        tp.letterSpacing = ls
        tp.textSkewX = 0f
        // Shift the pen left by half the letter spacing.
        val prW = px
        val x0 = (x - ls * prW / 2f) * density
        val y0 = baseline * density
        // save and restore keep the optional scale from reaching later draws.
        canvas.save()
        // Scale about (ox, oy) before shadows and text are drawn
        if (scale != 1f) canvas.scale(scale, scale, ox * density, oy * density)
        // Shadows, drawn last to first
        for (s in shadows.asReversed()) {
            if (CaptionSpeed.diag == "noshadow") break
            // Each shadow's alpha is its own alpha times the caller's; e.g. a shadow of alpha 140
            // at alpha 0.5 draws at about 0.27.
            val a = Color.alpha(s.color) / 255f * alpha
            if (a <= 0.002f) continue
            // Shadow blur combined with the text's own blur
            val eff = sqrt((s.blur / 2f).let { it * it } + blur * blur)
            val sig = eff * density       // scene-px σ → render px
            // A cached bitmap replaces the live shadow only for steady, unblurred text with keep
            // on and a sigma of at least 0.7 px; if keptText can't make the bitmap, the live
            // shadow below is drawn.
            if (steady && blur == 0f && CaptionSpeed.keep && sig >= 0.7f
                && keptText(canvas, tp, text, x0, y0, s, sig, a)) continue
            shadowPaint.set(tp)
            textShadow(canvas, shadowPaint, text, x0, y0, inkAt(s.color, a), sig, s.dx * density, s.dy * density)
        }
        val col = inkAt(color, (Color.alpha(color) / 255f) * alpha)
        // Blurred above 0.35 render px, crisp below.
        if (blur * density > 0.35f) {
            // Blurred text is drawn as its own shadow layer with no offset, under transparent
            // glyphs.
            shadowPaint.set(tp)
            textShadow(canvas, shadowPaint, text, x0, y0, col, blur * density, 0f, 0f)
        } else {
            tp.color = col
            canvas.drawText(text, x0, y0, tp)
        }
        canvas.restore()
    }


    // 64-bit FNV-1a
    private fun hash64(s: String): Long {
        // Each UTF-16 char is mixed in, one per step; the multiply wraps in Long arithmetic, which
        // keeps the hash to 64 bits.
        var x = 0xCBF29CE484222325u.toLong()
        for (i in s.indices) { x = (x xor s[i].code.toLong()) * 1099511628211L }
        return x
    }


    private fun drawKept(canvas: Canvas, pic: SoftShadows.Pic, l: Float, t: Float, color: Int, a: Float) {
        // The bitmap is tinted with its cached tint or the given color at alpha a and stretched
        // into a rect lw·k by lh·k device px at (l, t).
        keptPaint.color = inkAt(pic.tint ?: color, a)
        canvas.drawBitmap(pic.bmp, null,
            RectF(l, t, pic.lw * pic.k + l, pic.lh * pic.k + t), keptPaint)
    }


    /** Kept bitmap text: alpha-mask once, blit per frame — the flat tinted shadow path. */
    private val textBounds = Rect()


    private fun keptText(canvas: Canvas, tp: Paint, text: String, sx: Float, sy: Float,
                         sh: TShadow, sigma: Float, a: Float): Boolean {
        // Bounds are in device px because tp already holds the scaled text size.
        tp.getTextBounds(text, 0, text.length, textBounds)
        val tdx = sh.dx * density; val tdy = sh.dy * density
        val pad = 3f * sigma + 2f                       // gaussian tail + rounding margin
        // The bitmap covers the glyph bounds grown by the shadow offset on its side and by pad all
        // round; glyphX and glyphY place the pen inside it.
        val x0 = sx + textBounds.left + minOf(0f, tdx) - pad
        val y0 = sy + textBounds.top + minOf(0f, tdy) - pad
        val bw = ceil(sx + textBounds.right + maxOf(0f, tdx) + pad - x0).toInt()
        val bh = ceil(sy + textBounds.bottom + maxOf(0f, tdy) + pad - y0).toInt()
        val glyphX = sx - x0; val glyphY = sy - y0
        // The key covers every input that changes the pixels, including the pen's sub-pixel
        // position in quarter steps, so positions within the same quarter share one bitmap.
        val key = hash64("nimbu-text|${System.identityHashCode(tp.typeface)}|$text|${tp.textSize}|${tp.letterSpacing}|${tdx}|${tdy}|${sigma}|${sh.color and 0xffffff}|${bw}|${bh}|${Math.round(glyphX * 4f)}|${Math.round(4f * glyphY)}")
        // Any exception while building the bitmap returns false, and drawText then draws the live
        // shadow.
        val pic = try {
            SoftShadows.get(key, bw, bh,
                listOf(SoftShadows.Shadow(tdx, tdy, sigma, 0xFF000000.toInt() or sh.color)),
            ) { c ->
                glyphPaint.set(tp)
                glyphPaint.setShader(null); glyphPaint.clearShadowLayer(); glyphPaint.color = 0xFF000000.toInt()
                c.drawText(text, glyphX, glyphY, glyphPaint)
            }
        } catch (_: Exception) { null } ?: return false
        // The color is made opaque here because alpha a is applied in drawKept.
        drawKept(canvas, pic, x0, y0, 0xFF000000.toInt() or sh.color, a)
        return true
    }



    /** One text shadow: a crisp offset copy below 0.35 px sigma, else a blurred shadow layer
     * under transparent text. */
    private fun textShadow(canvas: Canvas, p: Paint, text: String, x: Float, y: Float, color: Int,
                           sigma: Float, dx: Float, dy: Float) {
        // Clears any shader left on the paint by an earlier draw.
        p.setShader(null)
        // blurless: draw it crisp at the offset
        if (sigma < 0.35f) { p.clearShadowLayer(); p.color = color
            canvas.drawText(text, x + dx, y + dy, p); return }
        // Transparent text with a shadow layer shows only the blurred shadow; the shadow alpha is
        // capped at 254.
        val a = Color.alpha(color).coerceAtMost(254)
        p.color = 0
        p.setShadowLayer(Ink.radiusForSigma(sigma), dx, dy,
            (color and 0xffffff) or (a shl 24))
        canvas.drawText(text, x, y, p)
        p.clearShadowLayer()
    }


    /** Fade in over 120 ms while a px-relative blur eases out over 130 ms. */
    private fun smallIn(t: Double, start: Double, sp: Double, px: Float): Fx {
        // Elapsed time is scaled by sp and the cell is invisible before it starts; e.g. at sp 1
        // and 60 ms in, alpha is 0.5 and the blur is still easing out.
        val e = (t - start) * sp
        if (e < 0.0) return Fx(0f, 0f)
        if (e >= 130.0) return Fx(1f, 0f)
        val k = NimbuMotion.easeOut(e / 130.0)
        return Fx(NimbuMotion.clamp01(e / 120.0).toFloat(), ((1.0 - k) * 0.05 * px).toFloat())
    }


    /** Hero entry: fade in over 70 ms, blur gone by 90 ms, scale settles from 1 + over to 1. */
    private fun heroIn(t: Double, start: Double, sp: Double, px: Float, settleMs: Double, over: Float): Fx {
        // settleMs comes from drawLockupHero; e.g. settleMs 300 at 45 ms gives alpha 45/70 ≈ 0.64,
        // blur 0.5·0.05·px = 0.025·px, and a scale still above 1 by over·(1 - easeOut3(0.15)).
        val e = (t - start) * sp
        if (e < 0.0) return Fx(0f, 0f)
        if (e >= settleMs) return Fx(1f, 0f)
        val k = NimbuMotion.easeOut3(e / settleMs)
        return Fx(NimbuMotion.clamp01(e / 70.0).toFloat(),
            if (e < 90.0) ((1.0 - e / 90.0) * 0.05 * px).toFloat() else 0f,
            (1.0 + over * (1.0 - k)).toFloat())
    }


    /** Flare factor easing back to 1 over 420 ms; 1 before it starts. */
    private fun flareAt(e: Double): Double =
        if (e < 0) 1.0 else 1.0 + (1.0 - NimbuMotion.easeOut(NimbuMotion.clamp01(e / 420.0))) * 0.8


    /**
     * Rounding to 1/40 steps limits how many glow sizes occur and snaps the flare to exactly 1.0
     * within 1/80 of it, where callers mark hot text steady.
     */
    private fun flareKept(e: Double): Double {
        val f = flareAt(e); if (!CaptionSpeed.keep) return f
        return Math.round(f * 40.0) / 40.0                    // 1/40 steps while keeping
    }


    /** Fade and blur out over the last 140 ms before winEnd. */
    private fun leave(t: Double, winEnd: Double?, sp: Double): Fx {
        // A null winEnd means no fade. Example: 70 ms before the end at sp 1 gives r 0.5, so alpha
        // 0.5 and a blur of 3 units.
        if (winEnd == null) return Fx(1f, 0f)
        val d = (winEnd - t) * sp
        if (d >= 140.0) return Fx(1f, 0f)
        val r = NimbuMotion.clamp01(d / 140.0)
        return Fx(r.toFloat(), ((1.0 - r) * 6.0).toFloat())
    }


    /**
     * Resolves ids to words, dropping any id that is not in byId.
     */
    private fun layoutLockupGet(layer: NimbuLayer, ids: List<String>): List<TWord> =
        ids.mapNotNull { layer.byId[it] }


    // Lays out the lockup: the hero row, the lead rows above it, the trailing rows below it,
    // the fly mark and the combo box, then picks the horizontal and vertical position.
    private fun layoutLockup(cap: NimbuPlanner.Caption, lk: Look, boxW: Float, cx: Float, cy: Float): LockupLayout? {
        val lockup = cap.lockup ?: return null
        val kit = lk.kit
        var hero = lockup.hero
        var flow = lockup.lead
        var rail = lockup.after
        // A hero with no resolvable words gives no layout; draw stores that as NONE.
        if (layoutLockupGet(this, hero).isEmpty()) return null

        // Hero size is capped at 150 units times the font and hero scales; floorPx, which scales
        // with fontScale, is the minimum small size used while the hero is large enough.
        val heroMax = HERO_PX * lk.fontScale * lk.heroScale
        val floorPx = lk.fontScale * 62.999996f
        // Starting small size: 150 times the share for the lead plus trailing count; it also sizes
        // the icon room reserved when fitting the hero.
        val smallMax = HERO_PX * smallShareFor(lockup.lead.size + lockup.after.size) * lk.fontScale
        var baseHero = layoutLockupFitHero(lockup, boxW, heroMax, smallMax, kit, hero)

        // When two hero words can't both fit at a readable size, keep only the core word
        // as hero and move the other one into the small text on its side.
        if (hero.size > 1 && baseHero < 1.5f * floorPx && lockup.core in hero) {
            // Example: hero [A, core] with core at index 1 appends A to the lead words; with core
            // at 0 the other word goes first in the trailing words. The single-word hero is then
            // fitted again.
            val coreIdx = hero.indexOf(lockup.core)
            val other = hero[1 - coreIdx]
            hero = listOf(lockup.core)
            if (coreIdx == 1) flow += other else rail = listOf(other) + rail
            baseHero = layoutLockupFitHero(lockup, boxW, heroMax, smallMax, kit, hero)
        }
        val heroWords = layoutLockupGet(this, hero)

        // Floor for the small text; it only drops below floorPx when the hero had to shrink.
        val smallFloor = if (baseHero < floorPx * 1.4f)
            minOf(floorPx, maxOf(44.1f, baseHero / 1.4f)) else floorPx
        // Small text takes the share for the final word counts times the smaller of the hero size
        // and the cap, but never less than the floor; e.g. fontScale 1 and baseHero 70 give a
        // floor of min(63, max(44.1, 50)) = 50, then max(50, min(35, 75)) = 50 for three words.
        val roleShare = smallShareFor(flow.size + rail.size)
        val smallMax2 = maxOf(smallFloor, minOf(
            roleShare * baseHero, roleShare * HERO_PX * lk.fontScale))
        // Icon marks are 8% larger than the small text.
        val markPx = smallMax2 * 1.08f
        val letterGap = HERO_GAP

        // Hero line.
        val heroCells = heroWords.mapIndexed { i, w ->
            cellOf(w, baseHero, 800, kit, true, i == 0)
        }
        val heroWidth = rowWidth(heroCells, letterGap)
        // heroAsc and bottom start from the tallest ink above and the deepest ink below the hero
        // baseline; bottom grows as trailing rows and the combo are placed.
        val heroAsc = heroCells.maxOf { it.m.asc * it.px }
        var bottom = heroCells.maxOf { it.m.desc * it.px }

        val flowCells = layoutLockupSmall(smallMax2, kit, layoutLockupGet(this, flow))
        var railCells = layoutLockupSmall(smallMax2, kit, layoutLockupGet(this, rail))
        var sideCells = emptyList<Cell>()
        val flowWidth = rowWidth(flowCells, SMALL_GAP)
        // With a short lead row and a long trailing row, the first one or two trailing
        // words move up beside the lead row when they fit within the hero's width.
        if (railCells.size >= 3 && flowCells.size in 1..2) {
            // Example: lead width 300, small size 60, hero 700: two trailing words 320 wide need
            // 300 + 30 + 320 = 650 ≤ 700 and both move up; at 400 wide only one word is tried
            // next.
            for (take in intArrayOf(2, 1)) {
                val cand = railCells.take(take)
                if (flowWidth + smallMax2 * 0.5f + rowWidth(cand, SMALL_GAP) <= heroWidth) {
                    railCells = railCells.drop(take)
                    sideCells = cand
                    break
                }
            }
        }

        // The hero block is centred on the origin, so its pen edges are at ± half its width.
        val blockW = heroWidth
        val blockLeft = -blockW / 2f
        val blockRight = blockW / 2f

        val lines = mutableListOf<Line>()
        // Lead and trailing rows wrap at 97% of the box width.
        val wrapW = boxW * 0.97f
        val leadRows = wrap(flowCells, wrapW, SMALL_GAP)
        val heroTop = -heroAsc
        val rowGap = smallMax2 * 0.12f
        // Tracks the highest row top; with no lead rows it stays at the hero top.
        var leadTop = heroTop

        if (leadRows.isNotEmpty()) {
            // Lead rows are centred when there are several of them, when they are nearly as wide
            // as the hero or when the hero is narrow; otherwise they start at the hero's left edge.
            val centered = leadRows.size > 1 || flowWidth > 0.9f * heroWidth || heroWidth < 0.45f * boxW
            // The lowest lead baseline sits above the hero top by that row's or the side row's
            // descent plus 3% of the small size, and by at least 5% of the small size.
            val marginTop = heroTop -
                maxOf(0.05f * smallMax2,
                    maxOf(layoutLockupSmallDesc(leadRows.last()), layoutLockupSmallDesc(sideCells))
                    + smallMax2 * 0.03f)
            var baseY = marginTop
            // Rows are placed bottom-up from the last one, each next row raised by its ascent, the
            // descent of the row above it and a 12% gap.
            for (r in leadRows.indices.reversed()) {
                val row = leadRows[r]
                val rw = rowWidth(row, SMALL_GAP)
                // With a side row present, the lead row is left-aligned 3% of the hero size inside
                // the hero's left edge even when centring would apply.
                val rx = if (centered && sideCells.isEmpty()) -rw / 2f else blockLeft + baseHero * 0.03f
                lines += Line(row, rx, baseY, LineRole.LEAD)
                leadTop = baseY - layoutLockupSmallAsc(smallMax2, row)
                if (r > 0) baseY -= layoutLockupSmallAsc(smallMax2, row) +
                    layoutLockupSmallDesc(leadRows[r - 1]) + rowGap
            }
            if (sideCells.isNotEmpty()) {
                val sw = rowWidth(sideCells, SMALL_GAP)
                // The side row is right-aligned 2% of the hero size inside the hero's right edge,
                // on the lowest lead baseline.
                lines += Line(sideCells, blockRight - baseHero * 0.02f - sw, marginTop, LineRole.RIGHT)
            }
        }

        val railRows = wrap(railCells, wrapW, SMALL_GAP)
        // The first trailing row clears the descenders of the hero cells it sits under.
        if (railRows.isNotEmpty()) {
            val row = railRows[0]
            val rw = rowWidth(row, SMALL_GAP)
            // A single trailing row no wider than 102% of the hero is right-aligned to it;
            // otherwise every trailing row is centred.
            val onTop = railRows.size == 1 && rw <= heroWidth * 1.02f
            val rx = if (onTop) blockRight - baseHero * 0.02f - rw else -rw / 2f
            var top = 0f
            var gx = blockLeft
            // Walks the hero pen positions to find the deepest descender of any hero cell
            // horizontally under the trailing row.
            for (c in heroCells) {
                val intersects = gx < rx + rw && gx + c.width > rx
                if (intersects) top = maxOf(top, c.m.desc * c.px)
                gx += c.width + c.px * letterGap
            }
            // The first trailing baseline is at least 10% of the hero size below the hero
            // baseline, plus the row's ascent; later rows follow with descent, ascent and the 12%
            // gap.
            var ry = maxOf(top + smallMax2 * 0.06f, 0.1f * baseHero) + layoutLockupSmallAsc(smallMax2, row)
            for (r in railRows.indices) {
                val row2 = railRows[r]
                val rw2 = rowWidth(row2, SMALL_GAP)
                val onTop2 = railRows.size == 1 && rw2 <= heroWidth * 1.02f
                val rx2 = if (onTop2) blockRight - baseHero * 0.02f - rw2 else -rw2 / 2f
                lines += Line(row2, rx2, ry, LineRole.TRAIL)
                bottom = ry + layoutLockupSmallDesc(row2)
                val next = railRows.getOrNull(r + 1)
                if (next != null) ry += layoutLockupSmallDesc(row2) +
                    layoutLockupSmallAsc(smallMax2, next) + rowGap
            }
        }

        // Ink extent of the whole block from the hero and every row, glyph overhangs included; the
        // screen clamps below use this rather than the pen box.
        val ov = overhang(heroCells)
        val blockLeftInk = blockLeft - ov.l
        val inkLeft = minOf(blockLeftInk,
            lines.minOfOrNull { it.x - overhang(it.cells).l } ?: Float.POSITIVE_INFINITY)
        val blockRightInk = blockRight + ov.r
        val inkRight = maxOf(blockRightInk,
            lines.maxOfOrNull { it.x + rowWidth(it.cells, SMALL_GAP) + overhang(it.cells).r } ?: Float.NEGATIVE_INFINITY)

        // Bounds of the planning box around cx.
        val halfBox = boxW / 2f
        val safeLeft = cx - halfBox
        val safeRight = halfBox + cx
        // A REC dot reserves 0.3 hero sizes right of the hero in the span checks.
        val recDots = if (lockup.recDot) listOf(blockRight to blockRight + baseHero * 0.3f) else emptyList()

        // Fly mark: the first candidate spot that overlaps no ink and still leaves a valid span wins.
        val fly = lockup.fly
        var flyPos: Pair<Float, Float>? = null
        if (fly != null) {
            val flyLine = lines.firstOrNull { l ->
                l.role == LineRole.TRAIL && l.cells.any { it.w.id == fly.wordId }
            }
            val spots = ArrayList<Pair<Float, Float>>()
            if (flyLine != null) spots += (flyLine.x - smallMax2 * 0.3f - markPx) to
                (flyLine.baseline - layoutLockupSmallAsc(smallMax2, flyLine.cells) / 2f - markPx / 2f)
            spots += (blockRight + 0.14f * baseHero) to (heroTop / 2f - markPx / 2f)
            // Ink boxes as [left, right, top, bottom] relative to the origin, for every row and
            // hero cell.
            val ink = ArrayList<FloatArray>()
            for (l in lines) ink += floatArrayOf(
                l.x, l.x + rowWidth(l.cells, SMALL_GAP),
                l.baseline - layoutLockupSmallAsc(smallMax2, l.cells),
                l.baseline + layoutLockupSmallDesc(l.cells))
            var gxw = blockLeft
            for (c in heroCells) {
                ink += floatArrayOf(gxw, gxw + c.width, -c.m.asc * c.px, c.m.desc * c.px)
                gxw += c.width + c.px * letterGap
            }
            if (flyLine != null) {
                val below = flyLine.baseline + layoutLockupSmallDesc(flyLine.cells)
                spots.add(1, Pair(spots[0].first, below - markPx))
            }
            // Spots are tried in order: left of the flown word's row at mid ascent, left of it at
            // the row's bottom, then right of the hero's upper half. A spot must overlap no ink
            // box and leave room for cx with the icon's span included; if none qualifies, flyPos
            // stays null and no fly icon is drawn.
            for ((x, y) in spots) {
                val clear = ink.none { v ->
                    x < v[1] && x + markPx > v[0] && y < v[3] && y + markPx > v[2]
                }
                val inter = layoutLockupSpanFor(safeLeft, inkLeft, safeRight, inkRight,
                    recDots + listOf(x to x + markPx))
                if (clear && inter.first <= inter.second + 0.5f) { flyPos = x to y; break }
            }
        }

        // Example: markPx 60 gives icon size 87, mark 69.6, gap 20.88 and width 174 + 69.6 + 41.76
        // = 285.36, centred on the ink 0.42 small sizes below the bottom, which then moves to the
        // combo's bottom.
        val combo = if (lockup.combo != null) {
            val size = markPx * 1.45f
            val mark = size * 0.8f
            val gap = size * 0.24f
            val width = 2f * size + mark + 2f * gap
            ComboBox(
                x = (inkLeft + inkRight) / 2f - width / 2f,
                y = bottom + 0.42f * smallMax2,
                size = size,
                mark = mark,
                gap = gap,
                w = width,
            ).also { bottom = it.y + size }
        } else null

        // Extra horizontal extents that must stay on screen: REC dot, fly icon and combo.
        val spans = recDots +
            (flyPos?.let { listOf(it.first to it.first + markPx) } ?: emptyList()) +
            (combo?.let { listOf(it.x to it.x + it.w) } ?: emptyList())
        val allLeft = minOf(inkLeft, spans.minOfOrNull { it.first } ?: Float.POSITIVE_INFINITY)
        val allRight = maxOf(inkRight, spans.maxOfOrNull { it.second } ?: Float.NEGATIVE_INFINITY)

        // Vertical clear of the frame.
        val stackTop = minOf(leadTop, heroTop)
        // Centres the block on cy, then keeps its top below 6% and its bottom above 92% of the
        // stage height, the bottom taking priority. Example: H 1920, block -200..100, cy 1800:
        // centre 1850, limited to 1766.4 - 100 = 1666.4.
        val clampedCy = minOf(maxOf(cy - (stackTop + bottom) / 2f, canvasH * BAND_TOP - stackTop), canvasH * BAND_BOTTOM - bottom)

        // Keep cx within the span allowed by the box; if there is none, only keep the block on screen.
        val hBounds = layoutLockupSpanFor(safeLeft, inkLeft, safeRight, inkRight, spans)
        val finalCx: Float
        if (hBounds.first <= hBounds.second + 0.5f) {
            // When an allowed range exists, cx is clamped into it.
            finalCx = minOf(maxOf(cx, hBounds.first), maxOf(hBounds.first, hBounds.second))
        } else {
            var shifted = cx
            // With no allowed range, the block is pushed right to clear 3.5% of the stage and then
            // left to clear 96.5%, the right edge winning.
            if (shifted + allLeft < 0.035f * canvasW)
                shifted = 0.035f * canvasW - allLeft
            finalCx = if (shifted + allRight > 0.965f * canvasW) canvasW * 0.965f - allRight else shifted
        }
        // Stored as overLand, the hero's settle overshoot: 97% of the stage width over the hero
        // width minus 1, clamped to 0.03..0.12; e.g. a 1000-wide hero on a 1080 stage gives
        // 1047.6/1000 - 1 = 0.0476.
        val spaceGapEm = maxOf(0.03f, minOf(0.12f, canvasW * 0.97f / maxOf(1f, heroWidth) - 1f))
        return LockupLayout(heroCells, lines, baseHero, smallMax2, markPx, heroWidth, blockLeft, blockRight, heroAsc,
            finalCx, clampedCy, stackTop, allRight, flyPos, combo, spaceGapEm)
    }


    /** Hero size that fits the hero words into [width], leaving room for a flying icon on a hero word. */
    private fun layoutLockupFitHero(
        lockup: NimbuPlanner.Lockup, width: Float, maxPx: Float, iconSize: Float,
        kit: CaptionKit, ids: List<String>,
    ): Float {
        // Cells measured at 1 px give an ink width per px, so the size is the room over it.
        // Example: width 900, no fly and 4.2 per px give 0.98·900/4.2 = 210, then capped at maxPx;
        // the result is never below 10.
        val cells = layoutLockupGet(this, ids).mapIndexed { i, word -> cellOf(word, 1f, 800, kit, true, i == 0) }
        // When the fly word is in the hero, room for the icon and its gap comes off the width.
        val flyReserve = if (lockup.fly != null && ids.contains(lockup.fly.wordId)) 0.14f * maxPx + 1.08f * iconSize else 0f
        return max(10f, min(maxPx, (0.98f * width - flyReserve) / max(0.01f, inkWidth(cells, HERO_GAP))))
    }


    /**
     * Small lockup words are set at weight 700, not capitalised.
     */
    private fun layoutLockupSmall(px: Float, kit: CaptionKit, words: List<TWord>): List<Cell> =
        words.map { word -> cellOf(word, px, 700, kit, false) }


    /**
     * At least half the small size, so short or empty rows still get height.
     */
    private fun layoutLockupSmallAsc(px: Float, cells: List<Cell>): Float =
        max(px * 0.5f, cells.maxOfOrNull { it.m.asc * it.px } ?: Float.NEGATIVE_INFINITY)


    /**
     * 0 for an empty row.
     */
    private fun layoutLockupSmallDesc(cells: List<Cell>): Float =
        max(0f, cells.maxOfOrNull { it.m.desc * it.px } ?: Float.NEGATIVE_INFINITY)


    /** Allowed start/end range for a row, kept inside 3.5%..96.5% of the canvas for every span. */
    private fun layoutLockupSpanFor(
        left: Float, leftInset: Float, right: Float, rightInset: Float,
        spans: List<Pair<Float, Float>>,
    ): Pair<Float, Float> {
        // lo and hi bound the origin x so the ink stays inside the box and each span inside
        // 3.5%..96.5% of the stage; lo above hi means no origin satisfies both. Example: box
        // 100..1000 with ink -300..300 gives 400..700.
        val lo = max(left - leftInset, spans.maxOfOrNull { canvasW * 0.035f - it.first } ?: Float.NEGATIVE_INFINITY)
        val hi = min(right - rightInset, spans.minOfOrNull { canvasW * 0.965f - it.second } ?: Float.POSITIVE_INFINITY)
        return Pair(lo, hi)
    }


    /** Glow shadows for a hero word at strength [f], plus a dark drop. */
    private fun glowAt(f: Double, heroPx: Float, ink: Int): List<TShadow> = listOf(
        TShadow(0f, 0f, (0.06 * heroPx * (0.4 * (f - 1.0) + 1.0)).toFloat(), inkAt(ink, min(0.95, 0.62 * f).toFloat())),
        TShadow(0f, 0f, (heroPx * 0.22 * (1.0 + (f - 1.0) * 0.5)).toFloat(), inkAt(ink, min(0.7, 0.3 * f).toFloat())),
        TShadow(0f, 0.03f * heroPx, heroPx * 0.08f, Color.argb(89, 0, 0, 0)),
    )


    // Draws a caption's lockup: small lines, the hero line, then the flourishes.
    private fun drawLockup(
        c: Canvas, t: Double, cap: NimbuPlanner.Caption, L: LockupLayout,
        lk: Look, winEnd: Double?,
    ) {
        val lockup = cap.lockup ?: return
        val sp = lk.sp
        // The leave fade multiplies every part, and its blur is combined with each cell's own
        // blur.
        val lv = leave(t, winEnd, sp)
        val leaveAlpha = lv.alpha
        if (leaveAlpha <= 0.002f) return
        val leaveBlur = lv.blur
        val heroStyle = lk.heroInk

        val sm = L.smallPx
        val hp = L.heroPx
        // Default small-row shadow: a soft dark drop scaled to the small size.
        val dropSm = listOf(TShadow(0f, sm * 0.04f, 0.22f * sm, Color.argb(140, 0, 0, 0)))

        // While the probe is listening, the flourishes below are skipped.
        val flat = WordProbe.listening()
        // Small rows are drawn before the hero, so the hero line covers any overlap.
        for (l in L.lines) {
            drawLockupRow(
                L, this, l.cells, l.x, l.baseline, SMALL_GAP,
            ) { cell, x, yBase ->
                drawLockupSmall(flat, c, lockup, heroStyle, l, lk, t, sp, leaveAlpha, hp, dropSm, leaveBlur, cell, x, yBase)
            }
        }

        // Hero line.
        drawLockupRow(L, this, L.hero, L.heroLeft0, 0f, HERO_GAP) { cell, x, yBase ->
            drawLockupHero(flat, c, t, sp, L, heroStyle, leaveAlpha, hp, leaveBlur, cell, x, yBase)
        }

        if (!flat) {
            // Red draw-on strike through the hero.
            val strikeAt = lockup.strikeAt
            if (strikeAt != null) {
                // A tapered bar grows to full length over 220 ms: the canvas is rotated to the
                // line angle, the bar is built along x in stage units, scaled to device px, used
                // as a clip and filled with a round rect under it.
                val el = (t - strikeAt) * sp
                if (el > 0) {
                    val e = NimbuMotion.easeOut(NimbuMotion.clamp01(el / 220.0)).toFloat()
                    // Endpoints run from 4% left of the hero to 7% past it, and from 78% to 12% of
                    // the ascent above the baseline, so the line slopes down to the right.
                    val x = L.originX + L.heroLeft0 - L.heroW * 0.04f
                    val x2 = L.originX + L.heroRight0 + L.heroW * 0.07f
                    val y = L.baseY - L.heroAsc * 0.78f
                    val y2 = L.baseY - L.heroAsc * 0.12f
                    val ang = Math.toDegrees(atan2((y2 - y).toDouble(), (x2 - x).toDouble())).toFloat()
                    val len = hypot((x2 - x).toDouble(), (y2 - y).toDouble()).toFloat() * e
                    val th = hp * 0.045f
                    c.save()
                    c.rotate(ang, x * density, y * density)
                    val strikePath = Path().apply {
                        moveTo(x, y - th / 2 + th * 0.35f)
                        lineTo(x + len * 0.06f, y - th / 2)
                        lineTo(x + len * 0.94f, y - th / 2)
                        lineTo(x + len, y)
                        lineTo(x + len * 0.94f, y + th / 2)
                        lineTo(x + len * 0.06f, y + th / 2)
                        lineTo(x, y - th / 2 + th * 0.65f)
                        close()
                    }
                    strikePath.transform(scaleM) // layout units → device pixels
                    c.clipPath(strikePath)
                    fill.color = inkAt(RED, leaveAlpha)
                    c.drawRoundRect(x * density, (y - th / 2) * density, (x + len) * density, (y + th / 2) * density,
                        minOf(th, len / 2f) * density, minOf(th, len / 2f) * density, fill)
                    c.restore()
                }
            }

            // Blinking red REC dot, toggling every 500 ms from the first timed hero word.
            if (lockup.recDot) {
                // The blink is anchored at the first hero word that has a time, else the caption
                // start. At sp 1 the dot is on for 0..499 ms, dim at 0.25 for 500..999 ms and so
                // on; before the anchor it is dim.
                val recStartMs = lockup.hero.firstNotNullOfOrNull { id -> byId[id]?.startMs } ?: cap.startMs
                val rs = recStartMs.toDouble()
                val rv = if (t >= rs) Math.floor((t - rs) * sp / 500.0).toLong() % 2L == 0L else false
                val rd = hp * 0.065f
                val rx = L.originX + L.heroRight0 + hp * 0.08f
                val ry = L.baseY - L.heroAsc * 0.92f
                val rec = (if (rv) 1f else 0.25f) * leaveAlpha
                circleShadow(c, rx + rd, ry + rd, rd, 0f, 0f, rd, inkAt(-53971, 0.7f * rec)) // #ff2d2d glow
                fill.color = inkAt(-53971, rec)
                c.drawCircle((rx + rd) * density, (ry + rd) * density, rd * density, fill)
            }

            // Flying icon.
            val fly = lockup.fly
            if (fly != null && L.flyAt != null) {
                // Icons start 80 ms before their time; the pose gives offset, opacity, rotation,
                // scale, clip, rise and glow for the elapsed time.
                val el = (t - (fly.at - 80.0)) * sp
                if (el > 0) {
                    val m = NimbuMotion.pose(NimbuMotion.of(fly.slug), el, canvasW.toDouble(), canvasH.toDouble())
                    lineIcon(c, fly.slug, L.originX + L.flyAt.first + m.dx.toFloat(), L.baseY + L.flyAt.second + m.dy.toFloat(), L.iconSize, heroStyle, m, leaveAlpha)
                }
            }

            // Two icons with the relation mark between them.
            val combo = lockup.combo
            val cx = L.combo
            if (combo != null && cx != null) {
                for ((slug, st, ix) in listOf(
                    Triple(combo.a, combo.aAt, cx.x),
                    Triple(combo.b, combo.bAt, cx.x + cx.size + cx.mark + cx.gap * 2f),
                )) {
                    val el = (t - (st - 80.0)) * sp
                    if (el <= 0) continue
                    // Combo icons pose against half the stage size, the fly icon against the full
                    // size.
                    val m = NimbuMotion.pose(NimbuMotion.of(slug), el, canvasW * 0.5, canvasH * 0.5)
                    lineIcon(c, slug, L.originX + ix + m.dx.toFloat(), L.baseY + cx.y + m.dy.toFloat(), cx.size, heroStyle, m, leaveAlpha)
                }
                // The relation mark starts at relAt, without the 80 ms lead.
                val e = (t - combo.relAt) * sp
                if (e > 0) comboMark(c, combo.rel, e, L.originX + cx.x + cx.size + cx.gap, L.baseY + cx.y, cx, heroStyle, leaveAlpha)
            }

            // Speech bubble with an icon and three pulsing dots.
            val bubble = lockup.bubble
            if (bubble != null && t >= minOf(bubble.ringAt, bubble.at - 100.0)) {
                // The bubble scales in horizontally from its left edge over 240 ms, starting 220
                // ms after the point 100 ms before at.
                val el = (t - (bubble.at - 100.0)) * sp
                // Bubble height s scales with the font scale; its width is 2.66·s, so starting
                // 2.7·s left of the right extent it ends 0.04·s short of it, above the highest
                // row.
                val s = lk.fontScale * (1.5f * 77.7f)
                val x = L.originX + L.right - s * 2.7f
                val y = L.baseY + L.top - s - sm * 0.25f
                val pop = NimbuMotion.easeOut3(NimbuMotion.clamp01((el - 220.0) / 240.0)).toFloat()
                if (pop > 0) {
                    val pad = s * 0.42f; val gapd = s * 0.18f; val dotW = s * 0.16f; val icon = s * 0.8f
                    val bA = leaveAlpha * NimbuMotion.clamp01(pop * 2.0).toFloat()
                    c.save()
                    c.scale(pop, 1f, x * density, (y + s / 2) * density)
                    val bub = RectF(x, y, x + (pad * 2 + icon + dotW * 3 + gapd * 3), y + s)
                    boxShadow(c, bub, s / 2, 0f, 6f, 18f, Color.argb((0.35f * 255f * bA).roundToInt(), 0, 0, 0))
                    fill.color = inkAt(CORAL, bA)
                    c.drawRoundRect(bub.left * density, bub.top * density, bub.right * density, bub.bottom * density, (s / 2) * density, (s / 2) * density, fill)
                    insetTop(c, bub, s / 2, Color.argb((0.25f * 255f * bA).roundToInt(), 255, 255, 255))
                    icon3d(c, bubble.slug, x + pad, y + (s - icon) / 2f, icon, bA)
                    var dx = x + pad + (icon + gapd)
                    for (i in 0 until 3) {
                        // Each dot pulses 1.5 times per second, the next dot 0.9 rad behind; the
                        // negative half of the sine is dropped, so alpha rests at 0.35.
                        val wave = 0.35 + 0.65 * maxOf(0.0, sin((t - bubble.at) / 1000.0 * PI * 3 - i * 0.9))
                        fill.color = inkAt(-2832, (wave * bA).toFloat()) // #fff4f0
                        c.drawCircle((dx + dotW / 2) * density, (y + s / 2) * density, dotW / 2 * density, fill)
                        dx += dotW + gapd
                    }
                    c.restore()
                }
            }
        }
    }


    /** One lockup row: cells laid out from `originX + x` on the row's deepest
     *  baseline; each step adds the cell's span plus [advance] em of the first cell. */
    private fun drawLockupRow(
        L: LockupLayout,
        layer: NimbuLayer,
        cells: List<Cell>, x: Float, y: Float, advance: Float, draw: (Cell, Float, Float) -> Unit,
    ) {
        // The row top is rounded to whole stage units and each cell drawn at top plus the shared
        // largest baseline offset; x starts rounded and then advances by fractional spans.
        val ascent = cells.maxOf { layer.baselineIn(it) }
        var cx = Math.round(L.originX + x).toFloat()
        val baseY = Math.round(L.baseY + y - ascent).toFloat()
        for (cell in cells) {
            draw(cell, cx, baseY + ascent)
            cx += layer.spanWidth(cell) + cells[0].px * advance
        }
    }


    /** Draws one cell of a small lockup line (or records its probe rect); words tied to the hero get its ink and flare glow. */
    private fun drawLockupSmall(probing: Boolean, canvas: Canvas, lockup: NimbuPlanner.Lockup, heroInk: Int, line: Line, look: Look,
                                t: Double, speed: Double, groupAlpha: Float, heroPx: Float, shadows: List<TShadow>, blur: Float,
                                c: Cell, x: Float, baseline: Float) {
        if (probing) {
            probe(canvas, c, x, baseline)
            return
        }
        // A word is hot when it is the lockup's trailing key or is marked emphasis or spot; hot
        // words take the hero ink and the flaring hero glow instead of the small drop.
        val hot = c.w.id == lockup.trailKey || c.w.emphasis || c.w.spot
        // A word's own color wins; plain trailing words get TRAIL_INK only when the kit leaves the
        // small ink at INK.
        val ink = c.w.color ?: if (hot) heroInk
                  else if (line.role == LineRole.TRAIL && look.smallInk == INK) TRAIL_INK else look.smallInk
        val fx = smallIn(t, c.w.startMs.toDouble(), speed, c.px)
        val flare = flareKept((t - c.w.startMs) * speed)
        // steady tells drawText the shadow won't change between frames: true with keep on, for
        // words that aren't hot, and once the flare reaches 1.
        drawText(canvas, c, c.text, x, baseline, ink, fx.alpha * groupAlpha,
            if (hot) glowAt(flare, heroPx, heroInk) else shadows, combine(fx.blur, blur),
            steady = CaptionSpeed.keep || !hot || flare == 1.0)
    }


    /** Draws one cell of the hero line (or records its probe rect), scaled about its center from the hero entrance. */
    private fun drawLockupHero(probing: Boolean, canvas: Canvas, t: Double, speed: Double, layout: LockupLayout, heroInk: Int,
                               groupAlpha: Float, heroPx: Float, blur: Float, c: Cell, x: Float, baseline: Float) {
        if (probing) {
            probe(canvas, c, x, baseline)
            return
        }
        // Settle time is the word's duration plus 80 ms, clamped to 300..500 ms; e.g. a 150 ms
        // word settles in 300 ms, a 1 s word in 500.
        val fx = heroIn(t, c.w.startMs.toDouble(), speed, c.px,
            max(300.0, min(500.0, (c.w.endMs - c.w.startMs + 80L).toDouble())), layout.overLand)
        // The scale pivot is the cell's horizontal centre, 60% of px below its top.
        val yTop = baseline - baselineIn(c)
        val flare = flareKept((t - c.w.startMs) * speed)
        drawText(canvas, c, c.text, x, baseline, c.w.color ?: heroInk, fx.alpha * groupAlpha,
            glowAt(flare, heroPx, heroInk), combine(fx.blur, blur), fx.scale,
            spanWidth(c) / 2f + x, yTop + c.px * 0.6f, steady = CaptionSpeed.keep || flare == 1.0)
    }


    /**
     * Combines two blurs as independent gaussians, sigma = sqrt(a² + b²); e.g. 3 and 4 give 5.
     */
    private fun combine(a: Float, b: Float) = sqrt(a * a + b * b)


    /** Records the word's hit rect in device px. */
    private fun probe(canvas: Canvas, c: Cell, x: Float, baseline: Float) {
        // The rect spans the cell's advance and a px-high box above its centred baseline; the last
        // value is the font size in device px times WordProbe's scale for this canvas.
        val yTop = baseline - baselineIn(c)
        WordProbe.record(canvas, c.w.id, x * density, yTop * density, (x + spanWidth(c)) * density, (yTop + c.px) * density, c.px * density * WordProbe.scaleOf(canvas))
    }


    /** Line-art icon at stage px (24-unit stroked paths scaled to [size]): rotated and scaled about its own
     *  pivot, alpha = m.op·[ga], with two glow shadow passes under the stroke while m.glow is up. */
    private fun lineIcon(canvas: Canvas, slug: String, x: Float, y: Float, size: Float, ink: Int, m: NimbuMotion.Pose, ga: Float) {
        // CaptionSpeed.diag == "noicon" skips the icons.
        val shapes = NimbuFonts.lineIcon(slug) ?: return
        if (CaptionSpeed.diag == "noicon") return
        // Pose opacity times the group alpha; at 0.002 or below nothing is drawn.
        val op = m.op.toFloat() * ga
        if (op <= 0.002f) return
        canvas.save()
        // pivot at the icon center, or at its bottom center while it rises
        val riseLand = m.rise
        val cx = (x + size / 2f) * density
        val cy = (if (riseLand != null) y + size else y + size / 2f) * density
        canvas.rotate(m.rot.toFloat(), cx, cy)
        canvas.scale(m.sc.toFloat(), m.sc.toFloat(), cx, cy)
        // clip below 1 reveals the icon left to right; rise below 1 reveals it bottom-up through a
        // box reaching 20% past the sides and the bottom, which leaves room for the glow there.
        if (m.clip < 1.0) canvas.clipRect(x * density, y * density, (x + m.clip.toFloat() * size) * density, (y + size) * density)
        if (riseLand != null && riseLand < 1.0) canvas.clipRect(
            (x - 0.2f * size) * density, (y + (1f - riseLand.toFloat()) * size) * density,
            (x + 1.2f * size) * density, (y + 1.2f * size) * density,
        )
        // k maps the 24-unit paths to device px and the stroke is 2 path units wide; e.g. a
        // 72-unit icon at density 1 gives k 3 and a 6 px stroke.
        val k = (density * size / 24f)
        val matrix = Matrix().apply { setScale(k, k); postTranslate(x * density, y * density) }
        stroke.strokeWidth = 2f * k
        // A tight glow at 0.08 of the size and a wide one that grows with the pose glow. The live
        // path draws, per shape, the combined glow, then the tight one, then the crisp stroke.
        val sigma1 = Ink.dropShadowSigma(0.08f * size) * density
        val sigma2 = Ink.dropShadowSigma(0.12f * size * m.glow.toFloat()) * density
        val gAlpha = min(0.95f, m.glow.toFloat() * 0.55f)
        // at full glow a cached glow bitmap replaces the live shadow passes when it can be made
        if (m.glow == 1.0 && CaptionSpeed.keep && keptIcon(canvas, slug, shapes, x, y, size, ink, sigma1, sigma2, gAlpha, op)) {
            stroke.clearShadowLayer(); stroke.color = inkAt(ink, op); for ((_, p0) in shapes) canvas.drawPath(Path(p0).apply { transform(matrix) }, stroke); canvas.restore(); return
        }
        for ((_, path) in shapes) {
            val p0 = Path(path).apply { transform(matrix) }
            stroke.color = 0
            stroke.setShadowLayer(Ink.radiusForSigma(sqrt(sigma1 * sigma1 + sigma2 * sigma2)), 0f, 0f, inkAt(ink, minOf(0.99f, gAlpha * op)))
            canvas.drawPath(p0, stroke)
            stroke.setShadowLayer(Ink.radiusForSigma(sigma1), 0f, 0f, inkAt(ink, minOf(0.99f, 0.70f * op)))
            canvas.drawPath(p0, stroke)
            stroke.clearShadowLayer()
            stroke.color = inkAt(ink, op)
            canvas.drawPath(p0, stroke)
        }
        canvas.restore()
    }


    /** Draws the icon's glow from a cached bitmap; false if the bitmap can't be made (live fallback). */
    private fun keptIcon(canvas: Canvas, slug: String, shapes: List<Pair<String, Path>>, x: Float, y: Float, size: Float,
                         ink: Int, sigma1: Float, sigma2: Float, gAlpha: Float, op: Float): Boolean {
        val bleedPx = 3f * (sigma1 + sigma2) + 4f + size * density * 0.1f   // room for the blur around the icon
        val ox = x * density - bleedPx; val oy = y * density - bleedPx
        // Square bitmap covering the icon plus bleed on each side; trX and trY place the icon
        // origin inside it.
        val side = ceil(density * size + 2f * bleedPx + 1f).toInt()
        val trX = x * density - ox; val trY = y * density - oy
        val k = size * density / 24f
        // The key includes the fractional origin in quarter px steps, so a different sub-pixel
        // position renders a new bitmap.
        val key = hash64("nimbu-icon|" + slug + "|" + size + "|" + density + "|" + sigma1 + "|" + sigma2 + "|" + gAlpha + "|" +
            (ink and 0xFFFFFF) + "|" + Math.round(trX * 4f) + "|" + Math.round(4f * trY))
        // The shadow colors are built opaque; op is applied when the bitmap is drawn.
        val inkFull = ink or 0xFF000000.toInt()
        val pic: SoftShadows.Pic? = try {
            SoftShadows.get(key, side, side, listOf(
                SoftShadows.Shadow(0f, 0f, sigma1, inkAt(inkFull, 0.70f)),
                SoftShadows.Shadow(0f, 0f, sigma2, inkAt(inkFull, gAlpha)),
            )) { cc ->
                glyphPaint.reset(); glyphPaint.isAntiAlias = true
                glyphPaint.style = Paint.Style.STROKE; glyphPaint.strokeCap = Paint.Cap.ROUND; glyphPaint.strokeJoin = Paint.Join.ROUND
                glyphPaint.strokeWidth = 2f * k; glyphPaint.color = 0xFF000000.toInt()
                val matrix = Matrix().apply { setScale(k, k); postTranslate(trX, trY) }
                for ((_, path) in shapes) cc.drawPath(Path(path).apply { transform(matrix) }, glyphPaint)
            }
        } catch (e: Exception) {
            null
        }
        if (pic == null) return false
        drawKept(canvas, pic, ox, oy, inkFull, op)
        return true
    }


    /** Combo relation mark in the stage slot (x, y, mark × size): VS is a red pill with a "VS" label, the
     *  other relations a stroked glyph in [ink]; VS and AND pop in with a back-out scale. */
    private fun comboMark(canvas: Canvas, rel: NimbuPlanner.Relation, e: Double, x: Float, y: Float, box: ComboBox, ink: Int, ga: Float) {
        val mark = box.mark; val size = box.size
        // Back-out pop over 260 ms with its overshoot capped at 1.08.
        val popIn = minOf(1.08, NimbuMotion.easeOutBack(NimbuMotion.clamp01(e / 260.0), 2.2)).toFloat()
        if (rel == NimbuPlanner.Relation.VS) {
            // The VS pill is 62% of the icon size tall, centred in the slot, and fades in over 80
            // ms.
            val h = size * 0.62f
            val ty = y + (size - h) / 2f
            val r = NimbuMotion.clamp01(e / 80.0).toFloat() * ga
            canvas.save()
            canvas.scale(popIn, popIn, (x + mark / 2f) * density, (ty + h / 2f) * density)
            val rrect = RectF(x, ty, x + mark, ty + h)
            boxShadow(canvas, rrect, h / 2f, 0f, 0f, h * 0.35f, inkAt(RED, 0.60f * r))
            fill.color = inkAt(RED, r)
            canvas.drawRoundRect(rrect.left * density, rrect.top * density, rrect.right * density, rrect.bottom * density, h / 2f * density, h / 2f * density, fill)   // capsule
            insetTop(canvas, rrect, h / 2f, android.graphics.Color.argb((76.5f * r).roundToInt(), 255, 255, 255))
            val vsPx = 0.42f * h
            val vsFace = NimbuFonts.face("fonts/Inter.ttf", 800, opsz = opszOf(vsPx))
            val vsM = measure("VS", vsFace)
            // The label cell is built at 42% of the pill height; its width adds 0.08 em, the 0.04
            // em tracking for two letters.
            val vs = Cell(TWord("vs", "VS", 0, 0), "VS", vsFace, 800, 0.04f, vsM, vsPx, (vsM.w + 0.08f) * vsPx, Role.LATIN)
            drawText(canvas, vs, "VS", x + (mark - spanWidth(vs)) / 2f, ty + (h - vsPx) / 2f + baselineIn(vs), -1, r, emptyList())
            canvas.restore()
            return
        }
        val glyphPath = when (rel) {
            NimbuPlanner.Relation.TO -> "M3 12h17 M14 6l6 6-6 6"   // arrow
            NimbuPlanner.Relation.IS -> "M5 9h14 M5 15h14"         // equals
            else -> "M12 5v14 M5 12h14"                            // plus
        }
        // AND pops in at full width; the other glyphs wipe in left to right
        val u = if (rel == NimbuPlanner.Relation.AND) 1f
                else NimbuMotion.easeOut(NimbuMotion.clamp01(e / 280.0)).toFloat()
        // Other marks fade in over 60 ms; the glyph is 80% of the slot width, centred in the slot.
        val r = NimbuMotion.clamp01(e / 60.0).toFloat() * ga
        canvas.save()
        if (rel == NimbuPlanner.Relation.AND) canvas.scale(popIn, popIn, (x + mark / 2f) * density, (y + size / 2f) * density)
        if (u < 1f) canvas.clipRect(x * density, y * density, (x + u * mark) * density, (y + size) * density)
        val s = 0.80f * mark
        val k = density * s / 24f
        val path = Path()
        SvgPath.parse(glyphPath, path)
        val matrix = Matrix().apply { setScale(k, k); postTranslate((x + (mark - s) / 2f) * density, (y + (size - s) / 2f) * density) }
        path.transform(matrix)
        stroke.strokeWidth = 2.4f * k
        stroke.color = 0
        stroke.setShadowLayer(Ink.radiusForSigma(Ink.dropShadowSigma(size * 0.10f) * density), 0f, 0f, inkAt(ink, minOf(0.99f, 0.70f * r)))
        canvas.drawPath(path, stroke)
        stroke.clearShadowLayer()
        stroke.color = inkAt(ink, r)
        canvas.drawPath(path, stroke)
        canvas.restore()
    }


    /** Blurred shadow of a rounded rect (stage px), drawn only outside the shape. */
    private fun boxShadow(canvas: Canvas, r: RectF, radius: Float, dx: Float, dy: Float, blur: Float, color: Int) {
        if (android.graphics.Color.alpha(color) == 0) return
        canvas.save()
        val clip = Path().apply { addRoundRect(r.left * density, r.top * density, r.right * density, r.bottom * density, radius * density, radius * density, Path.Direction.CW) }
        canvas.clipOutPath(clip)   // only the shadow outside the shape shows
        shadowFill.color = 0
        // blur is halved to a sigma, and the shadow alpha is capped at 0.996.
        shadowFill.setShadowLayer(Ink.radiusForSigma(blur / 2f * density), dx * density, dy * density, inkAt(color, minOf(0.996f, android.graphics.Color.alpha(color) / 255f)))
        canvas.drawPath(clip, shadowFill)
        shadowFill.clearShadowLayer()
        canvas.restore()
    }


    private fun circleShadow(canvas: Canvas, cx: Float, cy: Float, r: Float, dx: Float, dy: Float, blur: Float, color: Int) =
        boxShadow(canvas, RectF(cx - r, cy - r, cx + r, cy + r), r, dx, dy, blur, color)


    /** Top inner rim: the shape minus a copy moved 1 stage px down (device px). */
    private fun insetTop(canvas: Canvas, r: RectF, radius: Float, color: Int) {
        if (android.graphics.Color.alpha(color) == 0) return
        // Clipping to the shape and then out of its copy 1 unit lower leaves a thin band along the
        // top edge, which the rect fill paints.
        canvas.save()
        val whole = Path().apply { addRoundRect(r.left * density, r.top * density, r.right * density, r.bottom * density, radius * density, radius * density, Path.Direction.CW) }
        val cut = Path().apply { addRoundRect(r.left * density, (r.top + 1f) * density, r.right * density, (r.bottom + 1f) * density, radius * density, radius * density, Path.Direction.CW) }
        canvas.clipPath(whole)
        canvas.clipOutPath(cut)
        fill.color = color
        canvas.drawRect(r.left * density, r.top * density, r.right * density, r.bottom * density, fill)
        canvas.restore()
    }


    /** Inset border: stroke centered half a width inside the rect, radius reduced by half the width. */
    private fun border(canvas: Canvas, r: RectF, radius: Float, bw: Float, color: Int) {
        if (android.graphics.Color.alpha(color) == 0 || bw <= 0f) return
        stroke.clearShadowLayer()
        stroke.strokeWidth = bw * density
        stroke.color = color
        // Butt caps for the rect, then the round default for icon strokes is restored.
        stroke.strokeCap = Paint.Cap.BUTT
        val half = bw / 2f
        canvas.drawRoundRect((r.left + half) * density, (r.top + half) * density, (r.right - half) * density, (r.bottom - half) * density, maxOf(0f, radius - half) * density, maxOf(0f, radius - half) * density, stroke)
        stroke.strokeCap = Paint.Cap.ROUND
    }


  // Radial gradient on the unit circle, scaled to (rx, ry) of the rect and centred at (px, py) of it.
  private fun radial(r: RectF, rx: Float, ry: Float, px: Float, py: Float, colors: IntArray, stops: FloatArray): Shader {
    // Built on a unit circle so the matrix can stretch it into an ellipse: e.g. rx 0.7 and ry 1.4
    // on a 900×90 card give radii 630 by 126 units, centred 12% across and 115% down.
    val gradient = RadialGradient(0f, 0f, 1f, colors, stops, Shader.TileMode.CLAMP)
    val matrix = Matrix()
    matrix.setScale(rx * r.width() * density, ry * r.height() * density)
    matrix.postTranslate((r.left + px * r.width()) * density, (r.top + py * r.height()) * density)
    gradient.setLocalMatrix(matrix)
    return gradient
  }


  /**
   * Vertical gradient over the rect in device px; null stops spread the colors evenly.
   */
  private fun linearDown(r: RectF, colors: IntArray, stops: FloatArray? = null): Shader =
    LinearGradient(0f, density * r.top, 0f, r.bottom * density, colors, stops, Shader.TileMode.CLAMP)


  /**
   * The shader is cleared after drawing so later fills with the shared paint are plain colors.
   */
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
    // A slug with no picture draws nothing.
    val bitmap = NimbuFonts.picture(slug) ?: return
    if (alpha <= 0.002f) return
    if (shadow) {
      // Shadow sigma is picked for the drawn size snapped to quarter powers of two.
      val snapped = 2f.pow((log2(size.coerceAtLeast(1f)) * 4f).roundToInt() / 4f)
      // e.g. size 40 snaps to 2^(round(4·log2 40)/4) = 2^5.25 ≈ 38.05; scaling by bitmap width
      // over that size puts the sigma in the bitmap's own pixels before it is stretched.
      val sigma = Ink.dropShadowSigma(10f) * bitmap.width / snapped
      val pair = NimbuFonts.shadowOf(slug, bitmap, sigma)
      if (pair != null) {
        val (shadowBitmap, pad) = pair
        val k = size / bitmap.width
        bmpPaint.colorFilter = null
        bmpPaint.color = Color.argb((89.25f * alpha).roundToInt(), 0, 0, 0)
        val p = pad * k
        // Drop shadow 6 units below the icon, widened by the shadow bitmap's pad scaled to the
        // drawn size.
        val sy = y + 6f
        canvas.drawBitmap(
          shadowBitmap,
          null,
          RectF((x - p) * density, (sy - p) * density, (x + size + p) * density, (sy + size + p) * density),
          bmpPaint,
        )
      }
    }
    bmpPaint.color = Color.argb((255f * alpha).roundToInt().coerceIn(0, 255), 255, 255, 255)
    // bright multiplies RGB through a color matrix; 1 draws with no filter.
    bmpPaint.colorFilter =
      if (bright == 1f) {
        null
      } else {
        ColorMatrixColorFilter(ColorMatrix().apply { setScale(bright, bright, bright, 1f) })
      }
    canvas.drawBitmap(bitmap, null, RectF(x * density, y * density, (x + size) * density, (y + size) * density), bmpPaint)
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
    // Nothing is drawn until the first card is due; the page is that of the newest due card.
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
    // Text room right of the icon, leaving 0.62 em at the right edge.
    val textWrap = boxW - textX - em * 0.62f

    val sets =
      pageCaps.map { c ->
        val data = cardSets[c.index to look.kit] ?: run {
          val ws = c.ids.mapNotNull(byId::get)
          // Measured at 1 px, so splitInto's widths are per px and the fitted size is room over
          // width.
          val rawLines = ws.map { panelCell(it, 1f, look.kit) }
          var groups: List<Int> = emptyList()
          var fit = 0f
          // Try 1..maxLines lines: the first split whose size reaches 72% of em wins, otherwise the
          // split that gave the largest size.
          val gap = 0.26f
          val maxLines = if (ws.size >= 6) 4 else 3
          val brk =
            run {
              for (nl in 1..minOf(maxLines, ws.size)) {
                val (w, splits) = splitInto(rawLines, gap, nl)
                val line = if (nl == 1) 1f else 0.9f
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
              groups
            }

          // Cuts become row bounds; e.g. 5 words with cuts [2] give rows 0..2 and 2..5.
          val marks = listOf(0) + brk + ws.size
          val lines =
            (0 until marks.size - 1).map { li ->
              ws.subList(marks[li], marks[li + 1]).map { panelCell(it, fit, look.kit) }
            }.filter { it.isNotEmpty() }
          // Baseline of each row from the top of the text block.
          var setASC = 0f
          val offsets =
            lines.mapIndexed { li, line ->
              setASC += (if (li > 0) desc(lines[li - 1]) + fit * 0.16f else 0f) + asc(fit, line)
              setASC
            }
          val lastASC = lines.lastOrNull()?.let { desc(it) } ?: 0f
          // Height = max(card height, text block + padding); the text block is centred in it.
          val h = kotlin.math.max(cardH, em * 0.6f + (setASC + lastASC))
          // Example: a 60-unit text block on a 90.78 card at em 51: height max(90.78, 30.6 + 60) =
          // 90.78, so the block starts 15.39 down.
          val off = (h - (setASC + lastASC)) / 2f
          // Width = widest line plus icon and padding, at least 0.62 of the canvas, at most boxW.
          val fw = kotlin.math.min(boxW, kotlin.math.max(canvasW * 0.62f, textX + (lines.maxOfOrNull { inkWidth(it, gap) } ?: 0f) + em * 0.62f))
          // Cached by caption index and kit, so later frames reuse the split and sizes.
          CardSetData(lines, fit, h, fw, offsets.map { it + off }).also { cardSets[c.index to look.kit] = it }
        }
        CardSet(c, data.lines, data.px, data.h, data.width, data.baselines)
      }

    // The cards stack downward from one top, clamped so the whole stack stays within
    // [0.06·H, 0.92·H − total height].
    val stack0 = sets.foldIndexed(0f) { i, acc, s -> acc + s.h + (if (i > 0) setGap else 0f) }
    // Example: H 1920, cy 960, card 90.78, stack 300 tall: min(869.22, 1466.4) = 869.22, above the
    // 115.2 floor.
    val topY = max(canvasH * BAND_TOP, min(cy - cardH, canvasH * BAND_BOTTOM - stack0))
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
      // Panel alpha reaches 1 at 62.5% of the grow and follows the stack fade-out.
      val crossAlpha = NimbuMotion.clamp01(scale * 1.6).toFloat() * cardFadeout
      // The clip width grows with the ease, revealing the card left to right; the text is not
      // moved.
      val textW = panel.width() * scale
      val radius = cardH * 0.36f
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
        // Border at least 1 unit wide.
        val bw = max(1f, cardH * 0.018f)
        border(canvas, panel, radius, bw, Color.argb((45.9f * crossAlpha).roundToInt(), 0xFF, 0xFF, 0xFF))
        insetTop(canvas, panel, radius, Color.argb((25.5f * crossAlpha).roundToInt(), 0xFF, 0xFF, 0xFF))
        icon3d(canvas, s.c.card!!.slug, panel.left + ix, panel.top + (s.h - icon) / 2f, icon, crossAlpha)
      }
      for ((row, line) in s.lines.withIndex()) {
        // Cells of a row share the baseline of the one that sits lowest.
        val rowBaseline = line.maxOf { baselineIn(it) }
        // The pen starts past the first glyph's left overhang, so its ink lines up at textX.
        var cx = panel.left + textX + overhang(line).l
        val rowTop = panel.top + s.baselines[row] - rowBaseline
        for (e in line) {
          if (listening) {
            probe(canvas, e, cx, rowTop + rowBaseline)
          } else {
            val wIn = smallIn(t, e.w.startMs.toDouble(), sp, s.px)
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
              steady = true,
            )
          }
          // Steps by the same 0.26 em gap the split measured with.
          cx += spanWidth(e) + 0.26f * s.px
        }
      }
      canvas.restore()
    }
  }


    /**
     * Tile grid: the visible items of the newest page, three columns, each tile with its icon
     * and its word underneath.
     */
    private fun drawTiles(
        canvas: Canvas, t: Double, run: NimbuPlanner.Tiles,
        lk: Look, boxW: Float, boxLeft: Float, cy: Float,
    ) {
        // per-channel brightness multiply, clamped to a color byte
        fun ch(k: Float, v: Float): Int = (v * k).roundToInt().coerceIn(0, 255)

        val sp = lk.sp
        // Tiles appear 60 ms before their time; nothing draws until one is due.
        val vis = run.items.filter { t >= it.at - 60.0 }
        if (vis.isEmpty()) return
        val page = vis.last().page // one page at a time
        val onPage = vis.filter { it.page == page }

        val gap = boxW * 0.03f
        // Three columns with two 3% gaps fill the box; e.g. box 900 gives gap 27 and tiles 282
        // wide and 287.64 tall, centred on cy.
        val tileW = (boxW - 2f * gap) / 3f
        val tileH = tileW * 1.02f
        val top = cy - tileH / 2f
        // dismiss over 160ms, ending 450ms after the run
        val sinceE = (run.endMs + 450.0 - t) * sp
        val dis = if (sinceE < 160.0) NimbuMotion.clamp01(sinceE / 160.0).toFloat() else 1f
        val prob = WordProbe.listening()

        for (ti in onPage) {
            val src = byId[ti.wordId]
            val p = (t - (ti.at - 60.0)) * sp // ms since the tile started entering
            // hot settle: full until 180ms, gone by 600ms
            val hot = (1.0 - NimbuMotion.clamp01((p - 180.0) / 420.0)).toFloat()
            // Each tile rises 10% of its height into place over 260 ms and fades in over 90 ms.
            val iwT = NimbuMotion.easeOut3(NimbuMotion.clamp01(p / 260.0)).toFloat()
            val omt = NimbuMotion.clamp01(p / 90.0).toFloat() * dis // in 90ms, dismiss
            val a = omt
            // x comes from the tile's slot column; edges are rounded to whole stage units.
            val x = (boxLeft + ti.slot * (tileW + gap)).roundToInt().toFloat()
            val tr = RectF(x, top.roundToInt().toFloat(), x + tileW.roundToInt().toFloat(), top.roundToInt().toFloat() + tileH.roundToInt().toFloat())
            val sm = if (hot > 0.02f) 1f + hot * 0.3f else 1f // brightness boost while hot
            val ty = ((1f - iwT) * 0.1f) * tileH // 10% of tile H, settling up
            canvas.save(); canvas.translate(0f, ty * density)
            // Scales up to 4% about the tile centre while hot.
            val sc = 1f + hot * 0.04f
            canvas.scale(sc, sc, tr.centerX() * density, tr.centerY() * density)

            // fills are drawn only on the real frame; probe mode draws none
            val rd = tileW * 0.10f
            if (!prob) {
                boxShadow(canvas, tr, rd, 0f, tileW * 0.06f, 0.20f * tileW, Color.argb((0.34f * 255f * a).roundToInt(), 0, 0, 0))
                // white halo while hot
                if (hot > 0f) boxShadow(canvas, tr, rd, 0f, 0f, tileW * 0.30f * hot, Color.argb((0.75f * hot * 255f * a).roundToInt().coerceAtMost(255), 255, 255, 255))
                fillRound(canvas, tr, rd, linearDown(tr,
                    intArrayOf(
                        Color.argb(((0.12f * hot + 0.5f) * 255f * a).roundToInt(), ch(sm, 156f + 70f * hot), ch(sm, 46f + 90f * hot), ch(sm, 28f + 90f * hot)),
                        Color.argb((153f * a).roundToInt(), ch(sm, 98f + 60f * hot), ch(sm, 24f + 60f * hot), ch(sm, 14f + 60f * hot)),
                    ),
                ))
                // the 1px floor keeps the border visible on small tiles
                border(canvas, tr, rd, 0.007f * tileW + 1f, Color.argb(((0.6f * hot + 0.3f) * 255f * a).roundToInt(), 255, ch(sm, 226f + 29f * hot), ch(sm, 210f + 45f * hot)))
                insetTop(canvas, tr, rd, Color.argb((56.1f * a).roundToInt(), 255, 255, 255))
                icon3d(canvas, ti.slug, tr.left + 0.22f * tileW, tr.top + tileH * 0.08f, 0.56f * tileW, a, sm, true)
            }
            src?.let {
                // the tile's word, uppercased and fitted to the tile width
                val role = Role.PANEL
                // The label starts at 15% of the tile width and shrinks to fit 84% of it with 8%
                // room for tracking; e.g. tile 282 and 6 em measured: min(42.3, 236.88/6.48) ≈
                // 36.56.
                val baseRem = tileW * 0.15f // 15% of tile width
                val bold = faceOf(ti.text, 300, role, baseRem, lk.kit)
                val word = ti.text.uppercase(Locale.ROOT)
                val m = measure(word, bold)
                val px = minOf(baseRem, tileW * 0.84f / maxOf(0.01f, m.w * 1.08f))
                val letterEm = if (bold.latin) 0.06f else 0f
                val cell = Cell(it, word, bold, 300, letterEm, m, px, (m.w + letterEm * NimbuData.cpLength(word)) * px, role)
                val cw = spanWidth(cell)
                val cx = tr.left + (tr.width() - cw) / 2f
                // The label box sits 8% of the tile height above the bottom, centred horizontally.
                val base = tr.bottom - 0.08f * tileH - px
                if (prob) probe(canvas, cell, cx, base + baselineIn(cell))
                else drawText(canvas, cell, word, cx, base + baselineIn(cell), src.color ?: 0xFFFFFFFF.toInt(), a,
                    listOf(TShadow(0f, 0f, 0.04f * tileW * (1f + 2f * hot), Color.argb(((0.35f + 0.4f * hot) * 255f).roundToInt(), 255, 255, 255))))
            }
            canvas.restore()
        }
    }


    /**
     * Chat card: an avatar orb and a speech card whose text types in while the word is spoken,
     * followed by up to three dots once it is held.
     */
    private fun drawChat(
        canvas: Canvas, t: Double, cap: NimbuPlanner.Caption, lk: Look,
        boxW: Float, boxLeft: Float, cy: Float, winEnd: Double?,
    ) {
        // Without the chat word nothing is drawn.
        val cw = byId[cap.chatWordId] ?: return
        val sp = lk.sp
        val leave = leave(t, winEnd, sp)
        if (leave.alpha <= 0.002f) return
        // u is 150 units per font scale: the card is 0.78·u tall and the orb 0.95 of that, e.g.
        // 117 and 111.15 at scale 1.
        val u = lk.fontScale * 150f
        val fd = u * 0.78f // card height
        val cr = fd * 0.95f // avatar orb diameter
        val gap = u * 0.12f
        val textW = boxW - cr - gap
        // Entry eases over 240 ms from 80 ms before the caption starts.
        val p = (t - (cap.startMs - 80.0)) * sp
        val emT = NimbuMotion.easeOut3(NimbuMotion.clamp01(p / 240.0)).toFloat()
        val ent = emT

        // typing reveal: speaking progress → code points, dots after 62% of the word
        val clean = cw.text.replace(HELD, "")
        val cps = NimbuData.codePoints(clean)
        val tot = cw.endMs - cw.startMs
        val dur = maxOf(1.0, tot.toDouble())
        // Typing ends at 60% of the spoken duration; e.g. a 1000 ms word with 10 code points shows
        // 5 at 300 ms. Dots start at 62% and one more appears every 11%, up to three.
        val prog = NimbuMotion.clamp01((t - cw.startMs) * sp / (0.6 * dur))
        val shown = (cps.size * prog).roundToLong().toInt()
        val dotE = dur * 0.62
        val spn = (t - cw.startMs) * sp
        val dots = if (spn > dotE) minOf(3, kotlin.math.floor((spn - dotE) / (dur * 0.11)).toInt() + 1) else 0

        val bubbleFace = faceOf(clean, 500, Role.SERIF, 0.44f * u, lk.kit)
        // The size fits the full text plus three dots into 84% of the card, capped at 0.44·u, so
        // the size stays fixed while letters type in.
        val fitPx = minOf(0.44f * u, 0.84f * textW / maxOf(0.01f, measure(clean + "...", bubbleFace).w))
        val prob = WordProbe.listening()
        val a = ent * leave.alpha

        // avatar orb
        if (!prob) {
            val acx = boxLeft.roundToInt().toFloat()
            // The orb bottom lines up with the card bottom.
            val orbY = (cy + fd / 2f - cr).roundToInt().toFloat()
            canvas.save()
            // The orb grows from 80% during entry.
            canvas.scale(0.8f + 0.2f * ent, 0.8f + 0.2f * ent, (acx + cr / 2f) * density, (orbY + cr / 2f) * density)
            val orb = RectF(acx, orbY, acx + cr, orbY + cr)
            boxShadow(canvas, orb, cr / 2f, 0f, 6f, 16f, Color.argb((a * 102f).roundToInt(), 0, 0, 0))
            fill.shader = RadialGradient((acx + cr / 2f) * density, (orbY + 0.35f * cr) * density, farthestCorner(cr / 2f, 0.35f * cr, cr) * density,
                intArrayOf(alphaOf(-12299974, a), alphaOf(-15591920, a)), null, Shader.TileMode.CLAMP)
            canvas.drawCircle((acx + cr / 2f) * density, (orbY + cr / 2f) * density, cr / 2f * density, fill)
            fill.shader = null
            border(canvas, orb, cr / 2f, 0.03f * cr, Color.argb((114.75f * a).roundToInt(), 222, 252, 78))
            icon3d(canvas, "bust-in-silhouette", acx + 0.15f * cr, orbY + 0.15f * cr, cr * 0.7f, a)
            canvas.restore()
        }

        // card
        val bx = (boxLeft + cr + gap).roundToInt().toFloat()
        val by = (cy - fd / 2f).roundToInt().toFloat()
        val card = RectF(bx, by, bx + textW.roundToInt().toFloat(), by + fd.roundToInt().toFloat())
        // The card slides up from a quarter of its height during entry.
        canvas.save(); canvas.translate(0f, (1f - ent) * 0.25f * fd * density)
        val rd = 0.26f * fd
        if (!prob) {
            boxShadow(canvas, card, rd, 0f, fd * 0.12f, 0.40f * fd, Color.argb((a * 102f).roundToInt(), 0, 0, 0))
            // green glow below the card
            boxShadow(canvas, card, rd, 0f, fd * 0.2f, 0.50f * fd, Color.argb((a * 63.75f).roundToInt(), 130, 180, 40))
            fillRound(canvas, card, rd, linearDown(card,
                intArrayOf(alphaOf(-351004656, a), alphaOf(-435153908, a)),
            ))
            // radial wash fading out to transparent at 75%
            fillRound(canvas, card, rd,
                radial(card, 0.9f, 1.3f, 0.38f, 1.25f,
                    intArrayOf(alphaOf(-342440912, a), alphaOf(-1286309864, a), alphaOf(1449484, a)),
                    floatArrayOf(0f, 0.34f, 0.75f)),
            )
            // floored to 1px so the edge survives small sizes
            border(canvas, card, rd, maxOf(1f, 0.016f * fd), Color.argb((a * 51f).roundToInt(), 255, 255, 255))
            insetTop(canvas, card, rd, Color.argb((0.12f * 255f * a).roundToInt(), 255, 255, 255))
        }
        val fullM = measure(clean, bubbleFace)
        val base = Cell(cw, clean, bubbleFace, 500, 0f, fullM, fitPx, fullM.w * fitPx, Role.SERIF)
        val tx = card.left + 0.3f * fd
        // Baseline centres a box fitPx high in the card.
        val baseY = card.top + (fd - fitPx) / 2f + baselineIn(base)
        // The probe records the full text's rect, not the typed part.
        if (prob) {
            probe(canvas, base, tx, baseY)
            canvas.restore()
            return
        }
        // shown is clamped to the code point count before the typed prefix is built.
        val typed = String(cps, 0, shown.coerceIn(0, cps.size))
        val shadow = listOf(
            TShadow(0f, 0f, 0.18f * fitPx, Color.argb((255f * 0.45f).roundToInt(), 255, 255, 255)),
            TShadow(0f, 2f, 10f, Color.argb((255f * 0.35f).roundToInt(), 0, 0, 0)),
        )
        val color = cw.color ?: -262158
        // Steady only once typing is complete; until then the text changes from frame to frame.
        if (typed.isNotEmpty()) drawText(canvas, base, typed, tx, baseY, color, a, shadow, steady = shown >= cps.size)
        // Dots sit after the full text's width, not after the typed prefix.
        if (dots > 0) drawText(canvas, base, ".".repeat(dots), tx + fullM.w * fitPx, baseY, color, a, shadow, steady = true)
        canvas.restore()
    }


    /**
     * Distance from (cx, cy) to the farthest corner of an s-square, so the gradient reaches every
     * corner; for the orb, (r, 0.35·d) on d gives hypot(r, 0.65·d).
     */
    private fun farthestCorner(cx: Float, cy: Float, s: Float): Float =
        hypot(max(cx, s - cx).toDouble(), max(cy, s - cy).toDouble()).toFloat()


    /** Line break rule: split [cells] into [k] lines at the cuts minimizing the widest line's
     *  ink width; ties keep the earliest cuts. */
    private fun splitInto(cells: List<Cell>, gapEm: Float, k: Int): Pair<Float, List<Int>> {
        // Exhaustive search over cut positions, with the number of tries growing with n to the
        // power of the cut count; the strict < keeps the first best. With too few cells for k
        // cuts, best stays infinite and the cuts are empty.
        val n = cells.size
        var best = Float.POSITIVE_INFINITY
        var brk = listOf<Int>()
        fun tryBreaks(cuts: List<Int>) {
            val bounds = listOf(0) + cuts + n
            var w = 0f
            for (i in 0 until bounds.size - 1) w = max(w, inkWidth(cells.subList(bounds[i], bounds[i + 1]), gapEm))
            if (w < best) { best = w; brk = cuts }
        }
        when (k) {
            1 -> tryBreaks(emptyList())
            2 -> for (a in 1 until n) tryBreaks(listOf(a))
            3 -> for (a in 1 until n) for (b in a + 1 until n) tryBreaks(listOf(a, b))
            else -> for (a in 1 until n) for (b in a + 1 until n) for (c in b + 1 until n) tryBreaks(listOf(a, b, c))
        }
        return best to brk
    }


    /**
     * Camera-style frame with corner brackets and a blinking REC badge. Fades in and out
     * over 200 ms and settles from a 1.03 scale.
     */
    private fun drawRec(canvas: Canvas, t: Double, rec: NimbuPlanner.Rec, sp: Double) {
        // Alpha is the lower of a 200 ms fade-in after start and a 200 ms fade-out before end.
        val dt = (t - rec.startMs) * sp
        val doOut = (rec.endMs - t) * sp
        val a = minOf(NimbuMotion.clamp01(dt / 200), NimbuMotion.clamp01(doOut / 200)).toFloat()
        if (a <= 0.002f) return
        val settle = NimbuMotion.easeOut3(NimbuMotion.clamp01(dt / 260))
        val s = (1.03 - 0.03 * settle).toFloat()
        // Corner brackets: two bars per corner.
        val m = 0.045f * canvasW; val my = 0.03f * canvasH
        val arm = 0.075f * canvasW
        // Bar thickness is at least 3 units.
        val ib = maxOf(3f, 0.005f * canvasW)
        val bot = 0.035f * canvasH
        val ie = Color.argb((0.92f * 255f * a).roundToInt(), 255, 255, 255)
        canvas.save()
        canvas.scale(s, s, (canvasW / 2f) * density, (canvasH / 2f) * density)
        fun bar(x0: Float, y0: Float, x1: Float, y1: Float) {
            fill.color = ie
            canvas.drawRect(x0 * density, y0 * density, x1 * density, y1 * density, fill)
        }
        bar(m, my, m + arm, my + ib)                       // top-left
        bar(m, my, m + ib, my + arm)
        bar(canvasW - m - arm, my, canvasW - m, my + ib) // top-right
        bar(canvasW - m - ib, my, canvasW - m, my + arm)
        bar(m, canvasH - bot - ib, m + arm, canvasH - bot) // bottom-left
        bar(m, canvasH - bot - arm, m + ib, canvasH - bot)
        bar(canvasW - m - arm, canvasH - bot - ib, canvasW - m, canvasH - bot) // bottom-right
        bar(canvasW - m - ib, canvasH - bot - arm, canvasW - m, canvasH - bot)
        // small plus mark inside the bottom-right corner
        bar(canvasW - m - 0.05f * canvasW, canvasH - bot - 0.05f * canvasW,
            canvasW - m - 0.05f * canvasW + 0.028f * canvasW,
            canvasH - bot - 0.05f * canvasW + ib)
        val dotLeft = canvasW - m - 0.05f * canvasW + 0.028f * canvasW * 0.5f - ib * 0.5f
        bar(dotLeft, canvasH - bot - 0.05f * canvasW - 0.028f * canvasW * 0.5f + ib * 0.5f,
            dotLeft + ib, canvasH - bot - 0.05f * canvasW - 0.028f * canvasW * 0.5f + ib * 0.5f + 0.028f * canvasW)
        // REC badge top-left: blinking dot + "REC" label
        val u = 0.032f * canvasW
        // On for the first 600 ms of every 1000 ms after start, dimmed to 0.25 otherwise.
        val blinkOn = kotlin.math.floor((jsMod(dt, 1000.0) / 600.0)) == 0.0
        val A = (if (blinkOn) 1.0f else 0.25f) * a
        val dx = m + 0.03f * canvasW; val dy = my + 0.03f * canvasW
        val r = u * 0.35f
        circleShadow(canvas, dx + r, dy + u / 2f, r, 0f, 0f, 10f, Color.argb((0.75f * 255f * A).roundToInt(), 255, 45, 45))
        fill.color = inkAt(0xFF2D2D, A)
        canvas.drawCircle((dx + r) * density, (dy + u / 2f) * density, r * density, fill)
        val face = NimbuFonts.face("fonts/Inter.ttf", 800, false, opszOf(u))
        val mw = measure("REC", face)
        val rc = Cell(TWord("rec", "REC", 0L, 0L), "REC", face, 800,
                      0.05f, mw, u, (mw.w + 0.15f) * u, Role.LATIN)
        drawText(canvas, rc, "REC", r + (dx + u * 0.7f), dy + baselineIn(rc), Color.WHITE, a,
                 listOf(TShadow(0f, 1f, 4f, inkAt(0x000000, 0.5f))))
        canvas.restore()
    }


    // JS-style %: the remainder keeps the sign of the dividend.
    private fun jsMod(a: Double, b: Double): Double {
        // e.g. jsMod(-250, 1000) = -250, where a floor-based remainder would give 750.
        val q = a / b
        return a - b * (if (q < 0.0) ceil(q) else floor(q))
    }


    /**
     * Screen flash around [at]: vertical white bars plus a full-frame fade, running from
     * 140 ms before to 220 ms after.
     */
    private fun drawFlash(canvas: Canvas, t: Double, at: Double, sp: Double) {
        // The envelope u rises as a square over the 140 ms before at and falls as a 1.5 power over
        // 220 ms after; the full-frame field uses u³ at up to 0.82. Example: 110 ms after, u ≈
        // 0.354 and the field ≈ 0.036.
        val k = (t - at) * sp
        if (k < -140 || k > 220) return
        val u = if (k < 0) (1 + k / 140).pow(2.0) else (1 - k / 220).pow(1.5)
        val bar = u.pow(3.0)
        val field = (bar * 0.82).toFloat()
        // Bars repeat every 1.6% of the stage width, each 18% to 78% of that pitch wide as u goes
        // from 0 to 1, at 0.75·u alpha.
        val w = canvasW * 0.016f
        val bw = w * (0.18f + u.toFloat() * 0.6f)
        fill.color = Color.argb(((0.75 * u).toFloat() * 255f).roundToInt().coerceIn(0, 255), 255, 255, 255)
        var x = 0f
        while (x < canvasW) {
            canvas.drawRect(density * x, 0f, minOf(canvasW, x + bw) * density, canvasH * density, fill)
            x += w
        }
        fill.color = Color.argb((field * 255f).roundToInt().coerceIn(0, 255), 255, 255, 255)
        canvas.drawRect(0f, 0f, canvasW * density, canvasH * density, fill)
    }


    /**
     * Fewer small words get a larger share of the hero size: 0.6 for none or one, down to 0.42 for
     * five or more.
     */
    private fun smallShareFor(n: Int): Float {
        if (n <= 1) return 0.6f
        if (n == 2) return 0.56f
        if (n == 3) return 0.5f
        if (n == 4) return 0.46f
        return 0.42f
    }


    // Nothing is drawn per line here.
    override fun drawLine(canvas: Canvas, index: Int, line: ResolvedLine, layout: Any, t: Double) {
    }


  companion object {
    /**
     * Cache marker for a caption with no lockup layout, compared by identity.
     */
    private val NONE = Any()
    /**
     * A trailing three dots or ellipsis, stripped from chat text before it types in.
     */
    private val HELD = Regex("(\\.\\.\\.|\u2026)$")
    // onScreen result for a caption this layer does not draw.
    private const val OTHER = -2
    // Stage width in layout units; the stage is scaled to the output from this.
    const val STAGE_W = 1080f
    /**
     * Vertical band, as fractions of the stage height, that lockups and card stacks are clamped
     * into.
     */
    const val BAND_TOP = 0.06f
    const val BAND_BOTTOM = 0.92f
    /**
     * Word gaps in ems of the cell size, for hero and small rows.
     */
    const val HERO_GAP = 0.22f
    const val SMALL_GAP = 0.26f
    /**
     * Share of the output height that can set the stage scale in density.
     */
    const val WIDE_SHARE = 0.72f
    const val SMALL_SHARE = 0.42f
    const val PLACE_Y = 56f
    const val PLACE_W = 86f
    /**
     * Base hero size in stage units before the font and hero scales.
     */
    const val HERO_PX = 150f

    // Palette.
    val LIME = 0xFFDEFC4E.toInt()
    val INK = 0xFFFCFCF0.toInt()
    /**
     * Used for plain trailing words when the kit leaves the small ink at INK.
     */
    val TRAIL_INK = 0xFFE6E6DE.toInt()
    val RED = 0xFFE40024.toInt()
    val CORAL = 0xFFD8675C.toInt()

    // Color with its alpha replaced by a (clamped to 0..1).
    fun inkAt(color: Int, a: Float): Int =
      (color and 0xffffff) or ((a.coerceIn(0f, 1f) * 255f).roundToInt() shl 24)

    // Color with its own alpha scaled by a.
    fun alphaOf(color: Int, a: Float): Int = inkAt(color, Color.alpha(color) / 255f * a)
  

  /** Line ascent: the larger of half an [em] and the tallest cell ascent. */
        private fun asc(em: Float, cells: List<Cell>) = maxOf(em * 0.5f, cells.maxOfOrNull { it.m.asc * it.px } ?: 0f)

  /** Deepest cell descent of a line, never below zero. */
        private fun desc(cells: List<Cell>) = maxOf(0f, cells.maxOfOrNull { it.m.desc * it.px } ?: 0f)
  }
}
