/*
 * Maps look template ids to their display info, a cutout flag and a factory lambda that builds a
 * FrameRenderer from resolved lines, a caption style, a frame width and height, and an optional
 * person mask. Lookups by id search the listed entries first and then the retired ones. catalogue
 * exposes only the listed entries' info, in declaration order, while make, needsCutout and
 * retiredIds also cover retired ids. Every make call runs the factory again, so each call
 * constructs a new renderer object. needsCutout and make read the same entry but are independent
 * calls, and make never consults the cutout flag itself.
 */
package com.rentaro.render.captions.looksdata

import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.render.FrameRenderer
import com.rentaro.render.captions.PersonMask
import com.rentaro.render.captions.TemplateInfo

/** The look catalogue. IDs carry a `look_` or `song_` prefix; the order of
 *  the entries is the order [catalogue] lists them in. */
internal object LooksData {
    /**
     * Declaration order here is exactly the order catalogue returns, so catalogue()[0] is the
     * "look_anchorage" info in category "popular". Lookups use find, which stops at the first
     * match, so if an id were listed twice the later entry could never be reached. Many looks
     * share one renderer class and differ only by the HeadlineSpecs or RevealSpecs constant passed
     * in. The cutout flag is stored apart from whether the lambda forwards the mask: Rudder is
     * flagged false yet still passes m through. Anchorage, Lime Stack, Kinetic Pop, Sing Along and
     * Lowkey discard the mask with an underscore.
     */
    private val ENTRIES: List<Entry> = listOf<Entry>(
        Entry(
            TemplateInfo("look_anchorage", "Anchorage", "popular"),
            /*cutout=*/false,
        ) { lines, style, w, h, _ -> AnchorageLook(lines, style, w, h) },
        Entry(
            TemplateInfo("look_windlass", "Windlass", "behind"),
            /*cutout=*/true,
        ) { lines, style, w, h, m -> RevealLook(lines, style, w, h, RevealSpecs.WINDLASS, m) },
        Entry(
            TemplateInfo("look_driftwood", "Driftwood", "behind"),
            /*cutout=*/true,
        ) { lines, style, w, h, m -> HeadlineLook(lines, style, w, h, HeadlineSpecs.DRIFTWOOD, m) },
        Entry(
            TemplateInfo("look_ibis", "Ibis", "behind"),
            /*cutout=*/true,
        ) { lines, style, w, h, m -> HeadlineLook(lines, style, w, h, HeadlineSpecs.IBIS, m) },
        Entry(
            TemplateInfo("look_rudder", "Rudder", "popular"),
            /*cutout=*/false,
        ) { lines, style, w, h, m -> RevealLook(lines, style, w, h, RevealSpecs.RUDDER, m) },
        Entry(
            TemplateInfo("look_garnet", "Garnet", "behind"),
            /*cutout=*/true,
        ) { lines, style, w, h, m ->
            HeadlineLook(lines, style, w, h, HeadlineSpecs.GARNET, m)
        },
        Entry(
            TemplateInfo("look_painter", "Painter", "behind"),
            /*cutout=*/true,
        ) { lines, style, w, h, m ->
            HeadlineLook(lines, style, w, h, HeadlineSpecs.PAINTER, m)
        },
        Entry(
            TemplateInfo("look_outhaul", "Outhaul", "behind"),
            /*cutout=*/true,
        ) { lines, style, w, h, m ->
            HeadlineLook(lines, style, w, h, HeadlineSpecs.OUTHAUL, m)
        },
        Entry(
            TemplateInfo("look_quay", "Quay", "behind"),
            /*cutout=*/true,
        ) { lines, style, w, h, m -> HeadlineLook(lines, style, w, h, HeadlineSpecs.QUAY, m) },
        Entry(
            TemplateInfo("look_beacon", "Beacon", "behind"),
            /*cutout=*/true,
        ) { lines, style, w, h, m -> HeadlineLook(lines, style, w, h, HeadlineSpecs.BEACON, m) },
        Entry(
            TemplateInfo("look_keel", "Keel", "behind"),
            /*cutout=*/true,
        ) { lines, style, w, h, m -> HeadlineLook(lines, style, w, h, HeadlineSpecs.KEEL, m) },
        Entry(
            TemplateInfo("look_jetty", "Jetty", "behind"),
            /*cutout=*/true,
        ) { lines, style, w, h, m -> HeadlineLook(lines, style, w, h, HeadlineSpecs.JETTY, m) },
        Entry(
            TemplateInfo("look_lanyard", "Lanyard", "behind"),
            /*cutout=*/true,
        ) { lines, style, w, h, m ->
            HeadlineLook(lines, style, w, h, HeadlineSpecs.LANYARD, m)
        },
        Entry(
            TemplateInfo("look_ellis", "Ellis", "behind"),
            /*cutout=*/true,
        ) { lines, style, w, h, m -> HeadlineLook(lines, style, w, h, HeadlineSpecs.ELLIS, m) },
        Entry(
            TemplateInfo("look_ferrier", "Ferrier", "behind"),
            /*cutout=*/true,
        ) { lines, style, w, h, m -> HeadlineLook(lines, style, w, h, HeadlineSpecs.FERRIER, m) },
        Entry(
            TemplateInfo("look_mullion", "Mullion", "behind"),
            /*cutout=*/true,
        ) { lines, style, w, h, m ->
            HeadlineLook(lines, style, w, h, HeadlineSpecs.MULLION, m)
        },
        Entry(
            TemplateInfo("look_cove", "Cove", "behind"),
            /*cutout=*/true,
        ) { lines, style, w, h, m -> HeadlineLook(lines, style, w, h, HeadlineSpecs.COVE, m) },
        Entry(
            TemplateInfo("look_dovecote", "Dovecote", "behind"),
            /*cutout=*/true,
        ) { lines, style, w, h, m -> RevealLook(lines, style, w, h, RevealSpecs.DOVECOTE, m) },
        Entry(
            TemplateInfo("look_vang", "Vang", "behind"),
            /*cutout=*/true,
        ) { lines, style, w, h, m -> RevealLook(lines, style, w, h, RevealSpecs.VANG, m) },
        Entry(
            TemplateInfo("look_taffrail", "Taffrail", "behind"),
            /*cutout=*/true,
        ) { lines, style, w, h, m ->
            RevealLook(lines, style, w, h, RevealSpecs.TAFFRAIL, m)
        },
        Entry(
            TemplateInfo("look_mizzen", "Mizzen", "behind"),
            /*cutout=*/true,
        ) { lines, style, w, h, m -> RevealLook(lines, style, w, h, RevealSpecs.MIZZEN, m) },
        Entry(
            TemplateInfo("look_scupper", "Scupper", "behind"),
            /*cutout=*/true,
        ) { lines, style, w, h, m -> RevealLook(lines, style, w, h, RevealSpecs.SCUPPER, m) },
        Entry(
            TemplateInfo("song_lime_stack", "Lime Stack", "songs"),
            /*cutout=*/false,
        ) { lines, style, w, h, _ -> StackLook(lines, style, w, h) },
        Entry(
            TemplateInfo("song_behind", "Behind", "songs"),
            /*cutout=*/true,
        ) { lines, style, w, h, m -> SpotlightSongLook(lines, style, w, h, m) },
        Entry(
            TemplateInfo("song_kinetic", "Kinetic Pop", "songs"),
            /*cutout=*/false,
        ) { lines, style, w, h, _ -> PopSongLook(lines, style, w, h) },
        Entry(
            TemplateInfo("song_singalong", "Sing Along", "songs"),
            /*cutout=*/false,
        ) { lines, style, w, h, _ -> ChorusLook(lines, style, w, h) },
        Entry(
            TemplateInfo("song_lowkey", "Lowkey", "songs"),
            /*cutout=*/false,
        ) { lines, style, w, h, _ -> HushLook(lines, style, w, h) },
        Entry(
            TemplateInfo("song_pastel", "Pastel", "songs"),
            /*cutout=*/true,
        ) { lines, style, w, h, m -> MeadowLook(lines, style, w, h, m) },
        Entry(
            TemplateInfo("look_hawser", "Hawser", "behind"),
            /*cutout=*/true,
        ) { lines, style, w, h, m -> RevealLook(lines, style, w, h, RevealSpecs.HAWSER, m) },
        Entry(
            TemplateInfo("look_netting", "Netting", "behind"),
            /*cutout=*/true,
        ) { lines, style, w, h, m -> HeadlineLook(lines, style, w, h, HeadlineSpecs.NETTING, m) },
        Entry(
            TemplateInfo("look_underway", "Underway", "behind"),
            /*cutout=*/true,
        ) { lines, style, w, h, m -> HeadlineLook(lines, style, w, h, HeadlineSpecs.UNDERWAY, m) },
        Entry(
            TemplateInfo("look_yawl", "Yawl", "behind"),
            /*cutout=*/true,
        ) { lines, style, w, h, m -> LedgerLook(lines, style, w, h, m) },
        Entry(
            TemplateInfo("look_abbey", "Abbey", "behind"),
            /*cutout=*/true,
        ) { lines, style, w, h, m -> RevealLook(lines, style, w, h, RevealSpecs.ABBEY, m) },
        Entry(
            TemplateInfo("look_belfry", "Belfry", "behind"),
            /*cutout=*/true,
        ) { lines, style, w, h, m -> RevealLook(lines, style, w, h, RevealSpecs.BELFRY, m) },
        Entry(
            TemplateInfo("look_cloister", "Cloister", "behind"),
            /*cutout=*/true,
        ) { lines, style, w, h, m -> RevealLook(lines, style, w, h, RevealSpecs.CLOISTER, m) },
        Entry(
            TemplateInfo("look_effigy", "Effigy", "behind"),
            /*cutout=*/true,
        ) { lines, style, w, h, m -> RevealLook(lines, style, w, h, RevealSpecs.EFFIGY, m) },
    )


    /** Retired looks can still be built by [make] but are left out of
     *  [catalogue]. */
    private val RETIRED: List<Entry> = listOf<Entry>(
        Entry(
            TemplateInfo("song_card", "Card", "songs"),
            /*cutout=*/false,
        ) { lines, style, w, h, _ -> JukeboxLook(lines, style, w, h) },
    )

    // region public surface

    fun catalogue(): List<TemplateInfo> = ENTRIES.map { it.info }

    /** Build a fresh renderer for the look template [id], looking in the
     *  retired looks too, or null if this catalogue doesn't own that id. */
    fun make(
        id: String,
        lines: List<ResolvedLine>,
        style: CaptionStyle,
        w: Int,
        h: Int,
        mask: PersonMask?,
    ): FrameRenderer? {
        // The elvis operator consults RETIRED only when ENTRIES has no match, so a listed id
        // always wins over a retired one with the same value. For example, "song_card" misses
        // ENTRIES and is found in RETIRED, while an id present in neither list leaves e null.
        // needsCutout repeats this same two-step search, so both methods agree on which entry an
        // id resolves to. Both searches are linear scans over the lists, so their cost grows with
        // the number of entries.
        val e = ENTRIES.find { it.info.id == id } ?: RETIRED.find { it.info.id == id }
        // The safe call returns null without building anything when the id is unknown, which is
        // how callers can tell that this catalogue does not own the id. Otherwise the factory
        // receives every argument unchanged, including a null mask. Nothing here compares the mask
        // against the entry's cutout flag. A caller that wants a cutout look rendered with a
        // person mask must check needsCutout and supply the mask before calling. Because the
        // lambda is invoked on each call, two calls with the same arguments return two separate
        // renderer instances.
        return e?.make?.invoke(lines, style, w, h, mask)
    }

    /** True when this look needs the person cutout. */
    fun needsCutout(id: String): Boolean = (ENTRIES.find { it.info.id == id } ?: RETIRED.find { it.info.id == id })?.cutout == true

    /** The ids this catalogue still renders but no longer lists. */
    fun retiredIds(): List<String> = RETIRED.map { it.info.id }
    // endregion

    private class Entry(
        val info: TemplateInfo,
        val cutout: Boolean,
        val make: (
            lines: List<ResolvedLine>,
            style: CaptionStyle,
            w: Int,
            h: Int,
            mask: PersonMask?,
        ) -> FrameRenderer,
    )
}
