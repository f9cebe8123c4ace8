package com.rentaro.render.captions.engine

import android.graphics.Canvas
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.WordProbe

/**
 * Template prep, fitting and animation helpers. A template implements two
 * things — [prepare] (per-line work) and the per-word [look] (the only part
 * that varies). The engine lays out and draws the row around that.
 */
abstract class RowTemplate(
    lines: List<ResolvedLine>,
    style: CaptionStyle,
    w: Int,
    h: Int,
    leadMs: Long = 80,
    tailMs: Long = 120,
) : CaptionLayer(lines, style, w, h, leadMs, tailMs) {

    /** Build per-line state once (fit, centres, geometry). */
    protected abstract fun prepare(line: ResolvedLine): Any

    /** Per-(line, word, time) look — size/weight/case/colour/family. */
    protected abstract fun look(line: ResolvedLine, prep: Any, k: Int, w: TWord, t: Double): WordLook

    /** Template wiring — each template picks its own. By default words wrap only on two-line styles. */
    protected open fun rowBox(line: ResolvedLine, prep: Any, t: Double) = RowBox(wraps = twoLines)

    /** Centre override — templates that anchor the row elsewhere. */
    protected open fun centre(line: ResolvedLine, prep: Any): Pair<Float, Float> = cx to cy

    /** Group motion for this line (identity by default). */
    protected open fun rowPose(line: ResolvedLine, prep: Any, t: Double): Pose = Pose.REST

    /** Hook: adjust a resolved look. Identity by default. */
    protected open fun restyle(look: WordLook, w: TWord) = look

    /** ---- framework: cached shaping + the flex-wrap drawer ---- */

    // Row cache for the current line: shaped frames keyed by the words' geometry
    // and the row wiring; cleared whenever another line is drawn. The
    // time-dependent pose is applied live at draw time, never baked into shapes.
    private var cacheFor = -1
    private val frames = HashMap<String, RowFrame>()

    /** What to paint at [t] (default = all of the line's words). */
    protected open fun shown(line: ResolvedLine, t: Double): List<TWord> = line.words

    protected fun shownText(w: TWord, look: WordLook) = if (look.upper) Script.upper(w.text) else w.text

    override fun layout(index: Int, line: ResolvedLine): Any = prepare(line)

    override fun drawLine(canvas: Canvas, index: Int, line: ResolvedLine, layout: Any, t: Double) {
        val shown = shown(line, t); if (shown.isEmpty()) return
        // Here k is the position within the shown words, not within line.words.
        val looks = shown.mapIndexed { k, w -> restyle(look(line, layout, k, w, t), w) }
        val r = rowBox(line, layout, t)
        // Rebuild only when the wiring shaping depends on changed; otherwise the
        // shaped frame is reused as-is (animation rides the live pose below).
        val key = buildString {
            // Background, border and radius are read from r at draw time, so they are left out of
            // the key.
            for (k in shown.indices) append(looks[k].geoKey(shown[k].text)).append('#')
            append(r.gap).append(r.wraps).append(r.maxFrac).append(r.padX).append(r.baseline).append(r.breakAt)
            append('#').append(r.padY).append('#').append(r.rowGap)
        }
        // Frames pile up only while one line is current, one per distinct key.
        if (cacheFor != index) { frames.clear(); cacheFor = index }
        val (fcx, fcy) = centre(line, layout)
        val f = frames.getOrPut(key) {
            val runs = shown.mapIndexed { k, _ ->
                val lk = looks[k]; val text = shownText(shown[k], lk)
                val f = lk.fontOverride ?: FontBook.font(lk.family, lk.weight, lk.italic, lk.px)
                Run(text, f, lk.px, s, if (Script.indic(text)) 0f else lk.lsEm, lk.metrics)
            }
            Flex.layout(runs, looks, r, fcx, fcy, boxPx)
        }

        // Group motion + fade — applied live, over the cached geometry.
        val pose = rowPose(line, layout, t)
        // Returning before save() keeps the canvas save count balanced.
        if (pose.opacity <= 0.002f) return
        canvas.save()
        // The outer rect is in design px, so its centre is multiplied by s to pivot in device px.
        if (pose.scale != 1f) canvas.scale(pose.scale, pose.scale, f.outer.centerX() * s, f.outer.centerY() * s)
        val faded = pose.opacity < 0.999f
        if (faded) {
            val pad = 40f * s
            // saveLayerAlpha clips to these bounds, so while faded, anything drawn more than 40
            // design px outside the row box is cut off. Opacity 0.5 gives alpha 127.
            canvas.saveLayerAlpha(f.outer.left * s - pad, f.outer.top * s - pad,
                f.outer.right * s + pad, f.outer.bottom * s + pad,
                (pose.opacity * 255f).toInt().coerceIn(0, 255))
        }
        // Drawn inside the layer and scale, so the background fades and scales with the words.
        if (r.bg != null) GlyphBrush.roundRect(canvas, f.outer, r.radius, r.bg, s)
        if (r.border > 0f) GlyphBrush.borderRect(canvas, f.outer, r.radius, r.border, r.borderColor, s)
        // Per-word transform (translate, rotate, scale about the word box). Words
        // without one draw straight from the cache unless the probe is listening.
        val probing = WordProbe.listening()
        for (k in shown.indices) {
            val wt = kit.wordPose(shown[k], t)
            if (wt == null && !probing) {
                GlyphBrush.draw(canvas, f.runs[k], f.x[k], f.baseline[k], f.boxes[k], looks[k], s)
                continue
            }
            val ls = f.boxes[k]; val cxk = ls.centerX(); val cyk = ls.centerY()
            val sc = if (probing) s * f.runs[k].px * WordProbe.scaleOf(canvas) else 0f
            // Each word's transform is undone before the next word, so transforms never accumulate
            // across words.
            val n = canvas.save()
            if (wt != null) {
                if (wt.dxEm != 0f || wt.dyEm != 0f)
                    // Offsets are in ems of the run's size. For example, dxEm 0.1 at 40px with s =
                    // 2 moves 8 device px.
                    canvas.translate(wt.dxEm * f.runs[k].px * s, wt.dyEm * f.runs[k].px * s)
                // Translate comes first, so rotation and scale pivot on the word box centre after
                // it has moved.
                if (wt.rot != 0f) canvas.rotate(wt.rot, cxk * s, cyk * s)
                if (wt.sx != 1f || wt.sy != 1f)
                    canvas.scale(wt.sx, wt.sy, cxk * s, cyk * s)
            }
            // The box passed here is untransformed; the canvas matrix at this point carries the
            // word's transform.
            if (probing) WordProbe.record(canvas, shown[k].id, ls.left * s, ls.top * s, ls.right * s, ls.bottom * s, sc)
            GlyphBrush.draw(canvas, f.runs[k], f.x[k], f.baseline[k], f.boxes[k], looks[k], s, wt?.op ?: 1f)
            canvas.restoreToCount(n)
        }
        // Pops the faded layer first, then the save at the top.
        if (faded) canvas.restore()
        canvas.restore()
    }

    /** One scale for the whole line: fitted as a single row when forced or when
     * neither the style nor [wraps] allows wrapping, otherwise word by word. */
    protected fun rowFit(items: List<Fit.Item>, gapPx: Float = 6f, frac: Float = 0.9f, forceRow: Boolean = false, wraps: Boolean = false): Float {
        // For fontScale in (0, 1), sizes are measured unscaled. For example, 30px at 0.75 fits as
        // 40px. Any other fontScale leaves the items unchanged.
        val fit = if (fontScale > 0f && fontScale < 1f) {
            items.map { Fit.Item(it.text, it.fontPx / fontScale, it.factor, it.lsEm, it.weight) }
        } else items
        val width = boxPx * frac
        return if ((!twoLines && !wraps) || forceRow) {
            Fit.fitRowScale(fit, gapPx, width)
        } else {
            Fit.fitWordScale(fit, width)
        }
    }

    /** Fit the line's words at [basePx] (emphasised words 1.4× larger). */
    protected fun phraseFit(line: ResolvedLine, basePx: Float, gapPx: Float = 6f,
                            frac: Float = 0.9f, upper: Boolean = false, forceRow: Boolean = false,
                            factor: Float = 1f, weight: Int? = null): Float =
        rowFit(line.words.map {
            // wraps is not passed, so only twoLines enables word-by-word fitting. For example,
            // basePx 40, emphasised, with scale 1.2 gives 67.2px.
            Fit.Item(if (upper) Script.upper(it.text) else it.text, basePx * (if (it.emphasis) 1.4f else 1f) * it.scale, factor, 0f, weight) }, gapPx, frac, forceRow)

    protected fun fitPx(px: Float, fit: Float): Float = Fit.fitPx(px, fit)

    /** Fit the line using, per word, the larger of its active and inactive looks. */
    protected fun phraseRowFit(line: ResolvedLine, gapPx: Float,
                               active: (Int) -> WordLook, inactive: (Int) -> WordLook): Float =
        rowFit(line.words.mapIndexed { i, w ->
            val a = active(i); val b = inactive(i); val k = if (a.px >= b.px) a else b
            // On a px tie the active look supplies text case, width factor, spacing and weight.
            Fit.Item(if (k.upper) Script.upper(w.text) else w.text, maxOf(a.px, b.px) * w.scale,
                Fit.fontWidthFactor(k.family.css), k.lsEm, k.weight) }, gapPx)

    /** Index of the word being spoken at [t], or -1. */
    protected fun activeIndex(line: ResolvedLine, t: Double): Int {
        for ((i, w) in line.words.withIndex()) {
            // Both ends are inclusive, so at a shared boundary the earlier word wins.
            if (t >= w.startMs && t <= w.endMs) return i
        }
        return -1
    }

    /** Redraw key: moves with time while any word is within [durMs] of its
     * start, otherwise only changes with the spoken-word count. */
    protected fun rampKey(line: ResolvedLine, t: Double, durMs: Double): Long {
        for (w in line.words) {
            val d = t - w.startMs
            // Only a start in [0, durMs) counts; before that, the key falls back to the spoken
            // count.
            if (d >= 0.0 && d < durMs) return moving(t).toLong()
        }
        return spokenCount(line, t).toLong()
    }

    /** Rounds px × fit to a whole pixel size, at least 1. */
    protected fun roundPx(px: Float, fit: Float): Float = maxOf(1f, Fit.jsRound(px * fit))

    /** Word colour (per-word `color` wins; else the style accent on emphasis; else [base]). */
    protected fun accentOnEmphasis(w: TWord, base: Int): Int =
        w.color ?: (if (w.emphasis) style.accentColor else null) ?: base
}
