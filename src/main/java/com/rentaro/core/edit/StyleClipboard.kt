package com.rentaro.core.edit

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
 * Copy and paste of styling: a single word's formatting, or a whole line's look.
 *
 * A clip holds every copied key, including explicit-null "same as the default" marks,
 * and paste writes only the keys the clip carries, leaving every other option alone.
 */
object StyleClipboard {

    enum class Kind { WORD, CAPTION }

    /** Formatting keys a single WORD carries (= [TextOverrides]). */
    val WORD_TEXT = listOf("fontFamily", "fontFace", "casing", "underline", "strike", "letterSpacing",
        "color", "shadow", "shadowLayers", "longShadow", "shadowOff", "stroke", "background", "glow")
    /** Formatting keys a whole LINE carries. */
    val CAPTION_TEXT = listOf("fontFamily", "fontFace", "casing", "underline", "strike", "letterSpacing",
        "wordSpacing", "lineSpacing", "align", "color", "shadow", "shadowLayers", "longShadow",
        "shadowOff", "stroke", "background", "glow", "blend", "wordAnim", "captionAnim", "captionOut", "animSpeed",
        "spoken", "spokenHex", "spokenGrow", "upcoming", "upcomingDim")

    /**
     * A copied look. [values] holds EVERY copied key — including explicit-null
     * default marks — so paste can write the inherit flags verbatim. [label] is the
     * human-readable source ("word “…”", "caption 3").
     */
    data class Clip(val kind: Kind, val values: Map<String, Any?>, val label: String)

    private const val WORD_MAX = 18

    // --- labels -------------------------------------------------------------
    /** Collapse whitespace and quote a (shortened) token. */
    fun quoteWord(text: String?, max: Int = WORD_MAX): String {
        val t = (text ?: "").replace(Regex("\\s+"), " ").trim()
        // Keeps the label at most max characters including the ellipsis: a 25-character word with
        // max 18 becomes its first 17 characters plus "…".
        val short = if (t.length > max) t.substring(0, max - 1).trimEnd() + "…" else t
        return "“$short”"
    }
    fun wordLabel(text: String) = "word ${quoteWord(text)}"
    /**
     * Index is zero-based, so index 2 is labelled "caption 3".
     */
    fun captionLabel(index: Int) = "caption ${index + 1}"

    // --- copy ---------------------------------------------------------------
    /** Copy a single word's formatting + its size (= `word.size`) + its own text colour. */
    fun copyWord(w: TWord, o: WordOverride?, label: String = wordLabel(w.text)): Clip = Clip(Kind.WORD, buildMap {
        val t = o?.text ?: TextOverrides.EMPTY
        // Every key goes in, null included, so a paste resets an option the source left unset.
        for (k in WORD_TEXT) put("text.$k", StyleEdits.get(t, k))
        put("look.textColor", w.color?.let(::hex))
        put("word.size", w.scale.takeIf { it != 1f })   // null when the word is at ×1
    }, label)

    /** Copy a whole line's look + its text formatting, EXPANDED against the global default. */
    fun copyCaption(st: CaptionStyle, line: LineOverride?, label: String, titleSize: Boolean): Clip {
        // The line's values are merged over the global style, so the clip is complete without the
        // source line.
        val t = st.text.merge(line?.text)
        val slots = st.slots.merge(line?.slots)
        val emph = st.emphasis.merge(line?.emphasis)
        return Clip(Kind.CAPTION, buildMap {
            put("template.style", line?.styleId ?: st.templateId)
            // Empty slots are stored as null, so paste skips them and the target's slots stay.
            put("template.slots", slots.takeIf { it != TemplateSlots.EMPTY })
            for (k in CAPTION_TEXT) put("text.$k", StyleEdits.get(t, k))
            put("look.textColor", line?.textColor ?: st.textColor?.let(::hex))
            put("look.accentColor", line?.accentColor ?: st.accentColor?.let(::hex))
            put("look.emphasis", emph.takeIf { it != EmphasisStyle() })
            // Never null: falls back to "splash".
            put("look.layoutMode", line?.layoutMode ?: st.layoutMode ?: "splash")
            put("size.fontScale", line?.fontScale ?: st.sizeScale)
            // The line's own emphasis size, else the global one only when [titleSize] asks for it.
            put("title.fontScale", line?.emphFontScale ?: if (titleSize) st.emphFontScale else null)
        }, label)
    }

    private fun hex(c: Int) = toHex(c)

    /** True when every copied value is unset. */
    fun isPlain(c: Clip) = c.values.values.all { it == null }

    // --- paste --------------------------------------------------------------
    /** Paste a clip onto one word — writes its copied options only (rest of the word untouched). */
    fun pasteOnWord(p: Project, id: String, c: Clip): Project {
        val v = c.values
        val overrides = StyleEdits.mapWord(p.style, id) { o ->
            var t = o.text ?: TextOverrides.EMPTY
            // Key presence decides the write, so an explicit null clears that option on the
            // target.
            for (k in WORD_TEXT) if ("text.$k" in v) t = StyleEdits.set(t, k, v["text.$k"])
            // Overrides left empty are stored as null.
            o.copy(text = if (t == TextOverrides.EMPTY) null else t)
        }
        // Reuses the original style object when nothing changed.
        val style = if (overrides == p.style) p.style else overrides
        // The transcript word itself: its colour + size fields.
        val tw = p.transcript?.words?.map { w ->
            if (w.id != id) return@map w
            var n = w
            if ("look.textColor" in v) n = n.copy(color = parseHex(v["look.textColor"] as String?))
            // A null size restores the word to ×1.
            if ("word.size" in v) n = n.copy(scale = (v["word.size"] as Float?) ?: 1f)
            n
        }
        // A project without a transcript keeps it null.
        val transcript = p.transcript?.let { if (tw == null) it else it.copy(words = tw) }
        return p.copy(style = style, transcript = transcript)
    }

    /** Pure: [o] with [c]'s copied options written over it, leaving every other key alone. */
    fun lineWithClip(o: LineOverride?, c: Clip, current: String): LineOverride {
        val v = c.values
        var line = o ?: LineOverride.EMPTY
        // Switch the template only when it differs from the current one.
        (v["template.style"] as String?)?.takeIf { it.isNotEmpty() && it != current }?.let { line = line.copy(styleId = it) }
        // Text formatting: only the keys present in [values] are written.
        var t = line.text ?: TextOverrides.EMPTY; var tDirty = false
        // tDirty ensures a clip without text keys leaves the line's text exactly as it was.
        for (k in CAPTION_TEXT) if ("text.$k" in v) { t = StyleEdits.set(t, k, v["text.$k"]); tDirty = true }
        if (tDirty) line = line.copy(text = if (t == TextOverrides.EMPTY) null else t)
        // A caption clip writes its colours as they are; a word clip writes only a non-null colour.
        if ("look.textColor" in v && (c.kind == Kind.CAPTION || v["look.textColor"] != null))
            line = line.copy(textColor = v["look.textColor"] as String?)
        if ("look.accentColor" in v && (c.kind == Kind.CAPTION || v["look.accentColor"] != null))
            line = line.copy(accentColor = v["look.accentColor"] as String?)
        // A default emphasis is stored as null, which also clears the line's own emphasis.
        if ("look.emphasis" in v) line = line.copy(emphasis = (v["look.emphasis"] as EmphasisStyle?)?.takeIf { e -> e != EmphasisStyle() })
        (v["template.slots"] as TemplateSlots?)?.let { line = line.copy(slots = ((line.slots ?: TemplateSlots.EMPTY).merge(it)).takeIf { s -> s != TemplateSlots.EMPTY }) }
        (v["look.layoutMode"] as String?)?.takeIf { it == "splash" || it == "center" }?.let { line = line.copy(layoutMode = it) }
        (v["size.fontScale"] as Float?)?.takeIf { it.isFinite() }?.let { line = line.copy(fontScale = it) }
        (v["title.fontScale"] as Float?)?.takeIf { it.isFinite() }?.let { line = line.copy(emphFontScale = it) }
        return line
    }

    /** Paste a clip onto one or many lines. */
    fun pasteOnCaptions(p: Project, keys: List<String>, c: Clip): Project {
        var st = p.style
        // Each line is compared with its own template, or the global one when it has none.
        for (k in keys) st = StyleEdits.mapLine(st, k) { lineWithClip(it, c, it.styleId ?: st.templateId) }
        // Returns the same project when no line changed.
        return if (st == p.style) p else p.copy(style = st)
    }

    // --- per-word live styling ----------------------------------------------
    /**
     * A word's CURRENT text look distilled to an [EmphasisStyle] — its own colour, size
     * and font/face/casing/underline.
     */
    fun emphasisFromWord(e: EmphasisStyle, w: TWord, o: WordOverride?): EmphasisStyle {
        val t = o?.text ?: TextOverrides.EMPTY
        // The word's own colour wins; an override colour counts only when it is solid.
        val colour = w.color?.let(::hex) ?: t.color?.takeIf { it.mode == "solid" }?.hex
        // Rounded to one decimal and kept within 1..3.
        val size = w.scale.takeIf { it != 1f }?.let { Math.round(it * 10f) / 10f }?.coerceIn(1f, 3f)
        // Sizes become, for example, 1.26 → 1.3, 0.5 → 1 and 4.2 → 3, and exactly 1 → null; fields
        // not listed keep their values from e.
        return e.copy(hex = colour, size = size, fontFamily = t.fontFamily, fontFace = t.fontFace,
            casing = t.casing, underline = t.underline)
    }
}
