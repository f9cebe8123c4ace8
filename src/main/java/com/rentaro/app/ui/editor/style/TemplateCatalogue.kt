/*
 * Holds the fixed catalogue of caption templates for the style picker and answers lookups, search
 * and colour-family questions against it. Each Tpl entry carries an id, a display name, a section
 * key from SECTIONS, an optional badge and optional preview text. ALL is indexed once into byId,
 * and find, name and family all read that index. matches filters entries by a typed query against
 * the display name and a private tag table keyed by id, so a template with no tags can only be
 * found by its name. family sorts an id into a colour-override group through an ordered chain of
 * checks: id prefix first, then LookPanels.rebuilt, then section, then StyleMath.STYLE_LOCKED, so
 * the order decides which group wins when an id fits several.
 */
package com.rentaro.app.ui.editor.style

import com.rentaro.render.captions.looks.LookPanels
import com.rentaro.render.captions.style.StyleMath

/**
 * The caption-template catalogue for the style picker: every template id plus the card
 * sections. [TAGS] feeds the search alongside the displayed name.
 */
object TemplateCatalogue {

    /**
     * Each entry in ALL sets section to one of the keys listed in SECTIONS. A null sample means
     * the entry has no preview text, and multi-line samples separate their lines with "\n". Being
     * a data class, two Tpl values are equal only when all five fields match.
     */
    data class Tpl(
        val id: String,
        val name: String,
        val section: String,
        val badge: String?, // New / Popular / Editorial / Smart
        val sample: String?,  // preview text shown on the card
    )

    /** The card sections as (key, title), in display order. */
    val SECTIONS: List<Pair<String, String>> = listOf(
        "dynamic" to "Dynamic Captions",
        "behind" to "Behind subject",
        "songs" to "Songs",
        "popular" to "Popular",
        "property" to "Property",
        "spatial" to "Spatial",
        "aiedits" to "AI Edits",
        "static" to "Static Captions",
        "ai" to "AI Captions",
    )

    /**
     * Entries are grouped by section, in the same order as SECTIONS. Ids must stay unique because
     * byId is built with associateBy, which keeps the last entry for a repeated key, so a
     * duplicate id would hide the earlier entry from find, name and family. Display names may
     * repeat under different ids, as with "kesar" and "ae_kesar", which are both named Kesar.
     */
    val ALL: List<Tpl> = listOf(
        // — Dynamic —
        Tpl("rentaro_glow", "Rentaro Glow", "dynamic", "Popular", null),
        Tpl("rentaro_shadow", "Rentaro Shadow", "dynamic", "New", null),
        Tpl("rentaro", "Rentaro", "dynamic", null, null),
        Tpl("delhi", "Delhi", "dynamic", null, null),
        Tpl("illusion", "Illusion", "dynamic", "New", null),
        Tpl("editor_masala", "Editor Masala", "dynamic", "Smart", null),
        Tpl("aura", "Aura", "dynamic", "Editorial", null),
        Tpl("aura_helvetica", "Swiss", "dynamic", "Editorial", null),
        Tpl("big_red", "The Big Red", "dynamic", "New", null),
        Tpl("scribble", "Scribble", "dynamic", "New", null),
        Tpl("archives", "Archives", "dynamic", "New", null),
        Tpl("blockbuster", "Blockbuster", "dynamic", "New", null),
        Tpl("journal", "Journal", "dynamic", "New", null),
        Tpl("kesar", "Kesar", "dynamic", "New", null),
        Tpl("interlock", "Interlock", "dynamic", "New", null),
        Tpl("manifesto", "Manifesto", "dynamic", "New", null),
        Tpl("nimbu", "Nimbu", "dynamic", "New", null),

        // — Behind subject —
        Tpl("look_beacon", "Beacon", "behind", null, null),
        Tpl("look_cove", "Cove", "behind", null, null),
        Tpl("look_driftwood", "Driftwood", "behind", null, null),
        Tpl("look_ellis", "Ellis", "behind", null, null),
        Tpl("look_ferrier", "Ferrier", "behind", null, null),
        Tpl("look_garnet", "Garnet", "behind", null, null),
        Tpl("look_hawser", "Hawser", "behind", null, null),
        Tpl("look_ibis", "Ibis", "behind", null, null),
        Tpl("look_jetty", "Jetty", "behind", null, null),
        Tpl("look_keel", "Keel", "behind", null, null),
        Tpl("look_lanyard", "Lanyard", "behind", null, null),
        Tpl("look_mizzen", "Mizzen", "behind", null, null),
        Tpl("look_netting", "Netting", "behind", null, null),
        Tpl("look_outhaul", "Outhaul", "behind", null, null),
        Tpl("look_painter", "Painter", "behind", null, null),
        Tpl("look_quay", "Quay", "behind", null, null),
        Tpl("look_scupper", "Scupper", "behind", null, null),
        Tpl("look_taffrail", "Taffrail", "behind", null, null),
        Tpl("look_underway", "Underway", "behind", null, null),
        Tpl("look_vang", "Vang", "behind", null, null),
        Tpl("look_windlass", "Windlass", "behind", null, null),
        Tpl("look_yawl", "Yawl", "behind", null, null),
        Tpl("look_abbey", "Abbey", "behind", null, null),
        Tpl("look_belfry", "Belfry", "behind", null, null),
        Tpl("look_cloister", "Cloister", "behind", null, null),
        Tpl("look_dovecote", "Dovecote", "behind", null, null),
        Tpl("look_effigy", "Effigy", "behind", null, null),
        Tpl("look_mullion", "Mullion", "behind", null, null),

        // — Songs —
        Tpl(
            "song_singalong", "Sing Along", "songs", null,
            sample = "city lights\nare calling\nevery road\nleads home",
        ),
        Tpl("song_behind", "Behind", "songs", null, sample = "LEADS\nEVERY ROAD LEADS HOME"),
        Tpl("song_lowkey", "Lowkey", "songs", null, sample = "every road\nleads"),
        Tpl("song_kinetic", "Kinetic Pop", "songs", null, sample = "road\nleads"),
        Tpl("song_pastel", "Pastel", "songs", null, sample = "every road leads home"),
        Tpl("song_lime_stack", "Lime Stack", "songs", null, sample = "LEADS"),

        // — Popular —
        Tpl("ae_chamak", "Chamak", "popular", null, null),
        Tpl("look_anchorage", "Anchorage", "popular", null, null),
        Tpl("look_rudder", "Rudder", "popular", null, null),

        // — Property —
        Tpl("look_iron", "Iron", "property", null, null),
        Tpl("look_jamb", "Jamb", "property", null, null),
        Tpl("look_newel", "Newel", "property", null, null),
        Tpl("look_soffit", "Soffit", "property", null, null),
        Tpl("look_casement", "Casement", "property", null, null),
        Tpl("look_muntin", "Muntin", "property", null, null),
        Tpl("look_louver", "Louver", "property", null, null),
        Tpl("look_shutter", "Shutter", "property", null, null),
        Tpl("look_patio", "Patio", "property", null, null),
        Tpl("look_porch", "Porch", "property", null, null),
        Tpl("look_awning", "Awning", "property", null, null),
        Tpl("look_sill", "Sill", "property", null, null),
        Tpl("look_joist", "Joist", "property", null, null),
        Tpl("look_foyer", "Foyer", "property", null, null),
        Tpl("look_loft", "Loft", "property", null, null),
        Tpl("look_attic", "Attic", "property", null, null),
        Tpl("look_chimney", "Chimney", "property", null, null),

        // — Spatial —
        Tpl("look_oriel", "Oriel", "spatial", null, null),
        Tpl("look_lantern", "Lantern", "spatial", null, null),
        Tpl("look_atrium", "Atrium", "spatial", null, null),
        Tpl("look_oculus", "Oculus", "spatial", null, null),
        Tpl("look_fanlight", "Fanlight", "spatial", null, null),
        Tpl("look_clerestory", "Clerestory", "spatial", null, null),
        Tpl("look_tread", "Tread", "spatial", null, null),
        Tpl("look_parquet", "Parquet", "spatial", null, null),
        Tpl("look_terrazzo", "Terrazzo", "spatial", null, null),
        Tpl("look_mural", "Mural", "spatial", null, null),
        Tpl("look_gazebo", "Gazebo", "spatial", null, null),
        Tpl("look_eave", "Eave", "spatial", null, null),
        Tpl("look_tile", "Tile", "spatial", null, null),
        Tpl("look_thatch", "Thatch", "spatial", null, null),
        Tpl("look_dome", "Dome", "spatial", null, null),
        Tpl("look_stucco", "Stucco", "spatial", null, null),
        Tpl("look_shingle", "Shingle", "spatial", null, null),
        Tpl("look_lath", "Lath", "spatial", null, null),

        // — AI Edits —
        Tpl("ae_aurora", "Aurora", "aiedits", null, null),
        Tpl("ae_bauhaus", "Bauhaus", "aiedits", null, null),
        Tpl("ae_brash", "Brash", "aiedits", null, null),
        Tpl("ae_candy", "Candy", "aiedits", null, null),
        Tpl("ae_celluloid", "Celluloid", "aiedits", null, null),
        Tpl("ae_cobalt", "Cobalt", "aiedits", null, null),
        Tpl("ae_compass", "Compass", "aiedits", null, null),
        Tpl("ae_easel", "Easel", "aiedits", null, null),
        Tpl("ae_flicker", "Flicker", "aiedits", null, null),
        Tpl("ae_folio", "Folio", "aiedits", null, null),
        Tpl("ae_gutter", "Gutter", "aiedits", null, null),
        Tpl("ae_halo", "Halo", "aiedits", null, null),
        Tpl("ae_inkwell", "Inkwell", "aiedits", null, null),
        Tpl("ae_kesar", "Kesar", "aiedits", null, null),
        Tpl("ae_lantern", "Lantern Edit", "aiedits", null, null),
        Tpl("ae_laser", "Laser", "aiedits", null, null),
        Tpl("ae_lectern", "Lectern", "aiedits", null, null),
        Tpl("ae_locket", "Locket", "aiedits", null, null),
        Tpl("ae_mist", "Mist", "aiedits", null, null),
        Tpl("ae_nimbus", "Nimbus", "aiedits", null, null),
        Tpl("ae_nocturne", "Nocturne", "aiedits", null, null),
        Tpl("ae_periodical", "Periodical", "aiedits", null, null),
        Tpl("ae_planner", "Planner", "aiedits", null, null),
        Tpl("ae_quill", "Quill", "aiedits", null, null),
        Tpl("ae_reel", "Reel", "aiedits", null, null),
        Tpl("ae_ringlight", "Ringlight", "aiedits", null, null),
        Tpl("ae_scraps", "Scraps", "aiedits", null, null),
        Tpl("ae_spotlight", "Spotlight", "aiedits", null, null),
        Tpl("ae_stencil", "Stencil", "aiedits", null, null),
        Tpl("ae_stipple", "Stipple", "aiedits", null, null),
        Tpl("ae_swatch", "Swatch", "aiedits", null, null),
        Tpl("ae_tadka", "Tadka", "aiedits", null, null),
        Tpl("ae_talkshow", "Talkshow", "aiedits", null, null),
        Tpl("ae_ticker", "Ticker", "aiedits", null, null),
        Tpl("ae_velvet", "Velvet", "aiedits", null, null),
        Tpl("ae_wallop", "Wallop", "aiedits", null, null),
        Tpl("ae_bold_poster", "Bold", "aiedits", null, sample = "Viral\nVideo\n10\nLakhs"),
        Tpl("ae_bold_b02", "Tape", "aiedits", null, sample = "VIRAL VIDEO\n10 LAKHS"),

        // — Static —
        Tpl("ali_abdaal", "Ali Abdaal", "static", null, null),
        Tpl("clean_motion", "Clean Motion", "static", null, null),
        Tpl("bubble", "Bubble Style", "static", null, null),
        Tpl("hormozi", "Hormozi Style", "static", "Popular", null),
        Tpl("mrbeast", "Mr Beast Style 1", "static", null, null),
        Tpl("mr_beast_2", "Mr Beast Style 2", "static", null, null),
        Tpl("iman_gadzhi", "Iman Gadzhi", "static", null, null),
        Tpl("highlighted_word", "Highlighted Word", "static", null, null),
        Tpl("clean_glow", "Clean Glow Style", "static", null, null),
        Tpl("rentaro_clean", "Rentaro Clean", "static", null, null),
        Tpl("rentaro_word", "Rentaro Word", "static", null, null),
        Tpl("pixelated", "Pixelated Word", "static", null, null),
        Tpl("liquid_glass", "Liquid Glass", "static", null, null),
        Tpl("tabahi", "Tabahi", "static", null, null),
        Tpl("deep_glow", "Deep Glow", "static", null, null),
        Tpl("seedha_saadha", "Seedha Saadha", "static", null, null),
        Tpl("thora_cinematic", "Thora Cinematic", "static", null, null),

        // — AI Captions —
        Tpl("big_reveal", "Big Reveal", "ai", "New", null),
    )

    /** Search tags per template id. */
    private val TAGS: Map<String, List<String>> = mapOf(
        "rentaro_glow" to listOf("Bold", "Glow"),
        "rentaro_shadow" to listOf("Bold"),
        "hormozi" to listOf("Bold"),
        "mrbeast" to listOf("Bold", "Shadow"),
        "mr_beast_2" to listOf("Bold", "Shadow"),
        "highlighted_word" to listOf("Bold"),
        "clean_glow" to listOf("Shadow"),
        "tabahi" to listOf("Bold", "Shadow"),
        "deep_glow" to listOf("Bold", "Shadow"),
        "seedha_saadha" to listOf("Shadow"),
        "illusion" to listOf("Bold", "Kinetic"),
        "editor_masala" to listOf("Bold", "Kinetic", "Smart"),
        "aura" to listOf("Bold", "Kinetic"),
        "aura_helvetica" to listOf("Bold", "Kinetic"),
        "big_reveal" to listOf("Bold", "Kinetic"),
        "big_red" to listOf("Bold", "Kinetic"),
        "scribble" to listOf("Kinetic", "Handwritten"),
        "archives" to listOf("Kinetic", "Handwritten"),
        "blockbuster" to listOf("Kinetic", "Cinematic"),
        "journal" to listOf("Kinetic", "Handwritten"),
        "kesar" to listOf("Kinetic", "Bold", "Icons"),
        "interlock" to listOf("Kinetic", "Editorial"),
        "manifesto" to listOf("Bold", "Kinetic"),
        "nimbu" to listOf("Kinetic", "Bold", "Icons"),
    )

    /** Whole-talk template ids. */
    val WHOLE_TALK: Set<String> = setOf("nimbu")

    /**
     * Object properties initialise in declaration order, so this line must stay below ALL. If it
     * were moved above ALL, associateBy would run on a list that is not yet set and object
     * initialisation would fail.
     */
    private val byId = ALL.associateBy { it.id }

    /**
     * Case-insensitive substring match of the trimmed query against the displayed name or
     * any of the template's tags. An empty query matches everything.
     */
    fun matches(t: Tpl, query: String): Boolean {
        // Surrounding spaces are dropped, so " glow " matches "Rentaro Glow" and "Deep Glow" by
        // name.
        val q = query.trim()
        // A query that is empty or only whitespace trims to "" and matches every template before
        // any name or tag is checked; for example, "   " keeps the whole catalogue.
        if (q.isEmpty()) return true
        // The name is checked before the tags. For example, "red" matches "The Big Red" by name
        // alone, so its tags are never consulted.
        if (t.name.contains(q, ignoreCase = true)) return true
        // Ids with no entry in TAGS give null here, and the == true comparison turns that null
        // into false. Tag matching is also by substring: "hand" matches "journal" through its
        // "Handwritten" tag, while "kinetic" against "look_cove" returns false because that id has
        // no tags.
        return TAGS[t.id]?.any { it.contains(q, ignoreCase = true) } == true
    }

    /**
     * Returns null for any id that is not in ALL; the lookup is a single map read, with no scan of
     * the list.
     */
    fun find(id: String): Tpl? = byId[id]

    /**
     * An id missing from the catalogue comes back unchanged, so name("unknown_x") returns
     * "unknown_x" rather than null.
     */
    fun name(id: String): String = byId[id]?.name ?: id

    /** The colour-override family of a template id. */
    fun family(id: String): String = when {
        // Prefix checks run before any catalogue lookup, so they also apply to ids that are not in
        // ALL. "ae_chamak" sits in the popular section but still gets "aiedit", and "ae_kesar"
        // gets "aiedit" while "kesar" falls through to the later checks.
        id.startsWith("ae_") -> "aiedit"
        // Decided by prefix only; for example, "song_behind" gets "lyric" whatever its section.
        id.startsWith("song_") -> "lyric"
        // Any id for which LookPanels.rebuilt is true gets "other" here, ahead of the section and
        // locked checks, so those later results never apply to it. This is the same value the else
        // branch returns.
        LookPanels.rebuilt(id) -> "other"
        // For an id not in the catalogue, byId gives null and both section comparisons are false,
        // so such an id can only end as "locked" or "other".
        byId[id]?.section == "spatial" -> "spatial"
        // The property section maps to a family named "story", so the family value differs from
        // the section key.
        byId[id]?.section == "property" -> "story"
        // Because this check is last, an id in STYLE_LOCKED gets "locked" only if none of the
        // earlier prefix, rebuilt or section checks matched. For example, a locked id starting
        // with "ae_" still gets "aiedit".
        id in StyleMath.STYLE_LOCKED -> "locked"
        else -> "other"
    }
}
