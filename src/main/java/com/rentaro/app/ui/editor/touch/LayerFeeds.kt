/*
 * Supplies the layer sheet with person-cutout rows and graphics rows. `ensure` registers one row
 * builder per key with `LayerSources`, and each builder receives the `EditorController`. Person
 * rows start from `stretches`, which merges behind-captions into padded time windows. Each window
 * is then mapped through the main track's segments into output spans, giving one row per span.
 * Tapping a person row selects that window's captions, seeks to the span start and opens
 * `PersonPick` with the stretch index.
 */
package com.rentaro.app.ui.editor.touch

import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.Selection
import com.rentaro.app.ui.editor.sheets.LayerRow
import com.rentaro.app.ui.editor.sheets.LayerSources
import com.rentaro.core.model.MainTrack
import com.rentaro.render.captions.CaptionTemplates

/**
 * Registers the "person" (person-cutout) and "graphics" row sources with
 * `LayerSources`, built from the live `EditorController`.
 *
 * `ensure()` is idempotent (a plain process-lifetime flag).
 */
object LayerFeeds {
    @Volatile
    private var done = false
    fun ensure() {
        // The flag is set before registering, so any later call returns at once and the two
        // builders are registered only on the first call.
        if (done) return; done = true
        LayerSources.register("person") { c -> personRows(c) }
        LayerSources.register("graphics") { c -> c.graphics.layerRows().map { r -> LayerRow("graphic", r.id, r.label, r.startMs, r.durationMs, r.selected) { c.graphics.openFromLayers(r.id) } } }
    }

    /** One stretch to cut out = the maximal run of caption indices sharing overlapping (slightly padded) behind-windows. */
    class Stretch(val startMs: Long, val endMs: Long, val captions: List<Int>)

    fun stretches(ctl: EditorController): List<Stretch> {
        val p = ctl.project; val lines = ctl.lines
        if (lines.isEmpty()) return emptyList()
        val fullStage = p.style.templateId == "big_reveal" ||
            runCatching { CaptionTemplates.needsCutout(p.style.templateId) }.getOrDefault(false)
        /**
         * Full-stage templates get one stretch holding every caption, from 0 to the later of the
         * project end and 1.5 s after the last caption. For example, duration 10000 with a last
         * end of 9000 gives an end of 10500.
         */
        if (fullStage) return listOf(Stretch(0L, maxOf(p.durationMs, lines.last().endMs + 1500), lines.indices.toList()))
        val out = ArrayList<Stretch>(); var cur: Stretch? = null
        lines.forEachIndexed { i, l ->
            if (!l.behind) return@forEachIndexed
            // The unclamped padded start decides merging; only a new stretch's start is clamped to 0.
            val s = l.startMs - 80L; val e = l.endMs + 120L
            // Each behind-caption is padded 80 ms before and 120 ms after, and it joins the open
            // stretch if its padded start is at or before that stretch's end. For example,
            // 1000–2000 pads to 920–2120, and then 2050–3000 pads to 1970–3120, so it merges into
            // 920–3120 with both indices.
            cur = cur?.let { if (s <= it.endMs) Stretch(it.startMs, maxOf(it.endMs, e), it.captions + i) else { out += it; Stretch(s.coerceAtLeast(0L), e, listOf(i)) } }
                ?: Stretch(s.coerceAtLeast(0L), e, listOf(i))
        }
        /**
         * The last open stretch is only added here, after the loop.
         */
        cur?.let { out += it }
        return out
    }

    private fun personRows(c: EditorController): List<LayerRow> {
        val segs = c.track.segs
        val out = ArrayList<LayerRow>()
        val selIdx = (c.selection as? Selection.Lines)?.indices ?: emptySet()
        stretches(c).forEachIndexed { i, st ->
            val spans = if (segs.isEmpty()) listOf(st.startMs.toDouble() to st.endMs.toDouble()) else MainTrack.srcSpanToOut(segs, st.startMs.toDouble(), st.endMs.toDouble())
            spans.forEachIndexed { k, sp ->
                val len = sp.second - sp.first
                // Spans shorter than 1 ms produce no row.
                if (len < 1.0) return@forEachIndexed
                val label = "Person cutout, over ${if (st.captions.size == 1) "a caption" else "${st.captions.size} captions"}"
                // The id pairs the stretch index with the span index. A row shows as selected only
                // when every caption of its stretch is in the current line selection.
                out.add(LayerRow("person", "person_${i}_$k", label, Math.round(sp.first), Math.round(len),
                    selected = st.captions.isNotEmpty() && st.captions.all { it in selIdx }) {
                    c.selection = if (st.captions.isEmpty()) Selection.None else Selection.Lines(st.captions.toSet())
                    c.seek(Math.round(sp.first))
                    PersonPick.open(c, i)
                })
            }
        }
        return out
    }
}
