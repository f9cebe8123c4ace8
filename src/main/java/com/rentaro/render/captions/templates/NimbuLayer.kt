package com.rentaro.render.captions.templates

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.parseHex
import com.rentaro.render.captions.WordProbe
import com.rentaro.render.captions.engine.Advance
import com.rentaro.render.captions.engine.CaptionLayer
import com.rentaro.render.captions.engine.NimbuPlanner
import com.rentaro.render.captions.style.CaptionKit
import kotlin.math.roundToInt

class NimbuLayer(
  lines: List<ResolvedLine>,
  style: CaptionStyle,
  width: Int,
  height: Int,
  /** When set, only these clock indices are drawn by this layer; null draws the whole track. */
  private val own: Set<Int>? = null,
) : CaptionLayer(lines, style, width, height) {

  /**
   * Stage units to pixels, limited by width or 72% of height: 1080x1920 gives 1.0, 1920x1080 gives
   * 777.6 / 1080 = 0.72.
   */
  private val density = minOf(width.toFloat(), 0.72f * height) / STAGE_W
  /**
   * Output size in stage units.
   */
  private val canvasW = width / density
  private val canvasH = height / density
  private val byId = lines.flatMap { it.words }.associateBy { it.id }

  val plan = NimbuPlanner.plan(
    lines.map { line ->
      line.words.filter { !it.hidden }.map {
        // Emphasis and spot both mark the word for the planner.
        NimbuPlanner.Word(it.id, it.text, it.startMs, it.endMs, it.emphasis || it.spot)
      }
    },
  )

  // Lockup layouts per caption index; NONE marks a caption that has no layout.
  private val lockups = HashMap<Int, Any>()

  /**
   * 129 is ANTI_ALIAS_FLAG plus SUBPIXEL_TEXT_FLAG.
   */
  private val textPaint = Advance.exact(Paint(129))
  private val shadowPaint = Advance.exact(Paint(129))
  /**
   * 2 is FILTER_BITMAP_FLAG.
   */
  private val keptPaint = Paint(2)
  private val glyphPaint = Paint(129)
  private val tb = Rect()
  private val scaleM = Matrix()
  private val fill = Paint(1)
  private val stroke = Paint(1).apply {
    style = Paint.Style.STROKE
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
  }
  /**
   * 3 is ANTI_ALIAS_FLAG plus FILTER_BITMAP_FLAG.
   */
  private val bmpPaint = Paint(3)

  init {
    // Maps stage units to output pixels.
    scaleM.setScale(density, density)
  }

  private val shadowFill = Paint(1)
  private val cardSets = HashMap<Pair<Int, CaptionKit>, CardSetData>()

  override fun stateKey(index: Int, line: ResolvedLine, t: Double): Long = moving(t)

  override fun layout(index: Int, line: ResolvedLine): Any = Unit

  // Clock index at time t: -1 when no caption is live, OTHER when the live caption is not
  // one this layer draws.
  private fun onScreen(t: Double): Int {
    val i = clock.indexAt(t)
    if (i < 0) return -1
    if (own != null && i !in own) return OTHER
    return i
  }

  // -1 when nothing is drawn, moving(t) while anything animates, otherwise a key that only
  // changes when the settled content does.
  override fun frameKey(timeUs: Long): Long {
    // Microseconds to milliseconds.
    val t = timeUs / 1000.0
    val idx = onScreen(t)
    if (idx == OTHER) return -1L
    val cap = if (idx >= 0) plan.captions.getOrNull(idx) else null
    val inRec = plan.recs.any { t >= it.startMs && t < it.endMs }
    // These windows (80 ms lead, 450 ms tail) must match the ones draw uses, or frames could be
    // cached while content still changes.
    val stack = plan.stacks.firstOrNull { t >= it.startMs - 80.0 && t < it.endMs + 450.0 }
    val run = plan.tiles.firstOrNull { t >= it.startMs - 80.0 && t < it.endMs + 450.0 }
    // Same -140..+220 ms window as the flash in draw.
    val inFlash = plan.flashes.any { t >= it - 140.0 && t <= it + 220.0 }
    val live = cap != null &&
      (cap.mode == NimbuPlanner.Mode.LOCKUP && cap.lockup != null || cap.mode == NimbuPlanner.Mode.CHAT)
    if (!inRec && stack == null && run == null && !inFlash && !live) return -1L
    val k = if (idx >= 0) kitOf(idx) else kit
    val sp = k.animSpeed
    val motion = if (idx >= 0) k.motionKey(t) else 0L
    // Bit 62 of the kit's motion key marks kit-driven animation, which forces a per-frame key.
    if (inRec || inFlash || (motion and 0x4000000000000000L) != 0L) return moving(t)
    if (live && cap != null && !capSettled(cap, idx, t, sp)) return moving(t)
    if (stack != null && !stackSettled(stack, t, sp)) return moving(t)
    if (run != null && !runSettled(run, t, sp)) return moving(t)
    // Offset by 2 so no caption (-1) maps to slot 1 and every slot is positive.
    val slot = (idx + 2).toLong()
    // Counts of cards and tiles already shown, so each arrival changes the key.
    val stackKey = if (stack != null) {
      stack.id * 97L + stack.captions.count { t >= plan.captions[it].startMs - 80.0 }
    } else -1L
    val base = (slot * 31L + stackKey) * 31L
    val runKey = if (run != null) {
      run.items.count { t >= it.at - 60.0 } + run.id * 97L
    } else -1L
    // Slot sits above bit 40; the rest is masked to 39 bits, so the key stays non-negative and
    // never overlaps the slot bits.
    return (slot shl 40) or (((base + runKey) xor (motion * -7046029254386353131L)) and 0x7fffffffffL)
  }

  // True once the caption has nothing left to animate at t.
  private fun capSettled(cap: NimbuPlanner.Caption, i: Int, t: Double, sp: Double): Boolean =
    sp * (clock.windowEnd(i) - t) >= 140 && (
      if (cap.mode == NimbuPlanner.Mode.CHAT) {
        val w = byId[cap.chatWordId] ?: return true
        // At least 1 ms, so a zero-length word still gives a positive duration.
        val full = maxOf(1.0, (w.endMs - w.startMs).toDouble())
        // Settles once 95% of the word's duration has passed (0.62 + 0.33) and 240 ms after the 80
        // ms lead-in.
        sp * (t - w.startMs) > 0.62 * full + full * 0.33 && sp * (t - (cap.startMs - 80)) > 240
      } else {
        val lk = cap.lockup ?: return true
        // A bubble or record dot keeps the lockup animating for the whole caption.
        if (lk.bubble != null || lk.recDot) false else {
          // No timed word found counts as settled.
          val last = cap.ids.mapNotNull { byId[it]?.startMs }.maxOrNull() ?: return true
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

  private fun stackSettled(s: NimbuPlanner.Stack, t: Double, sp: Double): Boolean =
    sp * (s.endMs + 450 - t) >= 160 && s.captions.all { ci ->
      val cap = plan.captions[ci]
      val front = sp * (t - (cap.startMs - 80))
      // Cards animate in for 270 ms after an 80 ms lead.
      !(front >= 0.0 && front < 270.0) &&
        cap.ids.none {
          byId[it]?.let { spk ->
            val d = sp * (t - spk.startMs)
            // The -1 ms margin also counts a word starting this instant.
            d >= -1.0 && d < 135.0
          } == true
        }
    }

  private fun runSettled(r: NimbuPlanner.Tiles, t: Double, sp: Double): Boolean =
    sp * (r.endMs + 450 - t) >= 160 && r.items.all {
      val d = sp * (t - (it.at - 60))
      // Each tile animates for 610 ms after a 60 ms lead.
      !(d >= 0.0 && d < 610.0)
    }

  /**
   * Emphasis size is taken relative to 1.4 (null gives 1); colors fall back to the kit accent,
   * then LIME and INK.
   */
  private fun lookOf(k: CaptionKit): Look = Look(
    k.boxX, k.boxY, k.boxW,
    k.fontScale,
    (k.emph.size ?: 1.4f) / 1.4f,
    parseHex(k.emph.hex) ?: k.accent ?: LIME,
    k.userText ?: INK,
    k.animSpeed,
    k,
  )

  override fun draw(canvas: Canvas, timeUs: Long) {
    val t = timeUs / 1000.0
    val ix = onScreen(t)
    if (ix == OTHER) return  // another layer's caption is on screen
    val lk = lookOf(if (ix >= 0) kitOf(ix) else kit)
    // Width is capped at 980 stage units.
    val boxW = minOf(980f, canvasW * lk.wPct / 100f)

    val cx = lk.xPct / 100f * canvasW
    val cy = lk.yPct / 100f * canvasH
    val half = boxW / 2f
    // Box left edge, kept 3% inside the stage on both sides.
    val left = maxOf(canvasW * 0.03f, minOf(canvasW - canvasW * 0.03f - boxW, cx - half))

    // While listening, the record dot and flash are not drawn.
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
    val winEnd = if (ix >= 0) clock.windowEnd(ix).toDouble() else null

    // ── lockup, laid out once per caption index ──
    if (cap != null && cap.mode == NimbuPlanner.Mode.LOCKUP && cap.lockup != null) {
      // HashMap cannot store null, so NONE records a failed layout and it is not retried each
      // frame.
      val lay = lockups.getOrPut(ix) { layoutLockup(cap, lk, boxW, cx, cy) ?: NONE }
      if (lay !== NONE) drawLockup(canvas, t, cap, lay as LockupLayout, lk, winEnd)
    }

    // ── chat bubble ──
    if (cap != null && cap.mode == NimbuPlanner.Mode.CHAT) drawChat(canvas, t, cap, lk, boxW, left, cy, winEnd)

    // ── key-beat flash ──
    if (!listening) plan.flashes.firstOrNull { t >= it - 140 && t <= it + 220 }?.let { drawFlash(canvas, t, it, lk.sp) }
  }

  companion object {
    private val NONE = Any()
    /**
     * Matches a trailing "..." or a single ellipsis character.
     */
    private val HELD = Regex("(\\.\\.\\.|\u2026)$")
    // onScreen result for a caption this layer does not draw.
    private const val OTHER = -2
    // Stage width in layout units; the stage is scaled to the output from this.
    const val STAGE_W = 1080f
    const val BAND_TOP = 0.06f
    const val BAND_BOTTOM = 0.92f
    const val HERO_GAP = 0.22f
    const val SMALL_GAP = 0.26f
    const val WIDE_SHARE = 0.72f
    const val SMALL_SHARE = 0.42f
    const val PLACE_Y = 56f
    const val PLACE_W = 86f
    const val HERO_PX = 150f

    // Palette.
    val LIME = 0xFFDEFC4E.toInt()
    val INK = 0xFFFCFCF0.toInt()
    val TRAIL_INK = 0xFFE6E6DE.toInt()
    val RED = 0xFFE40024.toInt()
    val CORAL = 0xFFD8675C.toInt()

    // Color with its alpha replaced by a (clamped to 0..1).
    fun inkAt(color: Int, a: Float): Int =
      (color and 0xffffff) or ((a.coerceIn(0f, 1f) * 255f).roundToInt() shl 24)

    // Color with its own alpha scaled by a.
    fun alphaOf(color: Int, a: Float): Int = inkAt(color, Color.alpha(color) / 255f * a)
  }

}
