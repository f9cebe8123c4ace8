package com.rentaro.core.edit

import com.rentaro.core.model.CaptionBox
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.EmphasisStyle
import com.rentaro.core.model.LineOverride
import com.rentaro.core.model.TemplateSlots
import com.rentaro.core.model.TextOverrides
import com.rentaro.core.model.parseHex
import com.rentaro.core.model.toHex

/**
 * Pure rules for template changes: variant clearing, placement, custom-style checks and presets.
 */
object TemplateRules {

    /**
     * An accent equal to this counts as no custom style in hasCustomStyle.
     */
    const val DEFAULT_ACCENT = -16337196

    /** The current template's variant surface — see [clearVariant]. */
    data class VariantSurface(
        val accent: Boolean = false,
        val text: Boolean = false,
        val textKeys: Set<String> = emptySet(),
        val emphKeys: Set<String> = emptySet(),
        val slotKeys: Map<String, Set<String>> = emptyMap(),
    )

    /** Clear what the current variant set (colours, text, emphasis, slot keys) so a template pick lands on
     *  the new default. */
    fun clearVariant(st: CaptionStyle, s: VariantSurface): CaptionStyle {
        var text = st.text
        for (k in s.textKeys) text = StyleEdits.set(text, k, null)
        var em = st.emphasis
        for (k in s.emphKeys) em = clearEmph(em, k)
        var slots = st.slots
        /**
         * Templates with no slot map in the style are skipped, not created empty. Only the listed
         * keys are removed.
         */
        for ((tpl, keys) in s.slotKeys) slots.of(tpl)?.let { m -> slots = slots.with(tpl, m - keys) }
        return st.copy(
            accentColor = if (s.accent) null else st.accentColor,
            textColor = if (s.text) null else st.textColor,
            text = text,
            emphasis = em,
            slots = slots,
        )
    }

    /**
     * Unknown keys leave the emphasis unchanged.
     */
    private fun clearEmph(e: EmphasisStyle, k: String): EmphasisStyle = when (k) {
        "mode" -> e.copy(mode = null)
        "size" -> e.copy(size = null)
        "hex" -> e.copy(hex = null)
        "fontFamily" -> e.copy(fontFamily = null)
        "fontFace" -> e.copy(fontFace = null)
        "casing" -> e.copy(casing = null)
        "underline" -> e.copy(underline = null)
        else -> e
    }

    /* Built-in per-family placement. Templates in BEHIND_SUBJECT_TEMPLATES sit behind the subject and
     * start from the centred box; the other boxes are the fixed seeds of their templates. */
    val BEHIND_SUBJECT_TEMPLATES = setOf("aura", "aura_helvetica", "editor_masala")
    val CENTRED = CaptionBox(50f, 50f, 84f)
    /**
     * The default box, with x, y and width in percent. A style sitting here is treated as movable
     * by place.
     */
    val BOTTOM = CaptionBox(50f, 85f, 84f)
    val BIG_RED = CaptionBox(50f, 30f, 84f)
    val KESAR_PLACE = CaptionBox(50f, 60f, 84f)
    val NIMBU_PLACE = CaptionBox(50f, 56f, 86f)

    fun boxOf(st: CaptionStyle) = CaptionBox(st.xPercent, st.yPercent, st.widthPercent)
    private fun withBox(st: CaptionStyle, b: CaptionBox) =
        st.copy(xPercent = b.xPercent, yPercent = b.yPercent, widthPercent = b.widthPercent)

    /**
     * Place the style after a template change — defers to the creator-tuned [look] seeds whenever they
     * exist, and applies the family table otherwise. Only a style still on the default box or on the box
     * we last placed it at ([CaptionStyle.boxFromPick]) is moved by the seeds; big_red always takes its box.
     */
    fun place(st: CaptionStyle, next: String, look: LookPlace?): CaptionStyle {
        val box = boxOf(st)
        // The style still sits on the anchor we set: we placed it.
        var own = st.boxFromPick != null && st.boxFromPick == box
        // Movable when on our anchor or on the default box.
        val movable = box == BOTTOM || own
        var out = st
        fun put(b: CaptionBox) { out = withBox(out, b); own = true }
        // big_red ignores movable and always takes its box.
        if (next == "big_red") put(BIG_RED)
        // Family entry: templates that live behind the subject centre, unless the user is on their own box.
        if (next in BEHIND_SUBJECT_TEMPLATES && movable) put(CENTRED)
        // Branch order matters. A tuned, non-behind seed claims the pick even when the box is not
        // movable, so such a template never falls back to BOTTOM. Likewise kesar or nimbu on a
        // user-moved box keep that box.
        when {
            // Creator-tuned seed for the template joined.
            look != null && look.captionYPct != null && !look.behindSubject ->
                if (movable) put(CaptionBox(50f, look.captionYPct, look.boxWidthPct ?: 84f))
            next == "kesar" -> if (movable) put(KESAR_PLACE)
            next == "nimbu" -> if (movable) put(NIMBU_PLACE)
            // Leaving a box we placed for an untuned template: drop back to the default box, which is no
            // longer our anchor.
            look?.behindSubject != true && next != "big_red" &&
                next !in BEHIND_SUBJECT_TEMPLATES && own -> {
                // Sets the box directly rather than through put, because put would mark BOTTOM as
                // our anchor.
                out = withBox(out, BOTTOM)
                own = false
            }
        }
        // Behind-the-subject seed — applied after the table above, so the creator-tuned position always
        // wins for those templates.
        if (look != null && look.behindSubject) put(CaptionBox(50f, look.captionYPct ?: 78.5f, look.boxWidthPct ?: 84f))
        // Records the final box only when we placed it. If the user later drags off it, own is
        // false on the next pick and their box is left alone.
        return out.copy(boxFromPick = if (own) boxOf(out) else null)
    }

    /** Creator-specified entry placement for a template. */
    data class LookPlace(val captionYPct: Float?, val boxWidthPct: Float?, val behindSubject: Boolean)

    /** A template change is a placement event: remember the leaving template's colours, seed the destination
     *  template's seen colours, and carry on [place]. */
    fun pick(st: CaptionStyle, next: String, memory: Map<String, Colours>, surfaceOf: (String) -> VariantSurface,
             look: LookPlace? = null): Pair<CaptionStyle, Map<String, Colours>> {
        /**
         * Re-picking the current template changes nothing, including memory.
         */
        if (next == st.templateId) return st to memory
        // Save the leaving template's seen colours as it shows (clear the variant first); the template
        // change discards the variant wholesale.
        val cleared = if (st.variantId != null) clearVariant(st, surfaceOf(st.templateId)) else st
        val kept = if (st.variantId != null) {
            st.copy(text = cleared.text, emphasis = cleared.emphasis, slots = cleared.slots, variantId = null)
        } else st
        /**
         * The leaving template is remembered with its variant colours stripped, so a variant's
         * accent is never replayed as that template's own colour.
         */
        val newMemory = memory + (st.templateId to Colours(cleared.accentColor, cleared.textColor))
        val seen = newMemory[next]
        /**
         * A destination with no memory entry gets null colours and so shows its template defaults.
         * The colours kept from st are always replaced here.
         */
        val colours = kept.copy(accentColor = seen?.accent, textColor = seen?.text)
        val placed = place(colours, next, look)
        return placed.copy(templateId = next) to newMemory
    }

    /**
     * A null field means the template default.
     */
    data class Colours(val accent: Int?, val text: Int?)

    /** Any user changes beyond the template selection; rows and boxes don't count. */
    fun hasCustomStyle(st: CaptionStyle) =
        (st.accentColor != null && st.accentColor != DEFAULT_ACCENT) || (st.layoutMode != null && st.layoutMode != "splash") ||
            st.emphasis != EmphasisStyle() || st.variantId != null
    /**
     * A null emphasis and an all-default one both count as unchanged.
     */
    fun hasCustomStyle(l: LineOverride?) = l != null && (l.accentColor != null || l.layoutMode != null ||
        (l.emphasis != null && l.emphasis != EmphasisStyle()) || l.variantId != null)

    /** Remove the (possibly custom) style while keeping the row's chosen template. */
    fun removeStyle(st: CaptionStyle, surface: VariantSurface): CaptionStyle {
        // Only variant-owned text colour is cleared. Accent is nulled below anyway, and rows and
        // box are untouched.
        val cleared = if (st.variantId != null) clearVariant(st, surface).let {
            st.copy(textColor = it.textColor, text = it.text, slots = it.slots, variantId = null)
        } else st
        return cleared.copy(accentColor = null, emphasis = EmphasisStyle(), layoutMode = null)
    }
    /**
     * Unlike the style version, emphasis goes to null rather than a default EmphasisStyle, and
     * textColor is kept.
     */
    fun removeStyle(l: LineOverride): LineOverride =
        l.copy(accentColor = null, layoutMode = null, emphasis = null, variantId = null)

    /** Apply a preset's look onto the current style — template, colours, size, placement; text, emphasis
     *  and slots are merged. The variant and pick anchor are always dropped. */
    fun presetLook(st: CaptionStyle, line: LineOverride?): CaptionStyle {
        // Applied even when there is no line, so the variant and the pick anchor are always dropped.
        val reset = st.copy(
            variantId = null, boxFromPick = null,
        )
        line ?: return reset
        // A line box replaces x, y and width together. Rows become 2 only for "double", and any
        // other captionLines value gives 1.
        val base = line.box ?: boxOf(st)
        return reset.copy(
            templateId = line.styleId ?: st.templateId,
            accentColor = line.accentColor?.let { parseHex(it) } ?: st.accentColor,
            textColor = line.textColor?.let { parseHex(it) } ?: st.textColor,
            sizeScale = line.fontScale ?: st.sizeScale, yPercent = base.yPercent,
            rows = line.captionLines?.let { if (it == "double") 2 else 1 } ?: st.rows,
            xPercent = base.xPercent, widthPercent = base.widthPercent,
            text = st.text.merge(line.text), emphasis = st.emphasis.merge(line.emphasis),
            slots = st.slots.merge(line.slots),
            layoutMode = line.layoutMode ?: st.layoutMode,
            emphFontScale = line.emphFontScale ?: st.emphFontScale,
        )
    }

    /** Copy everything a preset carries onto [st]; the variant and pick anchor are dropped. */
    fun applyPreset(st: CaptionStyle, pr: CaptionStyle): CaptionStyle = st.copy(
        templateId = pr.templateId, accentColor = pr.accentColor, textColor = pr.textColor,
        sizeScale = pr.sizeScale, yPercent = pr.yPercent, rows = pr.rows,
        xPercent = pr.xPercent, widthPercent = pr.widthPercent,
        text = pr.text, emphasis = pr.emphasis, layoutMode = pr.layoutMode,
        slots = pr.slots, emphFontScale = pr.emphFontScale,
        variantId = null, boxFromPick = null,
    )

    /** Overwrite a saved preset with the live style — look, placement and slots, not just the template. */
    fun applyPreset(l: LineOverride, pr: CaptionStyle): LineOverride = l.copy(
        styleId = pr.templateId, text = pr.text.takeIf { it != TextOverrides.EMPTY },
        box = CaptionBox(pr.xPercent, pr.yPercent, pr.widthPercent), fontScale = pr.sizeScale,
        emphFontScale = pr.emphFontScale,
        accentColor = pr.accentColor?.let { toHex(it) }, textColor = pr.textColor?.let { toHex(it) },
        emphasis = pr.emphasis.takeIf { it != EmphasisStyle() }, layoutMode = pr.layoutMode ?: "splash",
        captionLines = if (pr.rows >= 2) "double" else "single",
        slots = pr.slots.takeIf { it != TemplateSlots.EMPTY },
        variantId = null,
    )
}
