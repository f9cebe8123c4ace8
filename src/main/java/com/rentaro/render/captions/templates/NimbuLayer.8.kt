package com.rentaro.render.captions.templates

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.engine.CaptionLayer
import com.rentaro.render.captions.engine.NimbuMotion
import com.rentaro.render.captions.engine.NimbuPlanner
import com.rentaro.render.captions.style.CaptionKit
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * Caption layer for the Nimbu template.
 */
class NimbuLayer : CaptionLayer() {

    /**
     * The paint is shared by every draw, and each draw sets its color first.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val canvasWidth: Float = 0f
    private val canvasHeight: Float = 0f
    private val density: Float = 0f

    private class Look(
        val xPct: Float, val yPct: Float, val wPct: Float,
        val fontScale: Float, val heroScale: Float,
        val heroInk: Int, val smallInk: Int, val sp: Double, val kit: CaptionKit,
    )

    private class Cell(
        val w: TWord, val text: String, val face: NimbuFonts.Face,
        val weight: Int, val lsEm: Float, val m: NimbuFonts.Metrics,
        val px: Float, val width: Float, val role: Role,
    ) {
        /**
         * Only px and width scale. lsEm and the metrics are kept, and lsEm is in em.
         */
        fun scaled(k: Float): Cell = Cell(w, text, face, weight, lsEm, m, px * k, width * k, role)
    }

    private class Line(val cells: List<Cell>, val x: Float, val baseline: Float, val role: LineRole)

    private class ComboBox(val x: Float, val y: Float, val size: Float,
                           val mark: Float, val gap: Float, val w: Float)

    /** Left/right overhang. */
    private class Over(val l: Float, val r: Float)

    private class Fx(val alpha: Float, val blur: Float, val scale: Float = 1f)
    private class LockupLayout(val hero: List<Cell>, val lines: List<Line>,
                               val heroPx: Float, val smallPx: Float, val iconSize: Float, val heroW: Float,
                               val heroLeft0: Float, val heroRight0: Float, val heroAsc: Float,
                               val originX: Float, val baseY: Float, val top: Float, val right: Float,
                               val flyAt: Pair<Float, Float>?, val combo: ComboBox?,
                               val overLand: Float)
    private class CardSetData(val lines: List<List<Cell>>, val px: Float, val h: Float,
                              val width: Float, val baselines: List<Float>)
    private class TShadow(val dx: Float, val dy: Float, val blur: Float, val color: Int)
    private enum class Role { LATIN, PANEL, SERIF }
    private enum class LineRole { LEAD, TRAIL, RIGHT }

    /**
     * Camera-style frame with corner brackets and a blinking REC badge. Fades in and out
     * over 200 ms and settles from a 1.03 scale.
     */
    private fun drawRec(canvas: Canvas, t: Double, rec: NimbuPlanner.Rec, sp: Double) {
        val dt = (t - rec.startMs) * sp
        val doOut = (rec.endMs - t) * sp
        // The alpha is the smaller of the fade-in and fade-out ramps. 100 ms after start, or 100
        // ms before end, gives 0.5.
        val a = minOf(NimbuMotion.clamp01(dt / 200), NimbuMotion.clamp01(doOut / 200)).toFloat()
        // The early return comes before canvas.save(), so no save/restore pair is left unbalanced.
        if (a <= 0.002f) return
        val settle = NimbuMotion.easeOut3(NimbuMotion.clamp01(dt / 260))
        // The scale goes from 1.03 at start to 1.0 once dt reaches 260 ms, pivoting on the frame
        // centre.
        val s = (1.03 - 0.03 * settle).toFloat()
        // Corner brackets: two bars per corner.
        val m = 0.045f * canvasWidth; val my = 0.03f * canvasHeight
        val arm = 0.075f * canvasWidth
        val ib = maxOf(3f, 0.005f * canvasWidth)
        val bot = 0.035f * canvasHeight
        val ie = Color.argb((0.92f * 255f * a).roundToInt(), 255, 255, 255)
        canvas.save()
        // The pivot is given in device pixels, because every layout coordinate here is multiplied
        // by density when drawn.
        canvas.scale(s, s, (canvasWidth / 2f) * density, (canvasHeight / 2f) * density)
        fun bar(x0: Float, y0: Float, x1: Float, y1: Float) {
            fill.color = ie
            canvas.drawRect(x0 * density, y0 * density, x1 * density, y1 * density, fill)
        }
        bar(m, my, m + arm, my + ib)                       // top-left
        bar(m, my, m + ib, my + arm)
        bar(canvasWidth - m - arm, my, canvasWidth - m, my + ib) // top-right
        bar(canvasWidth - m - ib, my, canvasWidth - m, my + arm)
        bar(m, canvasHeight - bot - ib, m + arm, canvasHeight - bot) // bottom-left
        bar(m, canvasHeight - bot - arm, m + ib, canvasHeight - bot)
        bar(canvasWidth - m - arm, canvasHeight - bot - ib, canvasWidth - m, canvasHeight - bot) // bottom-right
        bar(canvasWidth - m - ib, canvasHeight - bot - arm, canvasWidth - m, canvasHeight - bot)
        // small plus mark inside the bottom-right corner
        bar(canvasWidth - m - 0.05f * canvasWidth, canvasHeight - bot - 0.05f * canvasWidth,
            canvasWidth - m - 0.05f * canvasWidth + 0.028f * canvasWidth,
            canvasHeight - bot - 0.05f * canvasWidth + ib)
        // The vertical bar of the plus is centred on the horizontal bar in both x and y.
        val dotLeft = canvasWidth - m - 0.05f * canvasWidth + 0.028f * canvasWidth * 0.5f - ib * 0.5f
        bar(dotLeft, canvasHeight - bot - 0.05f * canvasWidth - 0.028f * canvasWidth * 0.5f + ib * 0.5f,
            dotLeft + ib, canvasHeight - bot - 0.05f * canvasWidth - 0.028f * canvasWidth * 0.5f + ib * 0.5f + 0.028f * canvasWidth)
        // REC badge top-left: blinking dot + "REC" label
        val u = 0.032f * canvasWidth
        // The blink has a 1000 ms period. The dot is full strength for the first 600 ms of each
        // second and 0.25 for the rest: dt = 1700 gives remainder 700, floor(700/600) = 1, so the
        // dot is dim. Before startMs, dt is negative, so the remainder is negative and the floor
        // is -1, which keeps the dot dim.
        val blinkOn = kotlin.math.floor((jsMod(dt, 1000.0) / 600.0)) == 0.0
        val A = (if (blinkOn) 1.0f else 0.25f) * a
        val dx = m + 0.03f * canvasWidth; val dy = my + 0.03f * canvasWidth
        val r = u * 0.35f
        circleShadow(canvas, dx + r, dy + u / 2f, r, 0f, 0f, 10f, Color.argb((0.75f * 255f * A).roundToInt(), 255, 45, 45))
        fill.color = inkAt(0xFF2D2D, A)
        canvas.drawCircle((dx + r) * density, (dy + u / 2f) * density, r * density, fill)
        val face = NimbuFonts.face("fonts/Inter.ttf", 800, false, opszOf(u))
        val mw = measure("REC", face)
        val rc = Cell(TWord("rec", "REC", 0L, 0L), "REC", face, 800,
                      0.05f, mw, u, (mw.w + 0.15f) * u, Role.LATIN)
        // The label sits 0.7u right of the dot's right edge. It uses alpha a rather than A, so
        // only the dot blinks.
        drawText(canvas, rc, "REC", r + (dx + u * 0.7f), dy + baselineIn(rc), Color.WHITE, a,
                 listOf(TShadow(0f, 1f, 4f, inkAt(0x000000, 0.5f))))
        canvas.restore()
    }

    // JS-style %: the remainder keeps the sign of the dividend.
    private fun jsMod(a: Double, b: Double): Double {
        val q = a / b
        // Truncating the quotient toward zero gives the remainder the sign of a: jsMod(-250, 1000)
        // = -250, where a floor-based mod would give 750.
        return a - b * (if (q < 0.0) ceil(q) else floor(q))
    }

    /**
     * Screen flash around [at]: vertical white bars plus a full-frame fade, running from
     * 140 ms before to 220 ms after.
     */
    private fun drawFlash(canvas: Canvas, t: Double, at: Double, sp: Double) {
        val k = (t - at) * sp
        if (k < -140 || k > 220) return
        // u rises quadratically from 0 at k = -140 to 1 at k = 0, then falls to 0 at k = 220. For
        // example, k = -70 gives 0.25 and k = 110 gives about 0.354.
        val u = if (k < 0) (1 + k / 140).pow(2.0) else (1 - k / 220).pow(1.5)
        val bar = u.pow(3.0)
        // The full-frame wash is u³ × 0.82, so it never exceeds 0.82 alpha and fades out faster
        // than the bars.
        val field = (bar * 0.82).toFloat()
        val w = canvasWidth * 0.016f
        // Bars repeat every 1.6% of the width. Each bar covers 18% of that pitch at u = 0 and up
        // to 78% at u = 1.
        val bw = w * (0.18f + u.toFloat() * 0.6f)
        fill.color = Color.argb(((0.75 * u).toFloat() * 255f).roundToInt().coerceIn(0, 255), 255, 255, 255)
        var x = 0f
        while (x < canvasWidth) {
            // The last bar is cut off at the right canvas edge.
            canvas.drawRect(density * x, 0f, minOf(canvasWidth, x + bw) * density, canvasHeight * density, fill)
            x += w
        }
        fill.color = Color.argb((field * 255f).roundToInt().coerceIn(0, 255), 255, 255, 255)
        canvas.drawRect(0f, 0f, canvasWidth * density, canvasHeight * density, fill)
    }

    /**
     * Any n of 1 or less, including 0, gets 0.6. Any n of 5 or more gets 0.42.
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
        val LIME: Int = Color.rgb(198, 255, 0)
        val INK: Int = Color.rgb(17, 17, 17)
        val TRAIL_INK: Int = Color.rgb(120, 120, 120)
        val RED: Int = Color.rgb(255, 45, 45)
        val CORAL: Int = Color.rgb(255, 127, 80)

        /** [color] with its alpha replaced by [a] (0..1). */
        fun inkAt(color: Int, a: Float): Int =
            (color and 0xffffff) or ((a.coerceIn(0f, 1f) * 255f).roundToInt() shl 24)

        /** [color] with its own alpha multiplied by [a]. */
        fun alphaOf(color: Int, a: Float): Int = inkAt(color, Color.alpha(color) / 255f * a)
    }
}
