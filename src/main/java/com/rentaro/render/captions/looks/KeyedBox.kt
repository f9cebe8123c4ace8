package com.rentaro.render.captions.looks

import com.rentaro.core.model.CaptionBox
import com.rentaro.core.model.CaptionBoxKeys
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.render.captions.engine.LineClock
import com.rentaro.render.captions.looks.contract.CBox
import com.rentaro.render.captions.looks.contract.DrawInput
import com.rentaro.render.captions.looks.contract.LineOverride
import com.rentaro.render.captions.looks.contract.PctBox
import java.util.concurrent.ConcurrentHashMap

/** The keyed caption box and scale as a per-frame input source. Whether the
 *  video-level keyed box is applied is the caller's choice via [useBox]. */
class KeyedBox(
    private val style: CaptionStyle,
    lines: List<ResolvedLine>,
    private val useBox: Boolean,
) {
    /**
     * Returning null lets callers skip per-frame work for styles with no keys at all.
     */
    companion object {
        /** null when the style has neither box keys nor scale keys. */
        fun of(style: CaptionStyle, lines: List<ResolvedLine>, useBox: Boolean): KeyedBox? =
            if (!CaptionBoxKeys.keyed(style) && !CaptionBoxKeys.scaleKeyed(style)) null
            else KeyedBox(style, lines, useBox)
    }

    private val scaleKeyed = CaptionBoxKeys.scaleKeyed(style)
    private val boxKeyed = CaptionBoxKeys.keyed(style)

    /** Finds the active line and its window start for a given time. */
    private val clock = LineClock(lines)

    /** Per-line key: the id of the line's first word, or "" when there is none. */
    private val keys = lines.map { ln -> ln.words.firstOrNull()?.id.orEmpty() }

    /**
     * Example: 12.34 becomes 123.4, rounds to 123, then 12.3.
     */
    private fun round1(v: Float): Float = Math.round(v * 10f) / 10f

    /** Snaps a box to a 0.1% grid so nearby values share the same input. */
    private fun quant(b: CaptionBox) = CaptionBox(round1(b.xPercent), round1(b.yPercent), round1(b.widthPercent))

    /** Returns [base] with the keyed box and scale applied at [tMs], or [base]
     *  itself when nothing changes. Inputs that differ only by the keyed values
     *  share a memo map from a small LRU. */
    fun inputAt(base: DrawInput, tMs: Double): DrawInput {
        // Quantised first so the equality checks and the memo key below stay stable across frames.
        val bv = quant(CaptionBoxKeys.videoBox(style, tMs))
        val box = if (!boxKeyed) base.dress.box
            else if (useBox && bv != CaptionBox())
                CBox(bv.xPercent.toDouble() / 100, bv.yPercent.toDouble() / 100, bv.widthPercent.toDouble() / 100)
            else null
        var captions = base.captions
        // The active caption gets its own keyed box stamped into its override.
        val ci = clock.indexAt(tMs)
        // These keep the per-caption values so they can enter the memo key.
        var cbox: CaptionBox? = null
        val boxCaptions = captions
        // ci must index into the captions and the line must have its own box key; otherwise no
        // caption gets an override.
        if (boxKeyed && ci >= 0 && boxCaptions != null && ci < boxCaptions.size &&
            CaptionBoxKeys.ownBox(style, keys[ci])
        ) {
            // The caption's box is timed from the start of its line's window.
            val b = quant(CaptionBoxKeys.captionBox(style, keys[ci], tMs, clock.windowStart(ci)))
            cbox = b
            captions = boxCaptions.mapIndexed { j, c ->
                if (j == ci)
                    c.copy(style = (c.style ?: LineOverride())
                        .copy(box = PctBox(b.xPercent.toDouble(), b.yPercent.toDouble(), b.widthPercent.toDouble())))
                else c
            }
        }
        var scale: Double? = base.dress.sizeScale
        // Scales are rounded to 0.001; a video scale of exactly 1 means none.
        // The active caption's own scale key is stamped into its override.
        var foundScale: Float? = null
        if (scaleKeyed) {
            // Example: 1.23456 becomes 1234.56, rounds to 1235, then 1.235.
            val sc = Math.round(CaptionBoxKeys.videoScale(style, tMs) * 1000f) / 1000.0
            // This replaces the base scale even when the base had one.
            scale = if (sc == 1.0) null else sc
            val scaleCaptions = captions
            if (ci >= 0 && scaleCaptions != null && ci < scaleCaptions.size && CaptionBoxKeys.ownScale(style, keys[ci])) {
                val so = Math.round(CaptionBoxKeys.captionScale(style, keys[ci], tMs, clock.windowStart(ci)) * 1000f) / 1000f
                foundScale = so
                captions = scaleCaptions.mapIndexed { j, c ->
                    if (j == ci) c.copy(style = (c.style ?: LineOverride()).copy(fontScale = so.toDouble())) else c
                }
            }
        }
        // Unchanged inputs return base itself, so its own memo stays in use.
        if (box == base.dress.box && cbox == null && scale == base.dress.sizeScale && foundScale == null) return base
        // Frames with the same key share one memo map, so cached look work is reused across them.
        val mk = "$box|$ci|${cbox}|$scale|${foundScale}"
        // Locked because an access-ordered LinkedHashMap changes on every get. The memo itself is
        // a ConcurrentHashMap because it can be shared.
        val memo = synchronized(memos) { memos.getOrPut(mk) { ConcurrentHashMap() } }
        return DrawInput(base.words, captions, base.lang,
            base.dress.copy(box = box, sizeScale = scale),
            base.person, base.personAt, base.photos, base.saved, base.camera,
            base.plan, base.frame, base.seed, base.lite, memo)
    }

    /** Access-ordered LRU of memo maps, keeping at most 6. */
    private val memos = object : LinkedHashMap<String, MutableMap<String, Any>>(8, .75f, true) {
        // Once a seventh key arrives, the least recently used memo map is evicted.
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, MutableMap<String, Any>>?) = size > 6
    }
}
