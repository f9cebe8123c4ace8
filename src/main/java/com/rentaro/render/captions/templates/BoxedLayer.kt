package com.rentaro.render.captions.templates

import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.engine.Fit
import com.rentaro.render.captions.engine.Fonts
import com.rentaro.render.captions.engine.Motion
import com.rentaro.render.captions.engine.Pose
import com.rentaro.render.captions.engine.RowBox
import com.rentaro.render.captions.engine.RowTemplate
import com.rentaro.render.captions.engine.Rows
import com.rentaro.render.captions.engine.Script
import com.rentaro.render.captions.engine.WordLook

/** Boxed — uppercase Inter words on an accent-filled, stroked box that pops in. */
class BoxedLayer(lines: List<ResolvedLine>, style: CaptionStyle, w: Int, h: Int) : RowTemplate(lines, style, w, h) {

    // Animate only during the first 130 ms of the line (the pop-in); static afterwards.
    override fun stateKey(i: Int, line: ResolvedLine, t: Double): Long =
        if (t - line.startMs < 130.0) moving(t) else 0L

    /**
     * The fitted size and gap are computed once per line and reused by rowBox and look through
     * Prep.
     */
    override fun prepare(line: ResolvedLine): Any {
        // Fit the uppercase words into 0.8 of the box width.
        val px = Fit.fitWordScale(line.words.map { Fit.Item(Script.upper(it.text), sz(19f) * it.scale) }, boxPx * 0.8f)
        // Words are measured uppercased to match how look draws them. For example, a fitted size
        // of 40 gives a row gap of 12.8.
        val fitted = fitPx(sz(19f), px)
        // Row gap scales with the fitted size: 0.32 of px, rounded to one decimal.
        return Prep(fitted, Math.round(0.32f * fitted * 10f) / 10f, if (twoLines) Rows.twoLineBreak(line.words) else -1)
    }

    /**
     * breakAt is -1 unless twoLines is set. Without an accent colour the box falls back to the
     * fixed fill.
     */
    override fun rowBox(line: ResolvedLine, prep: Any, t: Double) = RowBox(
        (prep as Prep).gap, 0f, true, null, true, 18f, 7f,
        style.accentColor ?: 0xFFF48601.toInt(), radius = 4f, breakAt = prep.breakAt,
    )

    /**
     * The pop-in is timed from line.startMs. Keep it in step with the 130 ms window in stateKey,
     * which stops animating after it.
     */
    override fun rowPose(line: ResolvedLine, prep: Any, t: Double): Pose =
        Motion.popIn(t.toFloat(), line.startMs.toFloat(), box = true, fade = true)

    override fun look(line: ResolvedLine, prep: Any, k: Int, w: TWord, t: Double) =
        WordLook(Fonts.INTER, 700, (prep as Prep).px * w.scale, w.color ?: textColor, upper = true,
            lsEm = 0.04f)

    /**
     * rowBox and look cast prep to this type, so prepare must always return a Prep.
     */
    private class Prep(val px: Float, val gap: Float, val breakAt: Int)
}
