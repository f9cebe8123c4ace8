package com.rentaro.render.captions.templates

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.WordProbe
import com.rentaro.render.captions.engine.CaptionLayer
import com.rentaro.render.captions.engine.NimbuMotion
import com.rentaro.render.captions.engine.NimbuPlanner
import com.rentaro.render.captions.style.CaptionKit
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Caption layer that draws composed lockups: small lines around a hero line,
 * plus flourishes (red strike, blinking REC dot, flying icon, combo of two
 * icons with a mark, speech bubble with pulsing dots).
 */
class NimbuLayer : CaptionLayer() {

    // ── Scene transform: layout units ↔ device pixels ──────────────────────
    // Layout runs in design units and is scaled by [density] only at the
    // canvas boundary.
    private val density: Float
    private val canvasWidth: Float
    private val canvasHeight: Float
    private val byId = mutableMapOf<String, TWord>()
    // One reused matrix.
    private val scaleM = Matrix()
    private val fill: Paint

    // ── Engine types ───────────────────────────────────────────────────────
    private class Line(val cells: List<Cell>, val x: Float, val baseline: Float, val role: LineRole)
    private class ComboBox(val x: Float, val y: Float, val size: Float, val mark: Float, val gap: Float, val w: Float)

    /** Leave state of a lockup: alpha, blur and scale. */
    private class Fx(val alpha: Float, val blur: Float, val scale: Float = 1f)

    /** Hero size that fits the hero words into [width], leaving room for a flying icon on a hero word. */
    private fun layoutLockupFitHero(
        lockup: NimbuPlanner.Lockup, width: Float, maxPx: Float, iconSize: Float,
        kit: CaptionKit, ids: List<String>,
    ): Float {
        /**
         * Cells are measured at 1 px, so inkWidth gives width per pixel of hero size, and dividing
         * the free width by it yields the size that fills that width.
         */
        val cells = layoutLockupGet(ids).mapIndexed { i, word -> cellOf(word, 1f, 800, kit, true, i == 0) }
        /**
         * Space for a flying icon is kept only when its word is among the hero ids. For example,
         * maxPx 100 and iconSize 50 reserve 14 + 54 = 68.
         */
        val flyReserve = if (lockup.fly != null && ids.contains(lockup.fly.wordId)) 0.14f * maxPx + 1.08f * iconSize else 0f
        /**
         * Result is clamped to 10..maxPx, and the divisor is floored at 0.01 so it stays positive.
         * For example, width 1000, reserve 68 and ink width 4 give (980 - 68) / 4 = 228, which is
         * then capped at maxPx.
         */
        return max(10f, min(maxPx, (0.98f * width - flyReserve) / max(0.01f, inkWidth(cells, 0.22f))))
    }

    private fun layoutLockupSmall(px: Float, kit: CaptionKit, words: List<TWord>): List<Cell> =
        words.map { word -> cellOf(word, px, 700, kit, false) }

    /**
     * With no cells, maxOfOrNull falls back to -infinity and the floor px * 0.5 wins.
     */
    private fun layoutLockupSmallAsc(px: Float, cells: List<Cell>): Float =
        max(px * 0.5f, cells.maxOfOrNull { it.m.asc * it.px } ?: Float.NEGATIVE_INFINITY)

    /**
     * With no cells this is 0.
     */
    private fun layoutLockupSmallDesc(cells: List<Cell>): Float =
        max(0f, cells.maxOfOrNull { it.m.desc * it.px } ?: Float.NEGATIVE_INFINITY)

    /** Allowed start/end range for a row, kept inside 3.5%..96.5% of the canvas for every span. */
    private fun layoutLockupSpanFor(
        left: Float, leftInset: Float, right: Float, rightInset: Float,
        spans: List<Pair<Float, Float>>,
    ): Pair<Float, Float> {
        // Each span's start offset keeps the row's left edge at or right of 3.5% of the width.
        // With no spans, only left - leftInset applies.
        val lo = max(left - leftInset, spans.maxOfOrNull { canvasWidth * 0.035f - it.first } ?: Float.NEGATIVE_INFINITY)
        val hi = min(right - rightInset, spans.minOfOrNull { canvasWidth * 0.965f - it.second } ?: Float.POSITIVE_INFINITY)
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
        val lv = leave(t, winEnd, sp)
        val leaveAlpha = lv.alpha
        // A nearly faded lockup is skipped entirely.
        if (leaveAlpha <= 0.002f) return
        val leaveBlur = lv.blur
        val heroStyle = lk.heroInk

        val sm = L.smallPx
        val hp = L.heroPx
        val dropSm = listOf(TShadow(0f, sm * 0.04f, 0.22f * sm, Color.argb(140, 0, 0, 0)))

        // While the probe is listening, the flourishes below are skipped.
        val flat = WordProbe.listening()
        for (l in L.lines) {
            drawLockupRow(
                L, this, l.cells, l.x, l.baseline, 0.26f,
            ) { cell, x, yBase ->
                drawLockupLine(flat, c, lockup, heroStyle, l, lk, t, sp, leaveAlpha, hp, dropSm, leaveBlur, cell, x, yBase)
            }
        }

        // Hero line.
        drawLockupRow(L, this, L.hero, L.heroLeft0, 0f, 0.22f) { cell, x, yBase ->
            drawLockupHero(flat, c, t, sp, L, heroStyle, leaveAlpha, hp, leaveBlur, cell, x, yBase)
        }

        if (!flat) {
            // Red draw-on strike through the hero.
            val strikeAt = lockup.strikeAt
            if (strikeAt != null) {
                val el = (t - strikeAt) * sp
                if (el > 0) {
                    // The strike draws on over 220 ms of speed-scaled time. For example, el 110
                    // gives progress 0.5 before easing.
                    val e = NimbuMotion.easeOut(NimbuMotion.clamp01(el / 220.0)).toFloat()
                    val x = L.originX + L.heroLeft0 - L.heroW * 0.04f
                    val x2 = L.originX + L.heroRight0 + L.heroW * 0.07f
                    val y = L.baseY - L.heroAsc * 0.78f
                    val y2 = L.baseY - L.heroAsc * 0.12f
                    // The strike is drawn along +x from (x, y) and rotated onto the slanted line.
                    // len grows with e, so it draws on from left to right.
                    val ang = Math.toDegrees(atan2((y2 - y).toDouble(), (x2 - x).toDouble())).toFloat()
                    val len = hypot((x2 - x).toDouble(), (y2 - y).toDouble()).toFloat() * e
                    val th = hp * 0.045f
                    c.save()
                    // The pivot is in device pixels because only the canvas calls are scaled by
                    // density. The path is built in layout units and converted by scaleM.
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
                    // The clip gives the rounded bar below tapered, pointed ends. save/restore at
                    // either side undo both the clip and the rotation.
                    c.clipPath(strikePath)
                    fill.color = inkAt(RED, leaveAlpha)
                    // Corner radius is capped at len/2 so the early, short strike still forms a
                    // valid rounded rect.
                    c.drawRoundRect(x * density, (y - th / 2) * density, (x + len) * density, (y + th / 2) * density,
                        minOf(th, len / 2f) * density, minOf(th, len / 2f) * density, fill)
                    c.restore()
                }
            }

            // Blinking red REC dot, toggling every 500 ms from the first timed hero word.
            if (lockup.recDot) {
                // Falls back to the caption start when no hero word has a known start time.
                val recStartMs = lockup.hero.firstNotNullOfOrNull { id -> byId[id]?.startMs } ?: cap.startMs
                val rs = recStartMs.toDouble()
                // Even 500 ms periods are on and odd ones dim to 0.25; it stays dim before the
                // start. For example, 1200 ms gives floor 2.4 = 2, which is on.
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
                // Icons begin moving 80 ms before their word time.
                val el = (t - (fly.at - 80.0)) * sp
                if (el > 0) {
                    val m = NimbuMotion.pose(NimbuMotion.of(fly.slug), el, canvasWidth.toDouble(), canvasHeight.toDouble())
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
                    // Combo icons get a half-canvas travel range, while the flying icon uses the
                    // full canvas.
                    val m = NimbuMotion.pose(NimbuMotion.of(slug), el, canvasWidth * 0.5, canvasHeight * 0.5)
                    lineIcon(c, slug, L.originX + ix + m.dx.toFloat(), L.baseY + cx.y + m.dy.toFloat(), cx.size, heroStyle, m, leaveAlpha)
                }
                val e = (t - combo.relAt) * sp
                if (e > 0) comboMark(c, combo.rel, e, L.originX + cx.x + cx.size + cx.gap, L.baseY + cx.y, cx, heroStyle, leaveAlpha)
            }

            // Speech bubble with an icon and three pulsing dots.
            val bubble = lockup.bubble
            // The bubble becomes active at the earlier of ringAt and 100 ms before its word.
            if (bubble != null && t >= minOf(bubble.ringAt, bubble.at - 100.0)) {
                val el = (t - (bubble.at - 100.0)) * sp
                val s = lk.fontScale * (1.5f * 77.7f)
                val x = L.originX + L.right - s * 2.7f
                val y = L.baseY + L.top - s - sm * 0.25f
                // The pop starts 220 ms into el and runs for 240 ms.
                val pop = NimbuMotion.easeOut3(NimbuMotion.clamp01((el - 220.0) / 240.0)).toFloat()
                if (pop > 0) {
                    val pad = s * 0.42f; val gapd = s * 0.18f; val dotW = s * 0.16f; val icon = s * 0.8f
                    // Bubble alpha reaches full at half the pop.
                    val bA = leaveAlpha * NimbuMotion.clamp01(pop * 2.0).toFloat()
                    c.save()
                    // Scales horizontally from the bubble's left edge only.
                    c.scale(pop, 1f, x * density, (y + s / 2) * density)
                    // Width is 2 pads + icon + 3 dots + 3 gaps = 2.66 s, so it ends 0.04 s inside
                    // L.right.
                    val bub = RectF(x, y, x + (pad * 2 + icon + dotW * 3 + gapd * 3), y + s)
                    boxShadow(c, bub, s / 2, 0f, 6f, 18f, Color.argb((0.35f * 255f * bA).roundToInt(), 0, 0, 0))
                    fill.color = inkAt(CORAL, bA)
                    c.drawRoundRect(bub.left * density, bub.top * density, bub.right * density, bub.bottom * density, (s / 2) * density, (s / 2) * density, fill)
                    insetTop(c, bub, s / 2, Color.argb((0.25f * 255f * bA).roundToInt(), 255, 255, 255))
                    icon3d(c, bubble.slug, x + pad, y + (s - icon) / 2f, icon, bA)
                    var dx = x + pad + (icon + gapd)
                    for (i in 0 until 3) {
                        // Dot alpha ranges 0.35..1, repeating every 667 ms with each dot lagging
                        // 0.9 rad. It uses raw t, not speed-scaled time.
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
        // cells must be non-empty, because maxOf and cells[0] throw on an empty list. Every cell
        // shares the deepest baseline, so mixed sizes line up.
        val ascent = cells.maxOf { layer.baselineIn(it) }
        var cx = Math.round(L.originX + x).toFloat()
        val baseY = Math.round(L.baseY + y - ascent).toFloat()
        for (cell in cells) {
            draw(cell, cx, baseY + ascent)
            // The gap is measured in em of the first cell, not of each cell.
            cx += layer.spanWidth(cell) + cells[0].px * advance
        }
    }

    /** One text shadow: offset, blur radius and color. */
    private class TShadow(val dx: Float, val dy: Float, val blur: Float, val color: Int)

    companion object {
        val RED: Int
        val CORAL: Int

        /** [color] with its alpha replaced by [a], clamped to 0..1. */
        fun inkAt(color: Int, a: Float): Int =
            (color and 0xFFFFFF) or ((a.coerceIn(0f, 1f) * 255f).roundToInt() shl 24)

        /** [color] with its own alpha scaled by [a]. */
        fun alphaOf(color: Int, a: Float): Int =
            inkAt(color, Color.alpha(color) / 255f * a)
    }
}
