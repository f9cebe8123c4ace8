package com.rentaro.app.ui.editor.touch

import com.rentaro.app.aiedits.AiEditRuns
import com.rentaro.app.render.EditRender
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.Selection
import com.rentaro.core.edit.EditorShell
import com.rentaro.core.edit.StyleEdits
import com.rentaro.core.edit.TimelineEdits
import com.rentaro.core.model.Kf
import com.rentaro.core.model.Project
import com.rentaro.core.model.WordKeys
import com.rentaro.core.model.WordOverride
import com.rentaro.core.model.WordTransform
import com.rentaro.core.model.resolvedLines
import com.rentaro.render.captions.WordProbe
import kotlin.math.roundToInt

/**
 * Direct touch editing of captions on the preview: hit regions come from the
 * rendered glyphs (via [WordProbe]), and every change commits through
 * [EditorController.edit].
 */
class CaptionTouch(private val ctl: EditorController) {

    /**
     * Caption layer used only for hit-testing, rebuilt whenever anything it depends
     * on changes. Null while an AI edit owns the look or when the layer can't be built.
     */
    private var layer: com.rentaro.render.FrameRenderer? = null
    private var layerKey: Any? = null
    private var hitsAt: Long = Long.MIN_VALUE
    private var hitsNow: List<WordProbe.Hit> = emptyList()

    fun hits(outMs: Long = ctl.positionMs): List<WordProbe.Hit> {
        val p = ctl.project
        val key = listOf(p.style, p.captions, p.transcript, p.timeline.clips, p.durationMs,
            ctl.outWidth, ctl.outHeight, p.aiEdit)
        // The key is compared by value, so a change to any listed field rebuilds the layer.
        // Resetting hitsAt forces a fresh probe even at the same time.
        if (key != layerKey) { layer = build(p); layerKey = key; hitsAt = Long.MIN_VALUE }
        // Hits are cached per output millisecond, so repeated calls during one frame reuse the
        // last probe.
        if (hitsAt != outMs) {
            val t0 = System.nanoTime()
            // Milliseconds times 1000 gives microseconds, the unit passed to the probe. A null
            // layer yields no hits.
            hitsNow = layer?.let { WordProbe.byWord(WordProbe.probe(it, outMs * 1000L)) }
                ?: emptyList()
            hitsAt = outMs
            if (android.util.Log.isLoggable("RentaroPerf", android.util.Log.DEBUG))
                android.util.Log.d("RentaroPerf", "touch_probe ms=%.2f words=%d".format(
                    (System.nanoTime() - t0) / 1e6, hitsNow.size))
        }
        return hitsNow
    }

    /** The word's probed em size converted to preview dp, or [fallback] when the
     *  preview has no size yet or the word isn't probed. */
    fun emOnPreview(wordId: String, fallback: Float): Float {
        // A missing preview counts as width 0 and returns the fallback.
        val disp = ctl.previewView?.width ?: 0
        if (disp <= 0) return fallback
        // Any failure while probing is treated the same as an unprobed word.
        val em = try { hits().firstOrNull { it.id == wordId } } catch (_: Throwable) { null }
            ?.emPx ?: return fallback
        // Ems of 0.5 px or less are treated as unprobed rather than shrinking the text to near
        // zero.
        if (em <= 0.5f) return fallback
        // Example: a 540 px preview over a 1080 px output gives scale 0.5, so a 48 px em becomes
        // 24 px, or 12 dp at density 2. The coercion avoids division by zero.
        val scale = disp.toFloat() / ctl.outWidth.coerceAtLeast(1)
        return em * scale / ctl.context.resources.displayMetrics.density
    }

    private fun build(p: Project): com.rentaro.render.FrameRenderer? {
        if (AiEditRuns.lookOf(p) != null) return null            // AI look: no hit layer
        if (p.captions.isEmpty() || p.transcript == null) return null
        return try {
            EditRender.onEditClock(p, com.rentaro.render.captions.CaptionTemplates.layer(
                ctl.context, p.resolvedLines(), p.style, ctl.outWidth, ctl.outHeight
            ))
        } catch (_: Throwable) { null }   // can't build → no hits
    }

    // ---- word ↔ caption-line mapping --------------------------------------------

    private var linesKey: Any? = null
    private var lineOfWord: Map<String, Int> = emptyMap()

    fun lineOf(id: String): Int {
        val p = ctl.project
        // This is an identity check, so the map is rebuilt only when a new captions list is
        // installed.
        if (linesKey !== p.captions) {
            lineOfWord = buildMap {
                // A word id listed in several lines maps to the last of them, since later puts
                // overwrite.
                p.captions.forEachIndexed { i, l -> l.wordIds.forEach { put(it, i) } }
            }
            linesKey = p.captions
        }
        return lineOfWord[id] ?: -1
    }

    /**
     * The caption line being edited right now: the line of the first probed glyph
     * that belongs to one, else the first line whose playback window (first word's
     * start − 80 ms … last word's end + 120 ms) holds the source clock, else -1.
     */
    fun activeLine(hits: List<WordProbe.Hit>): Int {
        // The first hit that belongs to any line decides; hits from words outside every line are
        // skipped.
        hits.firstNotNullOfOrNull { h -> lineOf(h.id).takeIf { it >= 0 } }
            ?.let { return it }
        // The window test uses the source clock, not the output position.
        val cur = ctl.track.srcMs()
        val p = ctl.project
        val byId = p.transcript?.words?.associateBy { it.id } ?: return -1
        return p.captions.indexOfFirst { l ->
            val s = byId[l.wordIds.firstOrNull() ?: return@indexOfFirst false] ?: return@indexOfFirst false
            val e = byId[l.wordIds.lastOrNull() ?: return@indexOfFirst false] ?: return@indexOfFirst false
            cur in (s.startMs - 80)..(e.endMs + 120)
        }
    }

    /** Playback window of one caption line: first.startMs - 80 ... last.endMs + 120. */
    fun window(i: Int): LongRange? {
        val p = ctl.project
        val t = p.transcript ?: return null
        val byId = t.words?.associateBy { it.id } ?: return null
        val line = p.captions.getOrNull(i) ?: return null
        val ws = line.wordIds.mapNotNull { byId[it] }
        if (ws.isEmpty()) return null
        // Example: a first word starting at 1000 and a last word ending at 2500 give 920..2620.
        // Unknown word ids are skipped when choosing first and last.
        return (ws.first().startMs - 80)..(ws.last().endMs + 120)
    }

    // ---- caption box ------------------------------------------------------------

    fun stageScale(): Float = com.rentaro.core.edit.CaptionHitMath.stageScale(ctl.outWidth, ctl.outHeight)

    /**
     * Caption line [i] on screen: horizontal extent from its caption box, vertical
     * extent from the line's probed glyphs (or centered on the box's Y when none),
     * never less than a 40 × [stageScale] tap height.
     */
    fun boxOf(i: Int, hits: List<WordProbe.Hit>): CapBox? {
        val p = ctl.project
        val k = StyleEdits.keyOf(p, i) ?: return null
        val win = window(i) ?: return null
        val t = ctl.track.srcMs()
        val box = com.rentaro.core.model.CaptionBoxKeys.captionBox(p.style, k, t.toDouble(), win.first.toDouble())
        val W = ctl.outWidth.toFloat(); val H = ctl.outHeight.toFloat()
        // Percent values are converted to output pixels. Example: W=1080, x=50, width=80 gives
        // l=108 and r=972.
        val l = W * (box.xPercent - box.widthPercent / 2) / 100f
        val r = W * (box.xPercent + box.widthPercent / 2) / 100f
        val glyphs = hits.filter { h -> lineOf(h.id) == i }
        val minTap = 40f * stageScale()
        var top: Float; var bottom: Float
        if (glyphs.isNotEmpty()) {
            top = glyphs.minOf { it.top }; bottom = glyphs.maxOf { it.bottom }
            // Glyph runs shorter than the minimum tap height are grown around their own middle, so
            // the box stays centered on the text.
            if (bottom - top < minTap) {
                val mid = (top + bottom) / 2f
                top = mid - minTap / 2f; bottom = mid + minTap / 2f
            }
        } else {
            val cy = H * box.yPercent / 100f
            top = cy - minTap / 2f; bottom = cy + minTap / 2f   // no glyphs on screen
        }
        return CapBox(i, k, box, l, top, r, bottom)
    }

    /**
     * In-flight move/resize of one caption box. Every update goes into one live
     * edit group, always recomputed from the project as it was at gesture start.
     */
    inner class BoxGesture(
        val i: Int,
        val key: String,
        val start: com.rentaro.core.model.CaptionBox,
        val startFs: Float,
        val resize: Boolean,
        /** Lines [only] applies the box to, besides [i]. */
        val targets: List<Int> = listOf(i),
    ) {
        /**
         * This is a snapshot at gesture start. Every update rebuilds from it, so repeated previews
         * don't compound.
         */
        private val before = ctl.project
        /**
         * A key unique per gesture keeps successive gestures in separate edit groups.
         */
        private val gk = "tbox" + System.nanoTime()
        var box = start;       private set
        var fs: Float? = null; private set
        var moved = false;      private set

        /** Shows box [b] and font scale [scale] on line [i] as a live edit. */
        fun preview(b: com.rentaro.core.model.CaptionBox, scale: Float?) {
            box = b; fs = scale; moved = true
            // Each preview replaces the live state with line i edited from the snapshot. Other
            // target lines are dropped until only() runs again.
            ctl.edit(gk, join = true) { only(before) }
        }

        fun only() {
            val pairs = targets.filter { it != i }.mapNotNull { j ->
                StyleEdits.keyOf(before, j)?.let { j to it }
            }
            if (pairs.isEmpty()) return
            // This folds over the current live project, so the extra lines are added on top of the
            // latest preview of line i.
            ctl.edit(gk, join = true) { q -> pairs.fold(q) { acc, (j, k) -> onlyFor(acc, j, k) } }
        }

        /** Applies the box to the global caption default, clearing per-line boxes. */
        fun all() {
            ctl.edit(gk, join = true) { everyCaption(before) }
        }

        private fun only(p: Project): Project = onlyFor(p, i, key)

        /** Writes the gesture's box onto line [k]: directly, or, when the line has
         *  box keyframes and the playhead is inside its window, as keys at that time
         *  while the static box keeps its value for the keyed fields. */
        private fun onlyFor(p: Project, ci: Int, k: String): Project {
            val win = window(ci); val t = ctl.track.srcMs()
            val live = p.style.lines[k]?.kf
            val kf = live
            // Line-relative time, only while the playhead is inside the line's window.
            val at = if (win != null && t in win) t - win.first else null
            // The path counts as animated only if the line has a non-empty track for one of the
            // four box fields and the playhead is inside its window.
            val animated = kf != null && at != null &&
                listOf("cap_x", "cap_y", "cap_w", "cap_scale").any { kf[it]?.isNotEmpty() == true }
            return p.copy(style = StyleEdits.mapLine(p.style, k) { l ->
                if (!animated) return@mapLine l.copy(box = box, fontScale = fs ?: l.fontScale)
                // Non-null here because animated requires kf != null.
                var tracks = kf!!
                // A line without its own box holds the global position and width as its static
                // value.
                val held: com.rentaro.core.model.CaptionBox = l.box ?: com.rentaro.core.model.CaptionBox(
                    p.style.xPercent, p.style.yPercent, p.style.widthPercent)
                // Unkeyed fields take the new value directly. Keyed ones get a key and keep their
                // held static value.
                var b = box
                var f = fs ?: l.fontScale
                if (kf["cap_x"]?.isNotEmpty() == true) { tracks = Kf.set(tracks, "cap_x", at!!, box.xPercent); b = b.copy(xPercent = held.xPercent) }
                if (kf["cap_y"]?.isNotEmpty() == true) { tracks = Kf.set(tracks, "cap_y", at!!, box.yPercent); b = b.copy(yPercent = held.yPercent) }
                if (kf["cap_w"]?.isNotEmpty() == true) { tracks = Kf.set(tracks, "cap_w", at!!, box.widthPercent); b = b.copy(widthPercent = held.widthPercent) }
                // A scale key is written only when the gesture changed the scale.
                fs?.let { f0 -> if (kf["cap_scale"]?.isNotEmpty() == true) { tracks = Kf.set(tracks, "cap_scale", at!!, f0); f = l.fontScale } }
                l.copy(box = b, fontScale = f, kf = tracks)
            })
        }

        private fun everyCaption(p: Project): Project {
            // Animated fields get a key at the playhead; static ones take the value.
            val t = ctl.positionMs
            var kf = p.style.kf
            var px = p.style.xPercent; var py = p.style.yPercent; var pw = p.style.widthPercent
            var sc = p.style.sizeScale
            // With no global tracks, every field becomes a static value.
            if (kf?.get("cap_x")?.isNotEmpty() == true) kf = Kf.set(kf, "cap_x", t, box.xPercent) else px = box.xPercent
            if (kf?.get("cap_y")?.isNotEmpty() == true) kf = Kf.set(kf, "cap_y", t, box.yPercent) else py = box.yPercent
            if (kf?.get("cap_w")?.isNotEmpty() == true) kf = Kf.set(kf, "cap_w", t, box.widthPercent) else pw = box.widthPercent
            val s = fs
            if (s != null) { if (kf?.get("cap_scale")?.isNotEmpty() == true) kf = Kf.set(kf, "cap_scale", t, s) else sc = s }
            // Per-line boxes reset (and per-line sizes when the size changed);
            // overrides left empty are dropped.
            val lines = p.style.lines.mapValues { (_, l) ->
                l.copy(box = null, fontScale = if (fs != null) null else l.fontScale)
            }.filterValues { !it.isEmpty }
            return p.copy(style = p.style.copy(
                xPercent = px, yPercent = py, widthPercent = pw, sizeScale = sc,
                lines = lines, kf = kf))
        }

        fun cancel() {
            // Restoring the snapshot in the same group undoes all live updates of this gesture.
            ctl.edit(gk, true) { before }
        }
    }

    class CapBox(
        val i: Int, val key: String, val box: com.rentaro.core.model.CaptionBox,
        val left: Float, val top: Float, val right: Float, val bottom: Float,
    ) { val cx get() = (left + right) / 2; val cy get() = (top + bottom) / 2 }

    /**
     * Live font-size change for the selected captions, or for the global default
     * when the style scope pick is "all".
     */
    inner class SizeGesture {
        private val before = ctl.project
        private val gk = "tsize" + System.nanoTime()
        private val keys: List<String>
        val start: Float

        init {
            val lines = when (val s = ctl.selection) {
                is Selection.Lines -> s.indices.toList()
                is Selection.Word -> listOf(lineOf(s.wordId))
                else -> emptyList()
            }
            val scope = when (ctl.selection) {
                is Selection.Word -> "word"
                is Selection.Lines -> "caption"
                else -> "none"
            }
            // With the "all" scope, keys is empty and apply() edits the global size instead.
            keys = if (EditorShell.livePick(ctl.styleScopePick, scope) == "all") emptyList()
                else lines.mapNotNull { StyleEdits.keyOf(before, it) }
            // The starting size is the first line's own scale, falling back to the global size
            // when that line has none.
            start = keys.firstOrNull()?.let { before.style.lines[it]?.fontScale } ?: before.style.sizeScale
        }

        /** Applies [fs], clamped to 0.5…3 and rounded to hundredths. */
        fun apply(fs: Float) {
            // Example: 1.234 becomes 1.23, and 4 is clamped to 3.
            val f = (fs.coerceIn(0.5f, 3f) * 100f).roundToInt() / 100f
            ctl.edit(gk, join = true) { q ->
                if (keys.isNotEmpty()) {
                    // The edit starts from the snapshot style, so repeated apply calls replace
                    // rather than stack.
                    var style = before.style
                    for (k in keys) style = StyleEdits.mapLine(style, k) { l -> l.copy(fontScale = f) }
                    q.copy(style = style)
                } else {
                    // Global size: keyed at the playhead when animated; per-line sizes reset.
                    val kf = before.style.kf
                    val style = if (kf?.get("cap_scale")?.isNotEmpty() == true)
                        before.style.copy(kf = Kf.set(kf, "cap_scale", ctl.positionMs, f))
                    else before.style.copy(sizeScale = f)
                    // Per-line sizes are cleared so the new global size shows on every line.
                    val lines = style.lines.mapValues { (_, l) -> l.copy(fontScale = null) }
                        .filterValues { !it.isEmpty }
                    q.copy(style = style.copy(lines = lines))
                }
            }
        }
    }

    /** Selects caption line [i]. */
    fun selectCaption(i: Int) { ctl.selection = Selection.Lines(setOf(i)) }

    /** Selects word [id]. */
    fun selectWord(id: String) { ctl.selection = Selection.Word(id) }

    /** Is this caption line currently selected (directly or through one of its words)? */
    fun captionSelected(i: Int): Boolean = when (val s = ctl.selection) {
        is Selection.Lines -> i in s.indices
        is Selection.Word -> lineOf(s.wordId) == i
        else -> false
    }

    /** Opens the selection tools for the current selection. */
    fun openSelectionTools(word: Boolean) {
        SelectionTools.open(ctl, word)
    }

    /** Spelling save: collapses whitespace to single spaces and trims; an empty or
     *  unchanged text does nothing, otherwise the correction is learned and written. */
    fun retype(id: String, text: String) {
        // Example: "  Hello   world " becomes "Hello world".
        val txt = text.replace(Regex("\\s+"), " ").trim()
        val p = ctl.project
        val t = p.transcript ?: return
        val w = t.words?.firstOrNull { it.id == id } ?: return
        if (txt.isEmpty()) return
        if (txt == w.text) return
        // The correction is learned before the word text is written.
        Learn.spelling(ctl, w.text, txt)
        ctl.edit { q -> TimelineEdits.editWordText(q, id, txt) }
    }

    inner class WordGesture(val ids: List<String>) {
        private val gk = "tword" + System.nanoTime()
        /**
         * Words without an override start from EMPTY, so patches always apply to a defined base.
         */
        val start = ids.associateWith { ctl.project.style.words[it] ?: WordOverride.EMPTY }

        /** Playhead time relative to the first word's line, or null outside that
         *  line's window; passed to [WordKeys.applyGesture]. */
        private val tl: Long? = ids.firstOrNull()?.let { id ->
            window(lineOf(id))?.let { w ->
                val t = ctl.track.srcMs()
                // Computed once at construction, so every apply keys at the same line time. An
                // unknown line gives a null window, so tl is null.
                if (t in w) t - w.first else null
            }
        }

        fun base(id: String): WordTransform = start[id]?.t ?: WordTransform()

        /** Applies each word's patch on top of its override at gesture start, as one live edit. */
        fun apply(patchOf: (String) -> WordTransform) {
            // Patches are applied to the gesture-start overrides, not the live ones, so successive
            // applies don't accumulate.
            ctl.edit(gk, join = true) { q ->
                ids.fold(q) { acc, id ->
                    StyleEdits.patchWords(acc, listOf(id)) { wo ->
                        WordKeys.applyGesture(start[id] ?: WordOverride.EMPTY, patchOf(id), tl)
                    }
                }
            }
        }
    }
}
