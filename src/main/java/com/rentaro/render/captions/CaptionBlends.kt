package com.rentaro.render.captions

import com.rentaro.core.model.Blends
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.render.FrameRenderer

/**
 * Per-line blend modes of captions: a line's blend is its own text override's `blend`, else the
 * style's; "normal" and unknown names mean none.
 */
object CaptionBlends {
    /** The [Blends] code of [line]'s blend, or null for a plain source-over line. */
    fun blendOf(style: CaptionStyle, line: ResolvedLine): Int? {
        val key = line.words.firstOrNull()?.id
        val own = key?.let { style.lines[it]?.text?.blend }
        return Blends.codeOf(own ?: style.text.blend)
    }

    /** True when any of [lines] blends. */
    fun any(style: CaptionStyle, lines: List<ResolvedLine>): Boolean = lines.any { blendOf(style, it) != null }

    /**
     * One layer for [lines]: [make]'s layer when no line blends, else one layer per blend group
     * (lines without a blend form the default group) joined in a [BlendedCaptions].
     */
    fun layer(style: CaptionStyle, lines: List<ResolvedLine>, make: (List<ResolvedLine>) -> FrameRenderer): FrameRenderer {
        if (!any(style, lines)) return make(lines)
        val groups = LinkedHashMap<Int?, MutableList<ResolvedLine>>()
        for (rl in lines) groups.getOrPut(blendOf(style, rl)) { mutableListOf() }.add(rl)
        val default = groups[null]?.let(make)
        val entries = groups.entries.filter { it.key != null }.map { (blend, group) -> blend!! to make(group) }
        return BlendedCaptions(default, entries)
    }
}
