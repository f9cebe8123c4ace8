package com.rentaro.core.edit

import com.rentaro.core.model.BackgroundCfg
import com.rentaro.core.model.CaptionLine
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.FontFaceSel
import com.rentaro.core.model.GlowCfg
import com.rentaro.core.model.LineOverride
import com.rentaro.core.model.LongShadowCfg
import com.rentaro.core.model.Project
import com.rentaro.core.model.ShadowCfg
import com.rentaro.core.model.StrokeCfg
import com.rentaro.core.model.TextColor
import com.rentaro.core.model.TextOverrides
import com.rentaro.core.model.WordOverride
import com.rentaro.core.model.parseHex
import com.rentaro.core.model.toHex

/**
 * Pure helpers that move style fields between [TextOverrides] and the
 * targets a [StyleScope] names.
 */
object StyleEdits {

    const val ACCENT_COLOR = "accentColor"
    const val LAYOUT_MODE = "layoutMode"
    const val TEXT_COLOR = "textColor"

    /** Text fields a per-word override carries; the remaining fields of a
     *  word-scoped patch go to the words' caption line. */
    val WORD_FIELDS: Set<String> = setOf(
        "fontFamily", "fontFace", "casing", "underline", "strike", "color",
        "letterSpacing", "shadow", "shadowLayers", "longShadow", "shadowOff",
        "stroke", "background", "glow", "opacity")

    /** Getter and setter for each [TextOverrides] field, keyed by field name. */
    private val FIELDS: Map<String, Pair<(TextOverrides) -> Any?, (TextOverrides, Any?) -> TextOverrides>> = mapOf(
        "fontFamily" to Pair({ t -> t.fontFamily }, { t, v -> t.copy(fontFamily = v as String?) }),
        "fontFace" to Pair({ t -> t.fontFace }, { t, v -> t.copy(fontFace = v as FontFaceSel?) }),
        "casing" to Pair({ t -> t.casing }, { t, v -> t.copy(casing = v as String?) }),
        "underline" to Pair({ t -> t.underline }, { t, v -> t.copy(underline = v as Boolean?) }),
        "strike" to Pair({ t -> t.strike }, { t, v -> t.copy(strike = v as Boolean?) }),
        "align" to Pair({ t -> t.align }, { t, v -> t.copy(align = v as String?) }),
        "color" to Pair({ t -> t.color }, { t, v -> t.copy(color = v as TextColor?) }),
        "letterSpacing" to Pair({ t -> t.letterSpacing }, { t, v -> t.copy(letterSpacing = v as Float?) }),
        "wordSpacing" to Pair({ t -> t.wordSpacing }, { t, v -> t.copy(wordSpacing = v as Float?) }),
        "lineSpacing" to Pair({ t -> t.lineSpacing }, { t, v -> t.copy(lineSpacing = v as Float?) }),
        "shadow" to Pair({ t -> t.shadow }, { t, v -> t.copy(shadow = v as ShadowCfg?) }),
        "shadowLayers" to Pair({ t -> t.shadowLayers }, { t, v -> t.copy(shadowLayers = v as List<ShadowCfg>?) }),
        "longShadow" to Pair({ t -> t.longShadow }, { t, v -> t.copy(longShadow = v as LongShadowCfg?) }),
        "shadowOff" to Pair({ t -> t.shadowOff }, { t, v -> t.copy(shadowOff = v as Boolean?) }),
        "stroke" to Pair({ t -> t.stroke }, { t, v -> t.copy(stroke = v as StrokeCfg?) }),
        "background" to Pair({ t -> t.background }, { t, v -> t.copy(background = v as BackgroundCfg?) }),
        "wordAnim" to Pair({ t -> t.wordAnim }, { t, v -> t.copy(wordAnim = v as String?) }),
        "captionAnim" to Pair({ t -> t.captionAnim }, { t, v -> t.copy(captionAnim = v as String?) }),
        "captionOut" to Pair({ t -> t.captionOut }, { t, v -> t.copy(captionOut = v as String?) }),
        "animSpeed" to Pair({ t -> t.animSpeed }, { t, v -> t.copy(animSpeed = v as Float?) }),
        "motionBlur" to Pair({ t -> t.motionBlur }, { t, v -> t.copy(motionBlur = v as Float?) }),
        "spoken" to Pair({ t -> t.spoken }, { t, v -> t.copy(spoken = v as String?) }),
        "spokenHex" to Pair({ t -> t.spokenHex }, { t, v -> t.copy(spokenHex = v as String?) }),
        "upcoming" to Pair({ t -> t.upcoming }, { t, v -> t.copy(upcoming = v as String?) }),
        "spokenGrow" to Pair({ t -> t.spokenGrow }, { t, v -> t.copy(spokenGrow = v as Float?) }),
        "upcomingDim" to Pair({ t -> t.upcomingDim }, { t, v -> t.copy(upcomingDim = v as Float?) }),
        "glow" to Pair({ t -> t.glow }, { t, v -> t.copy(glow = v as GlowCfg?) }),
        "opacity" to Pair({ t -> t.opacity }, { t, v -> t.copy(opacity = v as Float?) }),
        "rotate" to Pair({ t -> t.rotate }, { t, v -> t.copy(rotate = v as Float?) }),
        "scaleX" to Pair({ t -> t.scaleX }, { t, v -> t.copy(scaleX = v as Float?) }),
        "scaleY" to Pair({ t -> t.scaleY }, { t, v -> t.copy(scaleY = v as Float?) }),
        "mirror" to Pair({ t -> t.mirror }, { t, v -> t.copy(mirror = v as String?) }),
        "curve" to Pair({ t -> t.curve }, { t, v -> t.copy(curve = v as Float?) }),
        "blend" to Pair({ t -> t.blend }, { t, v -> t.copy(blend = v as String?) }),
    )

    /** The style key of a caption line: its first word id; null for an empty line. */
    fun keyOf(line: CaptionLine): String? = line.wordIds.firstOrNull()
    /**
     * An index out of range gives null, the same as an empty line.
     */
    fun keyOf(p: Project, lineIndex: Int): String? = p.captions.getOrNull(lineIndex)?.let { keyOf(it) }

    /**
     * An unknown field yields null.
     */
    fun get(t: TextOverrides, field: String): Any? = FIELDS[field]?.first?.invoke(t)

    /** [t] with [field] set to [v]; an unknown field leaves [t] unchanged. */
    fun set(t: TextOverrides, field: String, v: Any?): TextOverrides =
        FIELDS[field]?.second?.invoke(t, v) ?: t

    /**
     * Copies exactly [fields] from [from] into [to]. A null in [from] clears
     * the field in [to].
     */
    fun take(to: TextOverrides, from: TextOverrides, fields: Set<String>): TextOverrides {
        var out = to
        for (f in fields) out = set(out, f, get(from, f))
        return out
    }

    /** null when [t] is null or equals [TextOverrides.EMPTY], so an empty
     *  override is stored as no override at all. */
    private fun nonEmpty(t: TextOverrides?): TextOverrides? = if (t == null || t == TextOverrides.EMPTY) null else t

    // ---- the entry maps, under key -------------------------------------------

    /** Maps the line entry under [key] through [f]; an empty result removes the entry. */
    fun mapLine(st: CaptionStyle, key: String, f: (LineOverride) -> LineOverride): CaptionStyle {
        val entry = f(st.lines[key] ?: LineOverride.EMPTY)
        // An empty entry is never stored, so a missing key and an empty override mean the same.
        val lines = if (entry.isEmpty) st.lines - key else st.lines + (key to entry)
        return st.copy(lines = lines)
    }

    /** Maps the word entry under [id] through [f]; an empty result removes the entry. */
    fun mapWord(st: CaptionStyle, id: String, f: (WordOverride) -> WordOverride): CaptionStyle {
        val entry = f(st.words[id] ?: WordOverride.EMPTY)
        val words = if (entry.isEmpty) st.words - id else st.words + (id to entry)
        return st.copy(words = words)
    }

    // ---- scoped edits ----------------------------------------------------------

    /**
     * Patches every target of [scope] through [f]. [StyleScope.Words] writes
     * [WORD_FIELDS] to the words and the remaining fields to their caption
     * line. An unchanged style returns [p] itself.
     */
    fun patchText(p: Project, scope: StyleScope, f: (TextOverrides) -> TextOverrides): Project {
        val st = p.style
        val out = when (scope) {
            StyleScope.All -> st.copy(text = f(st.text))

            is StyleScope.Captions -> scope.keys.fold(st) { s, k ->
                mapLine(s, k) { it.copy(text = nonEmpty(f(it.text ?: TextOverrides.EMPTY))) }
            }

            is StyleScope.Words -> {
                // Fields that a word override does not carry go to the caption line.
                val nonWord = FIELDS.keys - WORD_FIELDS
                val afterWords = scope.ids.fold(st) { s, id ->
                    mapWord(s, id) { it.copy(text = nonEmpty(take(it.text ?: TextOverrides.EMPTY, f(it.text ?: TextOverrides.EMPTY), WORD_FIELDS))) }
                }
                mapLine(afterWords, scope.captionKey) {
                    // The line keeps its own WORD_FIELDS values. Only the fields outside
                    // WORD_FIELDS, such as align, come from f.
                    it.copy(text = nonEmpty(take(it.text ?: TextOverrides.EMPTY, f(it.text ?: TextOverrides.EMPTY), nonWord)))
                }
            }
        }
        // Returns p itself when f changed nothing.
        return if (out == st) p else p.copy(style = out)
    }

    /**
     * Patches the whole style through [all], or each targeted line through
     * [line]; [StyleScope.Words] patches the words' caption line.
     */
    fun patchLook(
        p: Project,
        scope: StyleScope,
        all: (CaptionStyle) -> CaptionStyle,
        line: (LineOverride) -> LineOverride,
    ): Project {
        val st = p.style
        val out = when (scope) {
            StyleScope.All -> all(st)
            is StyleScope.Captions -> scope.keys.fold(st) { s, k -> mapLine(s, k, line) }
            is StyleScope.Words -> mapLine(st, scope.captionKey, line)
        }
        return if (out == st) p else p.copy(style = out)
    }

    // ---- words -------------------------------------------------------------------

    /** Patches every word in [ids]. */
    fun patchWords(p: Project, ids: List<String>, f: (WordOverride) -> WordOverride): Project {
        val st = ids.fold(p.style) { s, id -> mapWord(s, id, f) }
        return if (st == p.style) p else p.copy(style = st)
    }

    // ---- apply-to-all ----------------------------------------------------------------

    /**
     * Writes [fields] of [values] into the style default and clears those
     * fields from every line override, dropping entries left empty.
     */
    fun applyToAll(p: Project, values: TextOverrides, fields: Set<String>): Project {
        val st = p.style
        var newLines: MutableMap<String, LineOverride> = mutableMapOf()
        for ((key, lo) in st.lines) {
            // Entries without text keep a null text. The others lose the cleared fields, and a
            // text left empty becomes null.
            val nextText = lo.text?.let { var t = it; for (f in fields) t = set(t, f, null); nonEmpty(t) }
            val nextLo = lo.copy(text = nextText)
            if (!nextLo.isEmpty) newLines[key] = nextLo
        }
        // take copies nulls, so a null in values clears that field of the default.
        val newText = take(st.text, values, fields)
        return p.copy(style = st.copy(text = newText, lines = newLines))
    }

    /**
     * Promotes the [fields] of the line under [sourceKey] to the style default,
     * with [box] its box too, and the look keys named in [look]. Then clears
     * the same from every line override, dropping entries left empty.
     */
    fun applyToAllFrom(
        p: Project,
        sourceKey: String?,
        fields: Set<String>,
        box: Boolean,
        look: Set<String> = emptySet(),
    ): Project {
        val st = p.style
        val src = sourceKey?.let { st.lines[it] }
        var newText = st.text
        // Unlike take, a null in the source line leaves the default unchanged, so fields the line
        // never set don't clear it.
        src?.text?.let { src -> for (f in fields) get(src, f)?.let { newText = set(newText, f, it) } }
        var container = st.copy(text = newText)
        if (box && src != null) {
            src.box?.let { container = container.copy(yPercent = it.yPercent, xPercent = it.xPercent, widthPercent = it.widthPercent) }
        }
        if (src != null) {
            // Only the look keys named in [look] move to the style default.
            if (TEXT_COLOR in look) src.textColor?.let { container = container.copy(textColor = parseHex(it)) }
            if (ACCENT_COLOR in look) src.accentColor?.let { container = container.copy(accentColor = parseHex(it)) }
            if (LAYOUT_MODE in look) src.layoutMode?.let { container = container.copy(layoutMode = it) }
        }
        val newLines = mutableMapOf<String, LineOverride>()
        for ((key, lo) in st.lines) {
            var n = lo
            // This clears the source line too, so the promoted values then come only from the
            // default.
            n.text?.let { s -> n = n.copy(text = nonEmpty(fields.fold(s) { acc, f -> set(acc, f, null) })) }
            if (box) n = n.copy(box = null)
            // Clear only the look keys named in [look]; the rest stay per-line.
            if (TEXT_COLOR in look) n = n.copy(textColor = null)
            if (ACCENT_COLOR in look) n = n.copy(accentColor = null)
            if (LAYOUT_MODE in look) n = n.copy(layoutMode = null)
            if (!n.isEmpty) newLines[key] = n
        }
        return p.copy(style = container.copy(lines = newLines))
    }


    /** Maps every line entry through [f], dropping entries left empty. */
    fun clearLines(st: CaptionStyle, f: (LineOverride) -> LineOverride): CaptionStyle {
        // Entries that f empties are dropped. When nothing changed, st itself is returned.
        val lines = st.lines.mapValues { (_, lo) -> f(lo) }.filterValues { !it.isEmpty }
        return if (lines == st.lines) st else st.copy(lines = lines)
    }

    // ---- apply-scope menus -------------------------------------------------------------

    fun applyCount(p: Project): Int = p.captions.size

    /** Removes the line overrides stored under [keys]. */
    fun resetCaptions(p: Project, keys: List<String>): Project {
        val st = p.style
        val lines = st.lines - keys.toSet()
        // Keys without an entry are ignored. If none had one, p itself is returned.
        if (lines == st.lines) return p
        return p.copy(style = st.copy(lines = lines))
    }

    /** Whether any of [keys] has a non-empty line override. */
    fun hasOwnStyle(p: Project, keys: List<String>): Boolean =
        keys.any { k -> p.style.lines[k]?.let { !it.isEmpty } == true }

    /**
     * The style default merged with the line override under [key], flattened
     * into one [LineOverride].
     */
    fun copyLook(p: Project, key: String): LineOverride {
        val st = p.style
        val lo = st.lines[key] ?: LineOverride.EMPTY
        // Line values win over the defaults. Colors go back to hex strings so the result can be
        // pasted as a line override.
        return lo.copy(
            styleId = lo.styleId ?: st.templateId,
            text = nonEmpty(st.text.merge(lo.text)),
            fontScale = lo.fontScale ?: st.sizeScale,
            emphasis = st.emphasis.merge(lo.emphasis),
            accentColor = lo.accentColor ?: st.accentColor?.toHex(),
            textColor = lo.textColor ?: st.textColor?.toHex(),
        )
    }

    /** Writes [look] under every key in [keys], keeping each target's own box and kf. */
    fun pasteLook(p: Project, keys: List<String>, look: LineOverride): Project {
        // look replaces the whole entry except box and kf. If that leaves it empty, mapLine
        // removes the key.
        val st = keys.fold(p.style) { s, k -> mapLine(s, k) { old -> look.copy(box = old.box, kf = old.kf) } }
        return p.copy(style = st)
    }


    /**
     * Re-keys line overrides after the captions changed: each line takes the
     * override and `behind` flag of the first matching line of [before],
     * checking [explicit] first. Returns [p] itself when nothing changed.
     */
    fun rekey(p: Project, before: Project, explicit: Map<String, String> = emptyMap()): Project {
        val st = p.style
        val beforeLines = before.captions
        val afterLines = p.captions
        // With the same word grouping and no explicit mapping, every key stays where it was.
        if (beforeLines.map { it.wordIds } == afterLines.map { it.wordIds } && explicit.isEmpty())
            return p
        // wordId -> key of the line that held it in [before] (first owner wins).
        val owner = HashMap<String, String>()
        // Keys of the lines that sat behind in [before].
        val stackMember = HashMap<String, Boolean>()
        for (c in beforeLines) {
            c.wordIds.firstOrNull()?.let { k ->
                if (c.behind) stackMember[k] = true
                // putIfAbsent keeps the first line that held a word. A line without words owns
                // nothing and cannot be a key.
                for (id in c.wordIds) owner.putIfAbsent(id, k)
            }
        }
        val beforeStack: Map<String, Boolean> = stackMember
        // Starts empty, so an override whose key matches no current line is dropped.
        val lines = LinkedHashMap<String, LineOverride>()
        val afterStack = mutableListOf<CaptionLine>()
        for (line in afterLines) {
            var c = line
            val ck = c.wordIds.firstOrNull()
            if (ck != null) {
                val keys = LinkedHashSet<String>()
                explicit[ck]?.let { keys += it }
                for (id in c.wordIds) owner[id]?.let { keys += it }
                // Candidates are tried in order: the explicit mapping, then the owners of this
                // line's words in word order. The first one that had an override or sat behind
                // wins. Example: merging lines keyed "a" and "b", where only "b" has an override,
                // gives the merged line (key "a") the override of "b".
                val key = keys.firstOrNull { st.lines.containsKey(it) || beforeStack[it] == true }
                if (key == null) {
                    // A line whose words all existed before, but whose candidates had no override
                    // and none sat behind, drops behind. A line made only of new words keeps its
                    // flag.
                    if (c.behind && keys.isNotEmpty()) c = c.copy(behind = false)
                } else {
                    // The override is stored under this line's own first word id. After a split,
                    // every piece whose words the old key owned gets its own copy. For example, [a
                    // b c] split into [a b] and [c] stores the override under both "a" and "c".
                    st.lines[key]?.let { lines[ck] = it }
                    val wasStack = stackMember[key] == true
                    // behind follows the line the override came from, not the line's own earlier
                    // flag.
                    if (c.behind != wasStack) c = c.copy(behind = wasStack)
                }
            }
            afterStack += c
        }
        val newStyle = if (lines != st.lines) st.copy(lines = lines) else st
        // Returns p itself so callers can detect a no-op by identity.
        if (newStyle === st && afterStack == afterLines) return p
        return p.copy(captions = afterStack, style = newStyle)
    }
}
