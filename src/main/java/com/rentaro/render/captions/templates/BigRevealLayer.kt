package com.rentaro.render.captions.templates

import android.graphics.Canvas

import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.PersonMask
import com.rentaro.render.captions.TwoPlaneRenderer
import com.rentaro.render.captions.engine.CaptionLayer
import com.rentaro.render.captions.engine.FaceFile
import com.rentaro.render.captions.engine.Family
import com.rentaro.render.captions.engine.Fit
import com.rentaro.render.captions.engine.Flex
import com.rentaro.render.captions.engine.FontBook
import com.rentaro.render.captions.engine.Fonts
import com.rentaro.render.captions.engine.IndicFaces
import com.rentaro.render.captions.engine.Motion
import com.rentaro.render.captions.engine.PosedWord
import com.rentaro.render.captions.engine.RowBox
import com.rentaro.render.captions.engine.RowFrame
import com.rentaro.render.captions.engine.Run
import com.rentaro.render.captions.engine.Script
import com.rentaro.render.captions.engine.WordLook
import com.rentaro.render.captions.style.CaptionKit

/**
 * Emphasized words pop in as a large accented title; the remaining words of
 * the line sit small below it as a clipped subtitle row.
 *
 * Two planes: while the person mask is live, the title is drawn behind the
 * person; otherwise it is drawn in front together with the subtitle.
 */
class BigRevealLayer(
    lines: List<ResolvedLine>,
    style: CaptionStyle,
    w: Int,
    h: Int,
    /** Person matte; when null the title is always drawn in front. */
    private val mask: PersonMask? = null,
) : CaptionLayer(lines, style, w, h), TwoPlaneRenderer {

    /**
     * Words without their own color fall back to the style accent, else to this opaque yellow.
     */
    private val yellow = style.accentColor ?: 0xFFFFE800.toInt()

    /** Per-line fitted sizes: title px and subtitle px. */
    private class Prep(val title: Float, val lower: Float)
    /**
     * Layouts cached by line index and filled lazily by prepOf, so each line is fitted once for
     * both planes.
     */
    private val preps = HashMap<Int, Prep>()

    override fun stateKey(lineIdx: Int, line: ResolvedLine, t: Double): Long {
        // A word still in its entrance animation makes the frame unique.
        val animating = line.words.any {
            // These windows match the entrance durations in titleLook (420) and lowerLook (360). A
            // word counts as animating only from its start until the window ends, so a word with
            // startMs 1000 and emphasis is animating while 1000 <= t < 1420.
            t - it.startMs >= 0.0 && t - it.startMs < (if (it.emphasis) 420.0 else 360.0)
        }
        // Once every entrance has settled, frames that show the same number of spoken words share
        // one key.
        return if (animating) moving(t) else spokenCount(line, t).toLong()
    }

    override fun layout(lineIdx: Int, line: ResolvedLine): Any {
        val big = line.words.filter { it.emphasis }
        val sub = line.words.filter { !it.emphasis }
        val titleTemplate = Fit.jsRound(sz(46f) * kitOf(lineIdx).titleScale)
        val titleFit = Fit.fitWordScale(
            big.map { Fit.Item(Script.upper(it.text), titleTemplate * it.scale, 1.1f) },
            kitOf(lineIdx).titlePx,
        )
        val titlePx = Fit.fitPx(titleTemplate, titleFit)
        // A fontScale below 1 inflates the measured subtitle sizes, so 0.8 measures words at
        // 1.25x. A fontScale of 1 or more has no effect.
        val tuck = if (fontScale < 1f) fontScale else 1f
        val subTemplate = sz(15f)
        val sizes = sub.map { Fit.Item(it.text, subTemplate * it.scale / tuck) }
        // A single row is fitted with a 6-unit gap, and two lines are fitted word by word. Both
        // fits target 95% of the box width.
        val fit = if (!twoLines) Fit.fitRowScale(sizes, sz(6f), boxPx * 0.95f)
                  else Fit.fitWordScale(sizes, boxPx * 0.95f)
        return Prep(titlePx, Fit.fitPx(subTemplate, fit))
    }

    /** Title word: accent color, weight 900, uppercase, slightly tightened. */
    private fun titleLook(w: TWord, p: Prep, t: Double): WordLook {
        val nonLatin = Script.nonLatin(w.text)
        return WordLook(
            family = titleFamily,
            weight = 900,
            px = p.title * w.scale,
            color = w.color ?: yellow,
            upper = true,
            lsEm = -0.01f,
            metrics = if (nonLatin) IndicFaces.metricsFor(w.text) else null,
            pose = Motion.entrancePose(t.toFloat(), w.startMs.toFloat(), 420f, dy = sz(28f)),
            lineHeight = 1f,
            fontOverride = if (nonLatin) IndicFaces.font(w.text, 900) else null,
        )
    }

    /** Subtitle word: Inter 700; non-Latin words use the Indic face. */
    private fun lowerLook(w: TWord, p: Prep, t: Double): WordLook {
        val nonLatin = Script.nonLatin(w.text)
        return WordLook(
            family = Fonts.INTER,
            weight = 700,
            px = p.lower * w.scale,
            color = w.color ?: textColor,
            metrics = if (nonLatin) IndicFaces.metricsFor(w.text) else null,
            pose = Motion.entrancePose(t.toFloat(), w.startMs.toFloat(), 360f, dy = sz(8f)),
            fontOverride = if (nonLatin) IndicFaces.font(w.text, 700) else null,
        )
    }

    private fun frame(items: List<TWord>, looks: List<WordLook>, box: RowBox, y: Float,
                      x: Float = cx, width: Float = boxPx): RowFrame {
        val runs = items.mapIndexed { i, wi ->
            val l = looks[i]
            // Uppercased here just as in the title measurement in layout, so drawn widths match
            // the fitted ones.
            val shown = if (l.upper) Script.upper(wi.text) else wi.text
            val face = l.fontOverride ?: FontBook.font(l.family, l.weight, px = l.px)
            // Indic text gets no letter spacing.
            val rls = if (Script.indic(shown)) 0f else l.lsEm
            Run(shown, face, l.px, s, rls, l.metrics)
        }
        return Flex.layout(runs, looks, box, x, y, width)
    }

    /** The title pass: emphasized words that have already started, laid out
     *  in the kit's title area. */
    private fun drawTitle(canvas: Canvas, line: ResolvedLine, p: Prep, t: Double, k: CaptionKit) {
        // Only emphasized words that have already started are drawn. Before the first one begins,
        // the title plane stays empty.
        val beats = line.words.filter { it.emphasis && t >= it.startMs }
        if (beats.isEmpty()) return
        val looks = beats.map { titleLook(it, p, t) }
        val box = RowBox(sz(10f), sz(10f), true, 1f)
        val f = frame(beats, looks, box, k.titleCy, k.titleCx, k.titlePx)
        for (i in beats.indices) {
            PosedWord.draw(canvas, k, beats[i], f.runs[i], f.x[i], f.baseline[i],
                f.boxes[i], looks[i], s, t)
        }
    }

    /** The subtitle pass: non-emphasized words, clipped to the caption box. */
    private fun drawLower(canvas: Canvas, line: ResolvedLine, p: Prep, t: Double, k: CaptionKit) {
        val sub = line.words.filter { !it.emphasis }
        if (sub.isEmpty()) return
        val looks = sub.map { lowerLook(it, p, t) }
        val box = RowBox(sz(6f), wraps = twoLines, maxFrac = null, baseline = true)
        val f = frame(sub, looks, box, cy)
        // save and restore bracket the clip so it does not leak into later drawing on this canvas.
        canvas.save()
        // The clip spans the box width horizontally and the laid-out rows vertically, scaled by s
        // into canvas pixels.
        canvas.clipRect((cx - boxPx / 2f) * s, f.outer.top * s,
            (cx + boxPx / 2f) * s, f.outer.bottom * s)
        for (i in sub.indices) {
            PosedWord.draw(canvas, k, sub[i], f.runs[i], f.x[i], f.baseline[i],
                f.boxes[i], looks[i], s, t)
        }
        canvas.restore()
    }

    override fun drawLine(canvas: Canvas, lineIdx: Int, line: ResolvedLine,
                          layout: Any, t: Double) {
        val p = layout as Prep
        val k = kitOf(lineIdx)
        drawTitle(canvas, line, p, t, k)
        drawLower(canvas, line, p, t, k)
    }

    private fun lineAt(timeUs: Long): Pair<Int, Double>? {
        // timeUs is in microseconds, and word start times are in milliseconds.
        val t = timeUs / 1000.0
        val idx = clock.indexAt(t)
        // A negative index means no line covers this time, and then both planes draw nothing.
        return if (idx < 0) null else idx to t
    }

    private fun prepOf(idx: Int): Prep =
        preps.getOrPut(idx) { layout(idx, lines[idx]) as Prep }

    /** Behind plane: the title, only while the person mask is live. */
    override fun drawBehind(canvas: Canvas, timeUs: Long) {
        val (idx, t) = lineAt(timeUs) ?: return
        // This test is the exact negation of the one in drawFront, so each frame draws the title
        // on exactly one plane.
        if (mask != null && mask.liveAt(timeUs)) drawTitle(canvas, lines[idx], prepOf(idx), t, kitOf(idx))
    }

    /** Front plane: the title when no mask is live, and always the subtitle. */
    override fun drawFront(canvas: Canvas, timeUs: Long) {
        val (idx, t) = lineAt(timeUs) ?: return
        if (mask == null || !mask.liveAt(timeUs)) drawTitle(canvas, lines[idx], prepOf(idx), t, kitOf(idx))
        // The subtitle is never placed behind the person.
        drawLower(canvas, lines[idx], prepOf(idx), t, kitOf(idx))
    }

    private companion object {
        val titleFamily = Family(
            "\"TheBoldFont\",\"Anton\",\"Arial Black\",sans-serif",
            FaceFile("fonts/Montserrat-Black.ttf", 900),
        )
    }
}
