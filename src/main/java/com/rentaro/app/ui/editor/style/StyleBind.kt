package com.rentaro.app.ui.editor.style

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.Selection
import com.rentaro.app.ui.editor.room.afterPick
import com.rentaro.core.edit.CaptionGrouping
import com.rentaro.core.edit.EditorShell
import com.rentaro.core.edit.LookPlaces
import com.rentaro.core.edit.StyleEdits
import com.rentaro.core.edit.StyleScope
import com.rentaro.core.edit.TemplateRules
import com.rentaro.core.edit.TimelineEdits
import com.rentaro.core.model.CaptionBox
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.EmphasisStyle
import com.rentaro.core.model.LineOverride
import com.rentaro.core.model.Project
import com.rentaro.core.model.TWord
import com.rentaro.core.model.TemplateSlots
import com.rentaro.core.model.TextOverrides
import com.rentaro.core.model.WordOverride
import com.rentaro.core.model.parseHex
import com.rentaro.core.model.toHex

/**
 * The style panel's bindings to the editor session: derived reads of the
 * current selection and style, and the undoable edits the panel's controls
 * write through `ctl.edit { … }`.
 *
 * Scope resolution lives here — the fan-out is the core object's
 * ([StyleEdits]); this decides which [StyleScope] a control's scope row
 * currently targets.
 */
class StyleBind(val ctl: EditorController) {
    private val p: Project get() = ctl.project

    val st: CaptionStyle by derivedStateOf { p.style }

    // ─── scope ─────────────────────────────────────────────────────────────

    val kind: String by derivedStateOf {
        when (ctl.selection) {
            is Selection.Word -> "word"
            is Selection.Lines -> "caption"
            else -> "none"
        }
    }
    val scopes: List<String> by derivedStateOf {
        when (kind) {
            "caption" -> listOf("caption", "all")
            "word" -> listOf("word", "caption", "all")
            else -> listOf("all")
        }
    }
    /**
     * A remembered pick is used only while the current selection still offers it. Otherwise the
     * first entry, the narrowest scope, applies: a word selection falls back to "word" and a line
     * selection to "caption".
     */
    val scope: String by derivedStateOf {
        val remembered = EditorShell.livePick(ctl.styleScopePick, kind)
        if (remembered != null && remembered in scopes) remembered else scopes.first()
    }

    // ─── selection → targets ──────────────────────────────────────────────

    val word: TWord? by derivedStateOf { ctl.selectedWord() }

    /**
     * Sorted so that firstKey is always the lowest selected caption, whatever order the lines were
     * picked in. A word whose caption cannot be found gives an empty list.
     */
    val lineIdx: List<Int> by derivedStateOf {
        when (val s = ctl.selection) {
            is Selection.Lines -> s.indices.sorted()
            is Selection.Word -> p.captions.indexOfFirst { s.wordId in it.wordIds }
                .takeIf { it >= 0 }?.let { listOf(it) } ?: emptyList()
            else -> emptyList()
        }
    }

    /**
     * Lines with no key are dropped, so keys can be shorter than lineIdx.
     */
    val keys: List<String> by derivedStateOf { lineIdx.mapNotNull { StyleEdits.keyOf(p, it) } }

    val firstKey: String? by derivedStateOf { keys.firstOrNull() }

    /**
     * Word scope needs both a word and the key of its caption. Without a key, keys is empty too,
     * so the target falls through to All rather than to an empty Captions list.
     */
    val target: StyleScope by derivedStateOf {
        val w = word
        val k = firstKey
        when {
            scope == "word" && w != null && k != null -> StyleScope.Words(listOf(w.id), k)
            scope != "all" && keys.isNotEmpty() -> StyleScope.Captions(keys)
            else -> StyleScope.All
        }
    }

    // ─── effective looks ───────────────────────────────────────────────────

    /** The line override for the first selected line (or the selected word's
     * line). Null under All. Effective text = global.merge(line).merge(word). */
    val line: LineOverride? by derivedStateOf {
        // At All scope no line override is read, even with lines selected, so every look below
        // falls back to the global style.
        if (scope == "all") null else firstKey?.let { st.lines[it] }
    }
    val wordLook: WordOverride? by derivedStateOf {
        if (scope == "word") word?.let { st.words[it.id] } else null
    }

    val ov: TextOverrides by derivedStateOf {
        // wordLook is null except at word scope, so at caption scope the word overrides do not
        // take part.
        st.text.merge(line?.text).merge(wordLook?.text)
    }
    /** The text table written at this scope alone, without inherited values. */
    val own: TextOverrides by derivedStateOf {
        when (scope) {
            "all" -> st.text
            "caption" -> line?.text ?: TextOverrides.EMPTY
            else -> wordLook?.text ?: TextOverrides.EMPTY
        }
    }

    val templateId: String by derivedStateOf { line?.styleId ?: st.templateId }
    val emph: EmphasisStyle by derivedStateOf { st.emphasis.merge(line?.emphasis) }
    val accentHex: String by derivedStateOf {
        // A line stores its colour as a hex string, while the global style stores a parsed colour
        // that is turned back into hex here.
        line?.accentColor ?: st.accentColor?.let { toHex(it) } ?: "#06b6d4"
    }
    /**
     * This tells a colour that was actually set apart from the default hex shown by accentHex.
     */
    val accentSet: Boolean by derivedStateOf { line?.accentColor != null || st.accentColor != null }
    val textHex: String by derivedStateOf { line?.textColor ?: st.textColor?.let { toHex(it) } ?: "#ffffff" }
    val fontScale: Float by derivedStateOf { line?.fontScale ?: st.sizeScale }
    val titleScale: Float by derivedStateOf { line?.emphFontScale ?: st.emphFontScale }
    val box: CaptionBox by derivedStateOf {
        line?.box ?: CaptionBox(st.xPercent, st.yPercent, st.widthPercent)
    }
    /** The all-captions box; the starting box for a line without its own. */
    val videoBox: CaptionBox get() = CaptionBox(st.xPercent, st.yPercent, st.widthPercent)
    val twoLines: Boolean by derivedStateOf {
        // A line value other than "double" means one row. Only a missing line value falls back to
        // the global rows count.
        line?.captionLines?.let { it == "double" } ?: (st.rows >= 2)
    }
    val layoutMode: String by derivedStateOf { line?.layoutMode ?: st.layoutMode ?: "splash" }
    /** The merged slot values for the ACTIVE template. */
    val slots: Map<String, String> by derivedStateOf {
        // When the merged slot tables have no entry for the active template, this yields an empty
        // map.
        st.slots.merge(line?.slots).of(templateId).orEmpty()
    }

    /**
     * Caption scope counts keys, not lineIdx, so lines without a key are not counted.
     */
    val selectedCount: Int get() = when (kind) {
        "caption" -> keys.size
        "word" -> 1
        else -> 0
    }
    val captionCount: Int get() = p.captions.size

    // ─── operations ────────────────────────────────────────────────────────

    fun setScope(s: String) { ctl.styleScopePick = kind to s }

    /** Patch the text table at this scope (coalesced per panel/field). */
    fun text(coalesce: String? = null, f: (TextOverrides) -> TextOverrides) {
        ctl.edit(coalesce) { StyleEdits.patchText(it, target, f) }
    }

    /** Patch a look field: the global style at All, the line overrides
     * otherwise. */
    fun look(coalesce: String? = null, all: (CaptionStyle) -> CaptionStyle,
             line: (LineOverride) -> LineOverride) {
        ctl.edit(coalesce) { StyleEdits.patchLook(it, target, all, line) }
    }

    fun accent(hex: String?, coalesce: String? = "accent") = look(
        coalesce,
        all = { it.copy(accentColor = parseHex(hex)) },
        line = { it.copy(accentColor = hex) },
    )

    fun textColor(hex: String?, coalesce: String? = "textcolor") = look(
        coalesce,
        all = { it.copy(textColor = parseHex(hex)) },
        line = { it.copy(textColor = hex) },
    )

    /** Size edits: at All this sets the global scale and clears every line
     * scale; at a caption scope it writes that line's scale (null clears it
     * so the global applies again). */
    fun size(scale: Float?) = look(
        "size",
        all = { StyleEdits.clearLines(it.copy(sizeScale = scale ?: 1f)) { l -> l.copy(fontScale = null) } },
        line = { it.copy(fontScale = scale) },
    )

    /** Title edits: at All writes the global and clears EVERY line's title
     * override; at a caption scope writes that line's. Coalesce is `tsize`,
     * never collides with size. */
    fun titleSize(scale: Float?) = look(
        "tsize",
        all = { StyleEdits.clearLines(it.copy(emphFontScale = scale ?: 1f)) { l -> l.copy(emphFontScale = null) } },
        line = { it.copy(emphFontScale = scale) },
    )

    /** Clears the line overrides through [f], only at All scope. The project
     * is left as it is when the style does not change. */
    fun clearOwnAfterKey(f: (LineOverride) -> LineOverride) {
        // Only All scope has an effect. At word or caption scope the call does nothing.
        if (target is StyleScope.All) {
            ctl.edit("kf", true) {
                val s = StyleEdits.clearLines(it.style, f)
                if (s == it.style) it else it.copy(style = s)
            }
        }
    }

    fun emphasis(coalesce: String? = "emph", f: (EmphasisStyle) -> EmphasisStyle) = look(
        coalesce,
        all = { it.copy(emphasis = f(it.emphasis)) },
        // clear-when-default: a default emphasis is not stored on the line
        line = { l -> (l.emphasis ?: EmphasisStyle()).let(f).let { o -> l.copy(emphasis = o.takeIf { it != EmphasisStyle() }) } },
    )

    /**
     * A box edit at All moves the global box and drops every line's own box, so the new position
     * shows on every caption. At line scope, a line with no box starts from videoBox.
     */
    fun box(coalesce: String? = "box", f: (CaptionBox) -> CaptionBox) = look(
        coalesce,
        all = { s ->
            f(CaptionBox(s.xPercent, s.yPercent, s.widthPercent)).let { b ->
                StyleEdits.clearLines(
                    s.copy(xPercent = b.xPercent, yPercent = b.yPercent, widthPercent = b.widthPercent),
                ) { l -> l.copy(box = null) }
            }
        },
        line = { l -> l.copy(box = f(l.box ?: videoBox)) },
    )

    fun lines(two: Boolean) {
        // At All, two-line mode regroups the captions through CaptionGrouping instead of writing a
        // style field.
        if (target !is StyleScope.All) {
            look(null, { it }, { it.copy(captionLines = if (two) "double" else "single") })
        } else ctl.edit { CaptionGrouping.linesForAll(it, two) }
    }

    fun layoutMode(m: String?) = look(null, { it.copy(layoutMode = m) }, { it.copy(layoutMode = m) })

    // ─── slots (follow scope; per-(line,template), clear-when-default) ─────

    /** Set or clear (null value) one slot at the active scope, keyed to the
     * active template. A line's slot table is dropped once it is empty. */
    fun slot(key: String, value: String?, coalesce: String? = "slot:$key") =
        slots(listOf(key to value), coalesce)

    /**
     * Pairs apply in list order, so a repeated key ends with its last value. A null value removes
     * the key.
     */
    fun slots(kv: List<Pair<String, String?>>, coalesce: String? = null) {
        fun put(m: Map<String, String>): Map<String, String> {
            val n = m.toMutableMap()
            kv.forEach { (k, v) -> if (v == null) n.remove(k) else n[k] = v }
            return n
        }
        look(
            coalesce,
            all = { s ->
                val id = templateId
                s.copy(slots = s.slots.with(id, put(s.slots.of(id).orEmpty())))
            },
            line = { l ->
                val id = templateId
                val next = (l.slots ?: TemplateSlots.EMPTY).let { ts ->
                    ts.with(id, put(ts.of(id).orEmpty()))
                }
                l.copy(slots = next.takeIf { it != TemplateSlots.EMPTY })
            },
        )
    }

    fun template(id: String) {
        ctl.edit {
            // At All the template rules pick the new style. Otherwise only the targeted lines get
            // the new styleId, and the global style passes through unchanged.
            val np = if (target is StyleScope.All) {
                // global: the template rules pick the style, using and updating
                // this project's remembered template colours
                val (next, mem) = TemplateRules.pick(
                    it.style, id, TemplateColourMemory.of(it.id), Variants::surface, LookPlaces.of(id),
                )
                TemplateColourMemory.set(it.id, mem)
                // The same project is returned when the pick leaves the style unchanged.
                if (next == it.style) it else it.copy(style = next)
            } else {
                StyleEdits.patchLook(it, target, { s -> s }, { l -> l.copy(styleId = id) })
            }
            // afterPick receives both the project before the pick and the project after it.
            afterPick(it, np)
        }
    }

    /** Edit the selected word's own look table; nothing happens without a
     * selected word. */
    fun wordLook(coalesce: String? = null, f: (WordOverride) -> WordOverride) {
        // The word is captured before the edit runs, so the edit goes to the word that was
        // selected when this was called.
        val w = word ?: return
        ctl.edit(coalesce) { StyleEdits.patchWords(it, listOf(w.id), f) }
    }

    // ─── word mark (the selected word itself) ──────────────────────────────

    /** Edit the selected word on the timeline; nothing happens without a
     * selected word. */
    fun wordMark(coalesce: String? = null, f: (TWord) -> TWord) {
        val w = word ?: return
        ctl.edit(coalesce) { TimelineEdits.mapWord(it, w.id, f) }
    }

    /** Fan the given look fields out to every caption, from the first
     * selected caption at caption scope, else from the global style. */
    fun applyToAll(fields: Set<String>, box: Boolean = false, look: Set<String> = emptySet()) =
        ctl.edit { StyleEdits.applyToAllFrom(it, if (scope == "caption") firstKey else null, fields, box, look) }
}
