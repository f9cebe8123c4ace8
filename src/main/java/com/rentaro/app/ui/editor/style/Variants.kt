package com.rentaro.app.ui.editor.style

import com.rentaro.core.edit.StyleEdits
import com.rentaro.core.edit.TemplateRules
import com.rentaro.core.model.EmphasisStyle
import com.rentaro.core.model.FontFaceSel
import com.rentaro.core.model.ShadowCfg
import com.rentaro.core.model.TextOverrides

// Curated style variants: an ordered picker list of named looks per template.
// A variant may carry an accent color, a text color, a text override diff, an
// emphasis style diff and a template param (slot) diff.

object Variants {

    // Per template id, its variants in picker order.
    private val ALL: Map<String, List<Variant>> = mapOf(
        "rentaro" to listOf(
            v("rentaro-midnight", "Midnight", accent = "#7C5CFF", text = "#E8E4FF"),
            v("rentaro-ember", "Ember", accent = "#FF6B35", text = "#FFE9DF"),
            v("rentaro-mono", "Mono", accent = "#FFFFFF", text = "#9AA0A6"),
            v("rentaro-mint", "Mint", accent = "#2BE8A5", text = "#DFF7EE"),
            v("rentaro-punch", "Punch", accent = "#FF3D8B", text = "#FFE3F0",
                emph = EmphasisStyle(size = 1.7f)),
        ),
        "rentaro_glow" to listOf(
            v("glow-cyan", "Cyan", accent = "#22D3EE", text = "#CFFAFE"),
            v("glow-violet", "Violet", accent = "#A855F7", text = "#F3E8FF"),
            v("glow-lime", "Lime", accent = "#A3E635", text = "#ECFCCB"),
            v("glow-rose", "Rose", accent = "#FB7185", text = "#FFE4E6"),
            v("glow-gold", "Gold", accent = "#FBBF24", text = "#FEF3C7",
                emph = EmphasisStyle(size = 1.6f)),
        ),
        "rentaro_shadow" to listOf(
            v("shadow-steel", "Steel", accent = "#93C5FD", text = "#E5E7EB"),
            v("shadow-amber", "Amber", accent = "#F59E0B", text = "#FDE68A"),
            v("shadow-emerald", "Emerald", accent = "#34D399", text = "#D1FAE5"),
            v("shadow-mono", "Mono", accent = "#FFFFFF", text = "#A1A1AA"),
        ),
        "big_reveal" to listOf(
            v("reveal-cool", "Cool", text = "#BFDBFE"),
            v("reveal-warm", "Warm", text = "#FED7AA"),
            v("reveal-heavy", "Heavy", overrides = face(900)),
        ),
        "ali_abdaal" to listOf(
            v("ali-navy", "Navy", text = "#1E3A8A"),
            v("ali-crimson", "Crimson", text = "#9F1239"),
            v("ali-heavy", "Heavy", overrides = face(900)),
        ),
        "clean_motion" to listOf(
            v("motion-sky", "Sky", text = "#7DD3FC"),
            v("motion-sand", "Sand", text = "#FDE68A"),
            v("motion-bold", "Bold", overrides = face(800)),
            v("motion-soft", "Soft", text = "#E5E7EB", overrides = face(300)),
        ),
        "bubble" to listOf(
            v("bubble-coral", "Coral", accent = "#FB7185"),
            v("bubble-violet", "Violet", accent = "#A78BFA"),
            v("bubble-amber", "Amber", accent = "#FBBF24"),
            v("bubble-dim", "Dim", text = "#A1A1AA"),
        ),
        "hormozi" to listOf(
            v("hormozi-ice", "Ice", text = "#7DD3FC"),
            v("hormozi-magenta", "Magenta", text = "#F472B6"),
            v("hormozi-gold", "Gold", text = "#FACC15"),
            v("hormozi-bone", "Bone", text = "#F8FAFC"),
        ),
        "mrbeast" to listOf(
            v("mrb-gold", "Gold", text = "#FFD54A"),
            v("mrb-sky", "Sky", text = "#67E8F9"),
            v("mrb-rose", "Rose", text = "#FF7597"),
            v("mrb-lower", "Lower", overrides = TextOverrides(casing = "lower")),
        ),
        "mr_beast_2" to listOf(
            v("mrb2-platinum", "Platinum", text = "#E5E7EB"),
            v("mrb2-cyan", "Cyan", text = "#22D3EE"),
            v("mrb2-lower", "Lower", overrides = TextOverrides(casing = "lower")),
        ),
        "iman_gadzhi" to listOf(
            v("iman-warm", "Warm", text = "#F5E6D3"),
            v("iman-cool", "Cool", text = "#C7D2FE"),
            v("iman-light", "Light", overrides = face(300)),
            v("iman-lower", "Lower", overrides = TextOverrides(casing = "lower")),
        ),
        "highlighted_word" to listOf(
            v("hw-red", "Red", accent = "#EF4444"),
            v("hw-green", "Green", accent = "#22C55E"),
            v("hw-blue", "Blue", accent = "#3B82F6"),
            v("hw-dim", "Dim", text = "#9CA3AF"),
        ),
        "clean_glow" to listOf(
            v("cg-ice", "Ice", text = "#BAE6FD"),
            v("cg-warm", "Warm", text = "#FED7AA"),
            v("cg-bold", "Bold", overrides = face(700)),
        ),
        "rentaro_clean" to listOf(
            v("cc-cream", "Cream", text = "#FDF6E3"),
            v("cc-sky", "Sky", text = "#BFDBFE"),
            v("cc-bold", "Bold", overrides = face(700)),
            v("cc-shadow", "Shadow", overrides = TextOverrides(
                shadow = ShadowCfg("#000000", 75f, 0f, 2f, 6f),
            )),
        ),
        "rentaro_word" to listOf(
            v("cw-amber", "Amber", text = "#FBBF24"),
            v("cw-mint", "Mint", text = "#6EE7B7"),
            v("cw-bold", "Bold", overrides = face(800)),
            v("cw-quiet", "Quiet", text = "#D4D4D8", overrides = face(400)),
        ),
        "liquid_glass" to listOf(
            v("lg-ice", "Ice", text = "#E0F2FE"),
            v("lg-gold", "Gold", text = "#FDE68A"),
            v("lg-bold", "Bold", overrides = face(600)),
        ),
        "tabahi" to listOf(
            v("tab-yellow", "Yellow", text = "#FDE047"),
            v("tab-cyan", "Cyan", text = "#22D3EE"),
            v("tab-lower", "Lower", overrides = TextOverrides(casing = "lower")),
        ),
        "deep_glow" to listOf(
            v("dg-cyan", "Cyan", text = "#22D3EE"),
            v("dg-lime", "Lime", text = "#A3E635"),
            v("dg-orange", "Orange", text = "#FB923C"),
            v("dg-lower", "Lower", overrides = TextOverrides(casing = "lower")),
        ),
        "seedha_saadha" to listOf(
            v("ss-yellow", "Yellow", text = "#FACC15"),
            v("ss-red", "Red", text = "#EF4444"),
            v("ss-lower", "Lower", overrides = TextOverrides(casing = "lower")),
        ),
        "thora_cinematic" to listOf(
            v("tc-warm", "Warm", text = "#F5E6D3"),
            v("tc-cool", "Cool", text = "#C7D2FE"),
            v("tc-tight", "Tight", overrides = TextOverrides(lineSpacing = 1f)),
        ),
        "delhi" to listOf(
            v("delhi-warm", "Warm", text = "#FDE8D0"),
            v("delhi-cool", "Cool", text = "#CBD5E1"),
        ),
        "pixelated" to listOf(
            v("px-green", "Green", text = "#4ADE80"),
            v("px-amber", "Amber", text = "#FBBF24"),
            v("px-cyan", "Cyan", text = "#22D3EE"),
        ),
        // Families whose looks are template param (slot) diffs only.
        "illusion" to listOf(
            v("il-amber", "Amber", slots = mapOf("baseColor" to "#F5F5F4", "emphColor" to "#F59E0B")),
            v("il-cyan", "Cyan", slots = mapOf("baseColor" to "#E0F2FE", "emphColor" to "#22D3EE")),
            v("il-blur", "Blur", slots = mapOf("glitchStyle" to "blur")),
            v("il-strobe", "Strobe", slots = mapOf("glitchStyle" to "flicker")),
            v("il-anton", "Anton", slots = mapOf("font" to "'Anton', sans-serif")),
        ),
        "editor_masala" to listOf(
            v("em-amber", "Amber", slots = mapOf("heroBColor" to "#FFA800", "contextColor" to "#F3F4F6")),
            v("em-ice", "Ice", slots = mapOf(
                "heroBColor" to "#7DD3FC", "heroAColor" to "#E0F2FE", "contextColor" to "#CBD5E1",
            )),
            v("em-script", "Script", slots = mapOf("personaMode" to "A")),
        ),
        "aura" to listOf(
            v("aura-coral", "Coral", slots = mapOf("accentColor" to "#FF6B6B")),
            v("aura-mint", "Mint", slots = mapOf("accentColor" to "#4ADE80", "baseColor" to "#F0FDF4")),
            v("aura-ice", "Ice", slots = mapOf("accentColor" to "#38BDF8", "baseColor" to "#E0F2FE")),
        ),
        "aura_helvetica" to listOf(
            v("swiss-red", "Red", slots = mapOf("accentColor" to "#EF4444")),
            v("swiss-mono", "Mono", slots = mapOf("accentColor" to "#FFFFFF", "baseColor" to "#A3A3A3")),
            v("swiss-blue", "Blue", slots = mapOf("accentColor" to "#3B82F6")),
        ),
        "scribble" to listOf(
            v("scr-mint", "Mint", slots = mapOf("markerColor" to "#7EE7C7", "penColor" to "#3B82F6")),
            v("scr-pink", "Pink", slots = mapOf("markerColor" to "#FBCFE8", "penColor" to "#DB2777")),
            v("scr-noir", "Noir", slots = mapOf(
                "noteColor" to "#F5F5F4", "markerColor" to "#A3A3A3",
                "inkColor" to "#111111", "penColor" to "#EF4444",
            )),
            v("scr-sky", "Sky", slots = mapOf(
                "noteColor" to "#F8FAFC", "markerColor" to "#BAE6FD", "penColor" to "#0EA5E9",
            )),
        ),
        "archives" to listOf(
            v("arc-ivory", "Ivory", slots = mapOf("inkColor" to "#F5EFE6")),
            v("arc-gold", "Gold", slots = mapOf("inkColor" to "#E8C88A", "emphColor" to "#FFD98E")),
            v("arc-clean", "Clean", slots = mapOf("showScrawl" to "false", "boilAmount" to "low")),
            v("arc-heavy", "Heavy", slots = mapOf("boilAmount" to "high")),
        ),
        "blockbuster" to listOf(
            v("bb-blue", "Blue", slots = mapOf("redColor" to "#2563EB")),
            v("bb-gold", "Gold", slots = mapOf("redColor" to "#F59E0B", "scriptColor" to "#FFF7ED")),
            v("bb-noir", "Noir", slots = mapOf("glowAmount" to "off", "shadowAmount" to "high")),
            v("bb-neon", "Neon", slots = mapOf("glowAmount" to "high")),
        ),
        "interlock" to listOf(
            v("il2-amber", "Amber", slots = mapOf("heroColor" to "#F5C77E", "capsColor" to "#F7F4EE")),
            v("il2-mono", "Mono", slots = mapOf("heroColor" to "#FFFFFF", "capsColor" to "#9CA3AF")),
            v("il2-wide", "Wide", slots = mapOf("tracking" to "wide", "capsSize" to "small")),
            v("il2-lower", "Lower", slots = mapOf("uppercase" to "false")),
        ),
        "journal" to listOf(
            v("jn-ink", "Ink", slots = mapOf("color" to "#F8FAFC", "exitColor" to "#38BDF8")),
            v("jn-gold", "Gold", slots = mapOf("color" to "#FFF7ED", "exitColor" to "#F59E0B")),
            v("jn-bold", "Bold", slots = mapOf("weight" to "bold")),
            v("jn-soft", "Soft", slots = mapOf("entrance" to "soft", "exitLead" to "long")),
            v("jn-quick", "Quick", slots = mapOf("exitLead" to "short", "sweep" to "tight")),
        ),
        // "As the reference" resets the family to its classic variety.
        "manifesto" to listOf(
            v("mf-reference", "As the reference", slots = mapOf("variety" to "classic")),
            v("mf-gold", "Gold", slots = mapOf("scriptColor" to "#F2B33D")),
            v("mf-ice", "Ice", slots = mapOf("scriptColor" to "#38D6FF", "smallColor" to "#DCEBFF")),
            v("mf-mono", "Mono", slots = mapOf("scriptColor" to "#FFFFFF", "smallColor" to "#B8B8B8")),
            v("mf-brush", "Brush", slots = mapOf(
                "scriptFont" to "\"KaushanScript\",\"Caveat\",\"Segoe Script\",\"Brush Script MT\",cursive",
                "scriptSize" to "small",
            )),
            v("mf-roundhand", "Roundhand", slots = mapOf(
                "scriptFont" to "\"GreatVibes\",\"Snell Roundhand\",\"Script MT Bold\",\"Palace Script MT\",cursive",
            )),
            v("mf-written", "Written", slots = mapOf("scriptEntrance" to "write", "entrance" to "blur")),
        ),
        // kesar's "Clean": fill solid + depth 0 + icons off + tilt/bounce off.
        // "Calm": motion fade + idle off.
        "kesar" to listOf(
            v("ks-gold", "Gold", slots = mapOf("main" to "#D98A00", "shine" to "#FFE066")),
            v("ks-fire", "Fire", slots = mapOf("main" to "#E0200A", "shine" to "#FF9A1F")),
            v("ks-ocean", "Ocean", slots = mapOf("main" to "#0A6CF0", "shine" to "#5FE1FF")),
            v("ks-rose", "Rose", slots = mapOf("main" to "#E0135C", "shine" to "#FF8FB8")),
            v("ks-clean", "Clean", slots = mapOf(
                "fill" to "solid", "depth" to "0", "icons" to "off",
                "tilt" to "false", "bounce" to "false",
            )),
            v("ks-calm", "Calm", slots = mapOf("motion" to "fade", "idle" to "false")),
        ),
    )

    // Text-override keys looked for in the variants' text override diffs.
    private val TEXT_KEYS = listOf(
        "fontFamily", "fontFace", "casing", "underline", "strike", "align", "color",
        "letterSpacing", "wordSpacing", "lineSpacing", "shadow", "shadowLayers", "longShadow",
        "shadowOff", "stroke", "background", "glow", "opacity", "blend",
    )

    /**
     * Unknown or empty ids yield an empty list, never null. The list keeps the declaration order
     * in ALL, which is the picker order. Reordering entries there reorders the picker.
     */
    fun of(id: String): List<Variant> = ALL[id].orEmpty()

    // Which surfaces a template's variants touch: accent and text colors,
    // text override keys, emphasis keys and the template's slot keys.
    fun surface(id: String): TemplateRules.VariantSurface {
        // For an id with no variants, every field of the resulting surface is false or empty.
        val list = of(id)
        // Only the names in TEXT_KEYS are probed, so an override field outside that list never
        // reaches textKeys, even when a variant sets it. A key counts when StyleEdits.get reports
        // a non-null value for it. The set drops repeats. In "rentaro_clean", "Bold" and "Shadow"
        // contribute fontFace and shadow once each, and the color-only variants add nothing
        // because their ov is null.
        val textKeys = list.flatMap { vr ->
            vr.ov?.let { o -> TEXT_KEYS.filter { StyleEdits.get(o, it) != null } } ?: emptyList()
        }.toSet()
        // return@flatMap skips variants without an emphasis diff, so they add no keys. Only the
        // seven fields listed below are checked. Any other EmphasisStyle field stays out of
        // emphKeys. "rentaro" sets size on "Punch", and "rentaro_glow" sets it on "Gold", so "size"
        // appears for both templates.
        val emphKeys = list.flatMap { vr ->
            val e = vr.emph ?: return@flatMap emptyList<String>()
            // listOfNotNull drops the nulls, so each key appears only for a field that is set. The
            // strings match the EmphasisStyle field names and are the names reported in emphKeys.
            listOfNotNull(
                if (e.mode != null) "mode" else null,
                if (e.hex != null) "hex" else null,
                if (e.size != null) "size" else null,
                if (e.fontFamily != null) "fontFamily" else null,
                if (e.fontFace != null) "fontFace" else null,
                if (e.casing != null) "casing" else null,
                if (e.underline != null) "underline" else null,
            )
        }.toSet()
        // The surface is the union over the template's variants: accent is true if even one
        // variant sets an accent, and text if even one sets a text color. For "bubble", three
        // variants give an accent and "Dim" gives a text color, so both flags are true; for
        // "big_reveal" accent is false. slotKeys is keyed by the template id itself, and its set
        // merges every slot key any variant names. For "kesar" that is main, shine, fill, depth,
        // icons, tilt, bounce, motion and idle. A variant whose slot map is null or empty adds
        // nothing. When no variant carries slots, slotKeys is an empty map rather than a map holding
        // an empty set.
        return TemplateRules.VariantSurface(
            accent = list.any { it.accent != null },
            text = list.any { it.text != null },
            textKeys = textKeys,
            emphKeys = emphKeys,
            // The template's slot keys, as named by its variants.
            slotKeys = if (list.any { !it.slots.isNullOrEmpty() })
                mapOf(id to list.flatMap { vr -> vr.slots?.keys ?: emptySet() }.toSet())
            else emptyMap(),
        )
    }

    /* ── builders ─────────────────────────────────────────────── */
    private fun v(
        id: String,
        label: String,
        accent: String? = null,
        text: String? = null,
        overrides: TextOverrides? = null,
        emph: EmphasisStyle? = null,
        slots: Map<String, String>? = null,
    ) = Variant(id, label, accent, text, overrides, emph, slots)

    /**
     * Weight-only override used by the "Heavy", "Bold", "Light", "Soft" and "Quiet" looks. Values
     * in use range from 300 to 900. The second FontFaceSel argument is always false here, and
     * fontFace is the only field this call names.
     */
    private fun face(weight: Int) =
        TextOverrides(fontFace = FontFaceSel(weight, false))
}
