/*
 * Turns a template id into a FrameRenderer that draws caption lines over video frames, and lists
 * the templates a picker can offer. layer() first loads the asset-backed data and font objects,
 * then groups lines by their effective template id and builds one renderer per group, stacking
 * them when lines carry per-line overrides. one() resolves a single id by a fixed priority: the
 * cutout reveal template, catalogue clean looks, data-driven looks, the PORTED and RETIRED factory
 * lists, then PlaceholderLayer. catalogue(), needsCutout() and isPorted() query the same sources,
 * but the picker list leaves out RETIRED.
 */
package com.rentaro.render.captions

import android.content.Context
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.render.FrameRenderer
import com.rentaro.render.LayerStack
import com.rentaro.render.captions.engine.FontBook
import com.rentaro.render.captions.engine.KesarData
import com.rentaro.render.captions.engine.NimbuData
import com.rentaro.render.captions.looks.AllLooks
import com.rentaro.render.captions.looks.CleanLookLayer
import com.rentaro.render.captions.looks.LookCatalogue
import com.rentaro.render.captions.looks.LookHostInit
import com.rentaro.render.captions.looksdata.LooksData
import com.rentaro.render.captions.templates.AuraLayer
import com.rentaro.render.captions.templates.BigRevealLayer
import com.rentaro.render.captions.templates.HeroLayer
import com.rentaro.render.captions.templates.NimbuFonts
import com.rentaro.render.captions.templates.NimbuLayer
import com.rentaro.render.captions.templates.HormoziLayer
import com.rentaro.render.captions.templates.InterlockLayer
import com.rentaro.render.captions.templates.IllusionLayer
import com.rentaro.render.captions.templates.BigRedLayer
import com.rentaro.render.captions.templates.ScribbleLayer
import com.rentaro.render.captions.templates.HighlightedWordLayer
import com.rentaro.render.captions.templates.CleanMotionLayer
import com.rentaro.render.captions.templates.JournalLayer
import com.rentaro.render.captions.templates.PixelatedLayer
import com.rentaro.render.captions.templates.AliAbdaalLayer
import com.rentaro.render.captions.templates.RentaroWordLayer
import com.rentaro.render.captions.templates.ArchivesLayer
import com.rentaro.render.captions.templates.KesarLayer
import com.rentaro.render.captions.templates.ManifestoLayer
import com.rentaro.render.captions.templates.RentaroCleanLayer
import com.rentaro.render.captions.templates.LiquidGlassLayer
import com.rentaro.render.captions.templates.CleanGlowLayer
import com.rentaro.render.captions.templates.ImanGadzhiLayer
import com.rentaro.render.captions.templates.ThoraCinematicLayer
import com.rentaro.render.captions.templates.SeedhaSaadhaLayer
import com.rentaro.render.captions.templates.MrBeast2Layer
import com.rentaro.render.captions.templates.BubbleLayer
import com.rentaro.render.captions.templates.TabahiLayer
import com.rentaro.render.captions.templates.MrBeastLayer
import com.rentaro.render.captions.templates.DeepGlowLayer
import com.rentaro.render.captions.templates.EditorMasalaLayer
import com.rentaro.render.captions.templates.BlockbusterLayer
import com.rentaro.render.captions.templates.DelhiLayer
import com.rentaro.render.captions.templates.BlackPunchLayer
import com.rentaro.render.captions.templates.BoxedLayer
import com.rentaro.render.captions.templates.PrismLayer
import com.rentaro.render.captions.templates.DevinJathoLayer

/**
 * Registry of all caption templates. Ids that no registry knows fall back to [PlaceholderLayer].
 */
object CaptionTemplates {

    /**
     * Each entry pairs picker metadata (id, display name, section of "static", "dynamic" or "ai")
     * with a factory taking lines, style, width and height. The picker shows entries in list
     * order. Lookups use firstOrNull, so if an id appeared twice the earlier factory would win.
     * Some ids share one layer class and differ only by a flag or Kind value, e.g. "aura" and
     * "aura_helvetica" both build AuraLayer with helv false or true.
     */
    private val PORTED: List<Pair<TemplateInfo, (List<ResolvedLine>, CaptionStyle, Int, Int) -> FrameRenderer>> = listOf(
        TemplateInfo("hormozi", "Hormozi Style", "static") to { l, s, w, h -> HormoziLayer(l, s, w, h) },
        TemplateInfo("aura", "Aura", "dynamic") to { l, s, w, h -> AuraLayer(l, s, w, h, helv = false) },
        TemplateInfo("aura_helvetica", "Swiss", "dynamic") to { l, s, w, h -> AuraLayer(l, s, w, h, helv = true) },
        TemplateInfo("editor_masala", "Editor Masala", "dynamic") to { l, s, w, h -> EditorMasalaLayer(l, s, w, h) },
        TemplateInfo("blockbuster", "Blockbuster", "dynamic") to { l, s, w, h -> BlockbusterLayer(l, s, w, h) },
        TemplateInfo("rentaro_shadow", "Rentaro Shadow", "dynamic") to { l, s, w, h -> HeroLayer(l, s, w, h, HeroLayer.Kind.SHADOW) },
        TemplateInfo("delhi", "Delhi", "dynamic") to { l, s, w, h -> DelhiLayer(l, s, w, h) },
        TemplateInfo("rentaro", "Rentaro", "dynamic") to { l, s, w, h -> HeroLayer(l, s, w, h, HeroLayer.Kind.RENTARO) },
        TemplateInfo("rentaro_glow", "Rentaro Glow", "dynamic") to { l, s, w, h -> HeroLayer(l, s, w, h, HeroLayer.Kind.GLOW) },
        TemplateInfo("interlock", "Interlock", "dynamic") to { l, s, w, h -> InterlockLayer(l, s, w, h) },
        TemplateInfo("illusion", "Illusion", "dynamic") to { l, s, w, h -> IllusionLayer(l, s, w, h) },
        TemplateInfo("big_red", "The Big Red", "dynamic") to { l, s, w, h -> BigRedLayer(l, s, w, h) },
        TemplateInfo("scribble", "Scribble", "dynamic") to { l, s, w, h -> ScribbleLayer(l, s, w, h) },
        TemplateInfo("highlighted_word", "Highlighted Word", "static") to { l, s, w, h -> HighlightedWordLayer(l, s, w, h) },
        TemplateInfo("clean_motion", "Clean Motion", "static") to { l, s, w, h -> CleanMotionLayer(l, s, w, h) },
        TemplateInfo("journal", "Journal", "dynamic") to { l, s, w, h -> JournalLayer(l, s, w, h) },
        TemplateInfo("pixelated", "Pixelated Word", "static") to { l, s, w, h -> PixelatedLayer(l, s, w, h) },
        TemplateInfo("ali_abdaal", "Ali Abdaal", "static") to { l, s, w, h -> AliAbdaalLayer(l, s, w, h) },
        TemplateInfo("rentaro_word", "Rentaro Word", "static") to { l, s, w, h -> RentaroWordLayer(l, s, w, h) },
        TemplateInfo("archives", "Archives", "dynamic") to { l, s, w, h -> ArchivesLayer(l, s, w, h) },
        TemplateInfo("kesar", "Kesar", "dynamic") to { l, s, w, h -> KesarLayer(l, s, w, h) },
        TemplateInfo("manifesto", "Manifesto", "dynamic") to { l, s, w, h -> ManifestoLayer(l, s, w, h) },
        TemplateInfo("nimbu", "Nimbu", "dynamic") to { l, s, w, h -> NimbuLayer(l, s, w, h) },
        TemplateInfo("big_reveal", "Big Reveal", "ai") to { l, s, w, h -> BigRevealLayer(l, s, w, h) },
        TemplateInfo("rentaro_clean", "Rentaro Clean", "static") to { l, s, w, h -> RentaroCleanLayer(l, s, w, h) },
        TemplateInfo("liquid_glass", "Liquid Glass", "static") to { l, s, w, h -> LiquidGlassLayer(l, s, w, h) },
        TemplateInfo("clean_glow", "Clean Glow Style", "static") to { l, s, w, h -> CleanGlowLayer(l, s, w, h) },
        TemplateInfo("iman_gadzhi", "Iman Gadzhi", "static") to { l, s, w, h -> ImanGadzhiLayer(l, s, w, h) },
        TemplateInfo("thora_cinematic", "Thora Cinematic", "static") to { l, s, w, h -> ThoraCinematicLayer(l, s, w, h) },
        TemplateInfo("seedha_saadha", "Seedha Saadha", "static") to { l, s, w, h -> SeedhaSaadhaLayer(l, s, w, h) },
        TemplateInfo("mr_beast_2", "Mr Beast Style 2", "static") to { l, s, w, h -> MrBeast2Layer(l, s, w, h) },
        TemplateInfo("bubble", "Bubble Style", "static") to { l, s, w, h -> BubbleLayer(l, s, w, h) },
        TemplateInfo("tabahi", "Tabahi", "static") to { l, s, w, h -> TabahiLayer(l, s, w, h) },
        TemplateInfo("mrbeast", "Mr Beast Style 1", "static") to { l, s, w, h -> MrBeastLayer(l, s, w, h) },
        TemplateInfo("deep_glow", "Deep Glow", "static") to { l, s, w, h -> DeepGlowLayer(l, s, w, h) },
    )

    /**
     * RETIRED styles. Still render when a project already chose them, but hidden from the picker.
     */
    private val RETIRED: List<Pair<String, (List<ResolvedLine>, CaptionStyle, Int, Int) -> FrameRenderer>> = listOf(
        "black_punch" to { l, s, w, h -> BlackPunchLayer(l, s, w, h) },
        "boxed" to { l, s, w, h -> BoxedLayer(l, s, w, h) },
        "prism" to { l, s, w, h -> PrismLayer(l, s, w, h) },
        "devin_jatho" to { l, s, w, h -> DevinJathoLayer(l, s, w, h) },
    )

    /** Templates offered in the picker: ported ones, data-driven looks and live catalogue looks. */
    fun catalogue(): List<TemplateInfo> = PORTED.map { it.first } + LooksData.catalogue() + LookCatalogue.LIVE.map { TemplateInfo(it.id, it.name, it.section) }

    /** True when this template wants the person cut out in front of its text. */
    fun needsCutout(id: String) = id == "big_reveal" || LooksData.needsCutout(id) || LookCatalogue.usesBehind(id)

    /**
     * Checks PORTED ids and LookCatalogue codes only. An id that only LooksData or RETIRED
     * resolves returns false here, even though one() still builds a real renderer for it.
     */
    fun isPorted(id: String): Boolean = PORTED.any { it.first.id == id } || LookCatalogue.codeOf(id) != null

    /**
     * @param mask the per-frame person cutout for templates where the subject sits in front of the
     *   text; may be null.
     */
    fun layer(
        context: Context,
        lines: List<ResolvedLine>,
        style: CaptionStyle,
        width: Int,
        height: Int,
        mask: PersonMask? = null,
    ): FrameRenderer {
        // Each loader gets the application context's assets when applicationContext is non-null,
        // otherwise this context's own assets. All five run on every call, before any renderer is
        // built.
        FontBook.init(context.applicationContext?.assets ?: context.assets)
        KesarData.init(context.applicationContext?.assets ?: context.assets)
        LookHostInit.init(context.applicationContext?.assets ?: context.assets)
        NimbuData.init(context.applicationContext?.assets ?: context.assets)
        NimbuFonts.init(context.applicationContext?.assets ?: context.assets)

        // Per-line look. Untagged lines follow the whole-video look.
        if (lines.none { line -> line.words.firstOrNull()?.id?.let { style.lines[it]?.styleId } != null }) {
            // Fast path: no line's first word has a styleId override in style.lines, so the whole
            // list goes through one renderer keyed by style.templateId. A line with no words can
            // never count as tagged, because firstOrNull yields null.
            return one(lines, style, width, height, mask)
        }
        // The key is the first word's override, falling back to the whole-video templateId.
        // groupBy keeps keys in order of first appearance. Example: lines A (untagged), B (tagged
        // "kesar") and C (untagged) under templateId "aura" give aura=[A, C] then kesar=[B].
        val groups = lines.groupBy { line ->
            val id = line.words.firstOrNull()?.id
            (id?.let { style.lines[it]?.styleId } ?: style.templateId)
        }
        // Each group becomes one renderer. The order of this list is the order the groups appeared
        // in the transcript.
        val layers = groups.map { (id, subset) ->
            // Nimbu gets the whole transcript plus the indices of the lines it owns.
            if (id == "nimbu") {
                // Indices are picked by an equality check against subset, so any line equal to a
                // member of this group also counts as owned. Each check scans subset, so the cost
                // grows with lines times subset size.
                val own = lines.indices.filter { lines[it] in subset }.toSet()
                // Unlike other groups, this one gets no mask and is built directly rather than
                // through one().
                NimbuLayer(lines, style.copy(templateId = id), width, height, own)
            } else {
                // Copying the style with the group's id makes one() dispatch on that id instead of
                // the whole-video template. The same mask goes to every group.
                one(subset, style.copy(templateId = id), width, height, mask)
            }
        }
        // Even when every line carries the same override, the result is a LayerStack with a single
        // layer rather than a bare renderer.
        return LayerStack(layers)
    }

    /**
     * Resolves a single template id to a renderer. Earlier checks shadow later ones, so an id
     * known to several sources uses the first match.
     */
    private fun one(
        lines: List<ResolvedLine>, style: CaptionStyle, width: Int, height: Int, mask: PersonMask?,
    ): FrameRenderer {
        // Checked before the catalogue lookups, so this id always gets BigRevealLayer with the
        // mask, whatever the other registries hold.
        if (style.templateId == "big_reveal") {
            return BigRevealLayer(lines, style, width, height, mask)
        }
        // Simple-clean looks render through CleanLookLayer.
        val cleanCode = LookCatalogue.codeOf(style.templateId)
        // A non-null code means LookCatalogue lists this id as a clean look. The code selects the
        // look definition from AllLooks.
        if (cleanCode != null) {
            return CleanLookLayer(
                AllLooks.cleanLookFor(cleanCode), lines, style, width, height, mask)
        }
        // LooksData.make returns null for ids it does not handle, and resolution then falls
        // through to the factory lists.
        LooksData.make(style.templateId, lines, style, width, height, mask)?.let { return it }
        // PORTED is searched before RETIRED. Factories from either list take no mask, so these
        // templates never receive the person cutout.
        val f = PORTED.firstOrNull { it.first.id == style.templateId }?.second
            ?: RETIRED.firstOrNull { it.first == style.templateId }?.second
        f?.let { return it(lines, style, width, height) }
        // Reached for any id no source recognises, including an empty templateId.
        return PlaceholderLayer(lines, style, width, height) // not yet ported
    }
}
