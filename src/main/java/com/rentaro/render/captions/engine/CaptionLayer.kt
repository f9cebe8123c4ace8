package com.rentaro.render.captions.engine

import android.graphics.Canvas
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.render.FrameRenderer
import com.rentaro.render.captions.style.CaptionKit
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * Shared base for caption layers: the [Stage] scale, the line [LineClock], per-line kits and
 * layout caches, and the [frameKey] used to skip redundant frames.
 *
 * Subclasses describe how a line is measured and drawn ([layout]/[drawLine]) and how its
 * animation state is keyed ([stateKey]).
 */
abstract class CaptionLayer(
    protected val lines: List<ResolvedLine>,
    protected val style: CaptionStyle,
    width: Int,
    height: Int,
    leadMs: Long = 80, tailMs: Long = 120,
) : FrameRenderer {
    protected val stage = Stage(width, height)
    protected val s = stage.s
    /** the kit of the line currently being drawn; derived metrics read it. */
    protected val kit: CaptionKit get() = cur
    protected val fontScale get() = cur.fontScale
    protected val boxPx get() = cur.boxPx
    protected val cx get() = cur.cx
    protected val cy get() = cur.cy
    protected val twoLines get() = cur.twoLines
    protected val userText get() = cur.userText
    protected val textColor get() = cur.textColor
    protected val accentColor get() = cur.accent
    /**
     * The caption gap lengthens each line's tail; negative gaps count as zero.
     */
    protected val clock = LineClock(lines, leadMs, tailMs + style.captionGapMs.coerceAtLeast(0L))
    /**
     * Filled once per line and never cleared; width-keyed kits bypass it.
     */
    private val layouts = arrayOfNulls<Any>(lines.size)
    /** output size passed to [CaptionKit.begin]. */
    private val outW = width; private val outH = height
    /** per-line kits, created lazily and published through compareAndSet. */
    private val kits: AtomicReferenceArray<CaptionKit> = AtomicReferenceArray(lines.size)
    // kit used outside of a line's draw
    private val videoKit = CaptionKit(style.templateId, style, "", 0.0, 0.0, emptyList(),
        stage.w, stage.h, s)
    private var cur: CaptionKit = videoKit

    /** single-slot layout cache for width-keyed kits. */
    private var kwLayout: Any? = null
    private var kwIndex = -1
    private var kwWidth = Float.NaN

    /** scaled text size — bakes the style's fontScale in. */
    protected fun sz(n: Float) = Fit.jsRound(n * fontScale)

    protected fun kitOf(i: Int): CaptionKit {
        val existing = kits.get(i)
        if (existing != null) return existing
        val line = lines[i]
        val created = CaptionKit(style.templateId, style, line.words.firstOrNull()?.id ?: "",
            clock.windowStart(i), clock.windowEnd(i), line.words, stage.w, stage.h, s)
        // If another thread stored a kit first, its kit is returned, so every caller shares one
        // instance per line.
        kits.compareAndSet(i, null, created)
        return kits.get(i)
    }

    /** per-line layout. */
    protected abstract fun layout(i: Int, line: ResolvedLine): Any

    /** the part of the frame key that encodes this layer's own animation state for a line. */
    protected abstract fun stateKey(i: Int, line: ResolvedLine, t: Double): Long

    /**
     * Frame key: the line index in the upper bits, and either the [moving] key or the
     * kit's motion key mixed with [stateKey], masked to 40 bits.
     */
    override fun frameKey(timeUs: Long): Long {
        val t = timeUs / 1000.0
        // -1 means no line is active at this time.
        val i = clock.indexAt(t); if (i < 0) return -1
        val mk = kitOf(i).motionKey(t)
        // bit 62 of the motion key marks a frame that is still moving
        if (mk and 0x4000000000000000L != 0L) return (i.toLong() shl 40) or moving(t)
        // The line index sits above bit 40, so keys from different lines differ. Multiplying by an
        // odd constant spreads the motion key's bits before the XOR.
        return (i.toLong() shl 40) or ((stateKey(i, lines[i], t) xor mk * -7046029254386353131L) and STATE_MASK)
    }

    override fun draw(canvas: Canvas, timeUs: Long) {
        val t = timeUs / 1000.0
        val i = clock.indexAt(t); if (i < 0) return
        // cur must point at this kit while drawing, because the derived metrics read it; finally
        // restores videoKit even if drawing throws.
        val kit = kitOf(i); cur = kit
        try {
        val lay = if (kit.widthKeyed) keyedWidthLayout(i, kit, t)
        else layouts[i] ?: layout(i, lines[i]).also { layouts[i] = it }
        // begin's result has to be handed back to end.
        val begun = kit.begin(canvas, t, outW, outH)
        drawLine(canvas, i, lines[i], lay, t)
        kit.end(canvas, begun) } finally { cur = videoKit } }

    /** layout keyed by the kit's animated width, rounded to a tenth of a pixel. */
    private fun keyedWidthLayout(i: Int, k: CaptionKit, t: Double): Any {
        // Rounding to 0.1px limits relayouts: 123.46 becomes 123.5.
        val w = Math.round(k.widthAt(t) * 10f) / 10f
        k.boxW = w
        val cached = kwLayout
        // Single slot: a different line or width replaces the cached layout.
        if (kwIndex == i && kwWidth == w && cached != null) return cached
        return layout(i, lines[i]).also { kwIndex = i; kwWidth = w; kwLayout = it }
    }

    /** words already started at time t. */
    protected fun spokenCount(line: ResolvedLine, t: Double): Int {
        // Stops at the first word not yet started, so it relies on words being ordered by startMs.
        var n = 0; for (w in line.words) { if (w.startMs <= t) n++ else break }; return n
    }

    /** an int value scaled by the stage scale. */
    protected fun Int.toPx() = this * s

    /** key for a moving frame: quarter-millisecond time in the low bits, flagged with [MOVING]. */
    protected fun moving(t: Double) = Math.round(t * 4.0) and 0x7FFFFFFFFFL or MOVING

    /** draw one line of this layer. */
    protected abstract fun drawLine(canvas: Canvas, i: Int, line: ResolvedLine, layout: Any, t: Double)

    override fun softOk(): Boolean = true

    companion object {
        /**
         * Bit 39, just above the 39-bit time field of moving keys.
         */
        const val MOVING = 0x8000000000L
        const val STATE_MASK = 0xFFFFFFFFFFL
    }
}
