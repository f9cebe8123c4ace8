package com.rentaro.render.captions.templates

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.WordProbe
import com.rentaro.render.captions.engine.CaptionLayer
import com.rentaro.render.captions.engine.NimbuData
import com.rentaro.render.captions.engine.NimbuMotion
import com.rentaro.render.captions.engine.NimbuPlanner
import java.util.Locale
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Caption layer for the Nimbu template: tile grids and chat cards drawn on a canvas,
 * scaled by [density].
 */
class NimbuLayer(
    private val density: Float,
    private val byId: Map<String, TWord>,
    private val fill: Paint,
) : CaptionLayer() {

    private enum class Role { LATIN, PANEL, SERIF }

    private class TShadow(val dx: Float, val dy: Float, val blur: Float, val color: Int)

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
        val vis = run.items.filter { t >= it.at - 60.0 }
        if (vis.isEmpty()) return
        /**
         * Only the page of the last visible item is drawn, so earlier pages drop out.
         */
        val page = vis.last().page // one page at a time
        val onPage = vis.filter { it.page == page }

        val gap = boxW * 0.03f
        /**
         * Three columns share two gaps. With boxW 300 the gap is 9 and tileW is 94.
         */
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
            val iwT = NimbuMotion.easeOut3(NimbuMotion.clamp01(p / 260.0)).toFloat()
            val omt = NimbuMotion.clamp01(p / 90.0).toFloat() * dis // in 90ms, dismiss
            val a = omt
            // Positions are snapped to whole layout units before density scaling.
            val x = (boxLeft + ti.slot * (tileW + gap)).roundToInt().toFloat()
            val tr = RectF(x, top.roundToInt().toFloat(), x + tileW.roundToInt().toFloat(), top.roundToInt().toFloat() + tileH.roundToInt().toFloat())
            val sm = if (hot > 0.02f) 1f + hot * 0.3f else 1f // brightness boost while hot
            val ty = ((1f - iwT) * 0.1f) * tileH // 10% of tile H, settling up
            // Layout is in unscaled units, so offsets are multiplied by density. The restore at
            // the loop end undoes this for every tile.
            canvas.save(); canvas.translate(0f, ty * density)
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
                val baseRem = tileW * 0.15f // 15% of tile width
                val bold = faceOf(ti.text, 300, role, baseRem, lk.kit)
                val word = ti.text.uppercase(Locale.ROOT)
                val m = measure(word, bold)
                // Fits the word to 84% of the tile but never above baseRem. With tileW 100 and m.w
                // 3 this gives 84/3.24 ≈ 25.9, so it stays at 15.
                val px = minOf(baseRem, tileW * 0.84f / maxOf(0.01f, m.w * 1.08f))
                val letterEm = if (bold.latin) 0.06f else 0f
                // Letter spacing adds letterEm per code point to the width.
                val cell = Cell(it, word, bold, 300, letterEm, m, px, (m.w + letterEm * NimbuData.cpLength(word)) * px, role)
                val cw = spanWidth(cell)
                val cx = tr.left + (tr.width() - cw) / 2f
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
        val cw = byId[cap.chatWordId] ?: return
        val sp = lk.sp
        val leave = leave(t, winEnd, sp)
        if (leave.alpha <= 0.002f) return
        // With fontScale 1, u is 150, the card is 117 tall and the orb is about 111 wide.
        val u = lk.fontScale * 150f
        val fd = u * 0.78f // card height
        val cr = fd * 0.95f // avatar orb diameter
        val gap = u * 0.12f
        val textW = boxW - cr - gap
        // The entrance starts 80ms before the caption and eases in over 240ms.
        val p = (t - (cap.startMs - 80.0)) * sp
        val emT = NimbuMotion.easeOut3(NimbuMotion.clamp01(p / 240.0)).toFloat()
        val ent = emT

        // typing reveal: speaking progress → code points, dots after 62% of the word
        val clean = cw.text.replace(HELD, "")
        val cps = NimbuData.codePoints(clean)
        val tot = cw.endMs - cw.startMs
        // Floored at 1ms so a zero-length word cannot divide by zero.
        val dur = maxOf(1.0, tot)
        // Typing finishes at 60% of the word's duration, so the text is complete before the dots
        // begin.
        val prog = NimbuMotion.clamp01((t - cw.startMs) * sp / (0.6 * dur))
        // roundToLong rounds halves up, so with 10 code points and prog 0.45 it shows 5.
        val shown = (cps.size * prog).roundToLong().toInt()
        val dotE = dur * 0.62
        val spn = (t - cw.startMs) * sp
        // Dots start at 62% of the word and add one per 11% after that, up to three. For a 1000ms
        // word they appear at 620, 730 and 840ms.
        val dots = if (spn > dotE) minOf(3, kotlin.math.floor((spn - dotE) / (dur * 0.11)).toInt() + 1) else 0

        val bubbleFace = faceOf(clean, 500, Role.SERIF, 0.44f * u, lk.kit)
        // The fit is measured with three dots added so the dots fit inside the card too.
        val fitPx = minOf(0.44f * u, 0.84f * textW / maxOf(0.01f, measure(clean + "...", bubbleFace).w))
        val prob = WordProbe.listening()
        val a = ent * leave.alpha

        // avatar orb
        if (!prob) {
            val acx = boxLeft.roundToInt().toFloat()
            val orbY = (cy + fd / 2f - cr).roundToInt().toFloat()
            canvas.save()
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
        // The card slides up from a quarter of its height below its resting place.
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
        val baseY = card.top + (fd - fitPx) / 2f + baselineIn(base)
        if (prob) {
            probe(canvas, base, tx, baseY)
            // Balances the save above before the early probe return.
            canvas.restore()
            return
        }
        // Cutting by code point keeps surrogate pairs whole, and the bounds check stops the count
        // from running past the text.
        val typed = String(cps, 0, shown.coerceIn(0, cps.size))
        val shadow = listOf(
            TShadow(0f, 0f, 0.18f * fitPx, Color.argb((255f * 0.45f).roundToInt(), 255, 255, 255)),
            TShadow(0f, 2f, 10f, Color.argb((255f * 0.35f).roundToInt(), 0, 0, 0)),
        )
        val color = cw.color ?: -262158
        // Rounded drawing is used only once the whole text has typed in.
        if (typed.isNotEmpty()) drawText(canvas, base, typed, tx, baseY, color, a, shadow, round = shown >= cps.size)
        // Dots sit after the full text width, not the typed width, so they never shift while
        // typing.
        if (dots > 0) drawText(canvas, base, ".".repeat(dots), tx + fullM.w * fitPx, baseY, color, a, shadow, round = true)
        canvas.restore()
    }

    /**
     * Distance from (cx, cy) to the farthest corner of an s×s square. With cx=0.5s and cy=0.35s
     * this is hypot(0.5s, 0.65s) ≈ 0.82s, so the gradient covers the whole orb.
     */
    private fun farthestCorner(cx: Float, cy: Float, s: Float): Float =
        hypot(max(cx, s - cx).toDouble(), max(cy, s - cy).toDouble()).toFloat()

    /** Line break rule: split [cells] into [k] lines at the cuts minimizing the widest line's
     *  ink width; ties keep the earliest cuts. */
    private fun splitInto(cells: List<Cell>, gapEm: Float, k: Int): Pair<Float, List<Int>> {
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

    companion object {
        // stripped from the chat text before the typing reveal
        private val HELD = Regex("\\b(?:h\\w?\\w?\\w?k|mi\\w?\\w?\\w?)(?:\\s+(?:h\\w?\\w?\\w?k|mi\\w?\\w?\\w?))*\$|\\b(?:h\\w?\\w?\\w?n|l\\w?\\w?\\w?)(?:\\s+\\w+)*")

        /** Replaces the alpha channel of [color] with [a] (clamped to 0..1). */
        fun inkAt(color: Int, a: Float): Int =
            (color and 0x00FFFFFF) or ((a.coerceIn(0f, 1f) * 255f).roundToInt() shl 24)

        /** Scales the alpha channel of [color] by [a]. */
        fun alphaOf(color: Int, a: Float): Int = inkAt(color, Color.alpha(color) / 255f * a)

        /** Line ascent: the larger of half an [em] and the tallest cell ascent. */
        private fun asc(em: Float, cells: List<Cell>) = maxOf(em * 0.5f, cells.maxOfOrNull { it.m.asc * it.px } ?: 0f)

        /** Deepest cell descent of a line, never below zero. */
        private fun desc(cells: List<Cell>) = maxOf(0f, cells.maxOfOrNull { it.m.desc * it.px } ?: 0f)
    }
}
