package com.rentaro.render.captions.looksdata

import android.graphics.Canvas
import android.graphics.Color
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.FrameRenderer
import com.rentaro.render.captions.engine.Stage
import com.rentaro.render.gpu.Plane

/**
 * Base for looks that paint at most one line at a time.
 *
 * A subclass supplies [times] (which line shows when), [arrange] (whatever [paint] needs that
 * does not depend on the time), [moment] (what the frame changes with) and [paint]. The frame key
 * is the line index combined with [moment].
 */
abstract class DataLook(
    protected val lines: List<ResolvedLine>,
    protected val style: CaptionStyle,
    width: Int,
    height: Int,
) : FrameRenderer {

    protected val stage = Stage(width, height)

    /** Bitmap pixels per stage unit. */
    protected val s = stage.s

    /** Style size scale, or 1 when it is not a positive finite number. */
    protected val fontScale = style.sizeScale.takeIf { it.isFinite() && it > 0f } ?: 1f

    /** Usable text width: 84% of the stage width. */
    protected val boxW = stage.w * .84f

    /** Horizontal centre of the stage. */
    protected val cx = stage.w * .5f

    /** Vertical anchor from the style's yPercent. */
    protected val cy = stage.h * style.yPercent / 100f

    /** Text colour from the style, white when unset. */
    protected val textColor = style.textColor ?: Color.WHITE

    /**
     * Line index in the upper bits and the low 40 bits of [moment] below; -1 when no line shows.
     */
    override fun frameKey(timeUs: Long): Long {
        // Layout: line index from bit 40 up, and the low 40 bits of moment below it. A moment
        // wider than 40 bits is cut, not carried into the index.
        val t = timeUs / 1_000.0
        val k = times.at(t)
        if (k < 0) return -1L
        return (k.toLong() shl 40) or (moment(k, lines[k], t) and 0xFFFFFFFFFFL)
    }

    override fun draw(canvas: Canvas, timeUs: Long) {
        val t = timeUs / 1_000.0
        val k = times.at(t)
        // No line at this time, nothing to draw.
        if (k < 0) return
        // The layout comes from laid, so arrange runs on the first draw of each line, not on every
        // frame.
        paint(canvas, k, lines[k], laid(k), t)
    }

    /**
     * The shown words, falling back to the whole line when none are shown.
     */
    protected fun shownWords(line: ResolvedLine): List<TWord> {
        val keep = line.words.filter { !it.hidden }
        return keep.ifEmpty { line.words }
    }

    /** Per-line result of [arrange], built on first use. */
    private val arranged = arrayOfNulls<Any>(lines.size)

    /**
     * The result is cached per line. arrange must return non-null, or it is called again on every
     * use.
     */
    protected fun laid(i: Int): Any = arranged[i] ?: arrange(i, lines[i]).also { arranged[i] = it }

    /** Index of the last word that has started by [t], or 0. */
    protected fun litIndex(ws: List<TWord>, t: Double): Int {
        var k = 0
        for (i in ws.indices) {
            if (ws[i].startMs <= t) k = i else break
        }
        return k
    }

    /** Mixes two plane keys; -1 on either side yields the other. */
    protected fun planeMix(a: Long, b: Long): Long =
        if (a == -1L) b else if (b == -1L) a else Plane.mix(a, b)

    /** Plane key: live flag, line index and the low 40 bits of [m]; -1 stays -1. */
    protected fun planeKey(i: Int, m: Long, live: Boolean): Long {
        if (m == -1L) return -1L
        // The index must stay below 2^21, or it reaches bit 61 and becomes indistinguishable from
        // the live flag.
        return (if (live) LIVE_FORM else 0L) or (i.toLong() shl 40) or (m and 0xFFFFFFFFFFL)
    }

    /** Key for a frame that changes every frame: [MOVING] plus the time in quarter milliseconds. */
    protected fun moving(t: Double) = MOVING or (Math.round(t * 4.0) and 0x7FFFFFFFFFL)

    /** Time-independent layout of line [i]. */
    protected abstract fun arrange(i: Int, line: ResolvedLine): Any

    /** Which line shows at a given time. */
    protected abstract val times: ShowTimes

    /**
     * What the frame changes with inside the line: a still value such as a word count, or
     * [moving] when it changes every frame.
     */
    protected abstract fun moment(i: Int, line: ResolvedLine, t: Double): Long

    /** Draw line [i] at [t]; [laid] is whatever [arrange] built. */
    protected abstract fun paint(canvas: Canvas, i: Int, line: ResolvedLine, laid: Any, t: Double)

    companion object {
        /** Bit 61: marks a live plane key. */
        const val LIVE_FORM = 1L shl 61

        /** Bit 39: set in keys that change every frame. */
        const val MOVING = 1L shl 39
    }
}
