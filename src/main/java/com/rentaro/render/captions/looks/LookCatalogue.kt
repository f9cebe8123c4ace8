/*
 * Lists the caption looks by id, each with a display name, a section and the code that AllLooks
 * uses to find the drawing look. Live and retired entries are merged into one id index, so a
 * retired id still resolves to its code even though it is no longer listed as offered. codeOf
 * reads only that index. usesBehind goes one step further and asks AllLooks for the look behind
 * the code, which builds AllLooks' lazy look map on its first call.
 */
package com.rentaro.render.captions.looks

/** Maps look ids to names, sections and look codes. */
object LookCatalogue {
    /** Looks currently offered: id, name, section, code. */
    val LIVE: List<Entry> = listOf(
        Entry("look_jamb",       "Jamb", "property",  "H01"),
        Entry("look_lantern",    "Lantern", "spatial",   "W01"),
        Entry("look_muntin",     "Muntin", "property",  "H06"),
        Entry("look_iron",       "Iron", "property",  "K01"),
        Entry("look_newel",      "Newel", "property",  "H02"),
        Entry("look_sill",       "Sill", "property",  "K03"),
        Entry("look_gazebo",     "Gazebo", "spatial",   "W02"),
        Entry("look_thatch",     "Thatch", "spatial",   "W06"),
        Entry("look_oriel",      "Oriel", "spatial",   "L01"),
        Entry("look_soffit",     "Soffit", "property",  "H03"),
        Entry("look_joist",      "Joist", "property",  "K04"),
        Entry("look_awning",     "Awning", "property",  "K02"),
        Entry("look_loft",       "Loft", "property",  "K06"),
        Entry("look_eave",       "Eave", "spatial",   "W03"),
        Entry("look_tile",       "Tile", "spatial",   "W05"),
        Entry("look_atrium",     "Atrium", "spatial",   "F01"),
        Entry("look_attic",      "Attic", "property",  "K07"),
        Entry("look_chimney",    "Chimney", "property",  "K08"),
        Entry("look_dome",       "Dome", "spatial",   "F02"),
        Entry("look_oculus",     "Oculus", "spatial",   "L02"),
        Entry("look_fanlight",   "Fanlight", "spatial",   "L03"),
        Entry("look_casement",   "Casement", "property",  "H04"),
        Entry("look_louver",     "Louver", "property",  "H07"),
        Entry("look_shutter",    "Shutter", "property",  "H08"),
        Entry("look_tread",      "Tread", "spatial",   "L05"),
        Entry("look_foyer",      "Foyer", "property",  "K05"),
        Entry("look_clerestory", "Clerestory", "spatial",   "L04"),
        Entry("look_stucco",     "Stucco", "spatial",   "F03"),
        Entry("look_shingle",    "Shingle", "spatial",   "F04"),
        Entry("look_parquet",    "Parquet", "spatial",   "L07"),
        Entry("look_terrazzo",   "Terrazzo", "spatial",   "L08"),
        Entry("look_lath",       "Lath", "spatial",   "F05"),
        Entry("look_patio",      "Patio", "property",  "H09"),
        Entry("look_porch",      "Porch", "property",  "H10"),
        Entry("look_mural",      "Mural", "spatial",   "L10"),
    )

    /** Looks no longer offered; their ids still resolve to a code. */
    val RETIRED: List<Entry> = listOf(
        Entry("look_sash", "Sash", "property", "H05"),
        Entry("look_baluster", "Baluster", "property", "K09"),
        Entry("look_riser", "Riser", "spatial", "L06"),
        Entry("look_fresco", "Fresco", "spatial", "L09"),
        Entry("look_adobe", "Adobe", "spatial", "W04"),
        Entry("look_banister", "Banister", "property", "K10"),
    )

    /**
     * One catalogue row, with section set to "property" or "spatial" in every listed row and code
     * used as the key into AllLooks.ALL. It is a plain class rather than a data class, so two rows
     * with the same values are not equal.
     */
    class Entry(val id: String, val name: String, val section: String, val code: String)

    /**
     * Built once when the object initialises, with live rows first. If an id ever appeared in both
     * lists, associateBy would keep the later row, so the retired code would win.
     */
    private val BY_ID = (LIVE + RETIRED).associateBy { it.id }

    /** id → code for live and retired entries; null for unknown ids. */
    fun codeOf(id: String): String? = BY_ID[id]?.code

    /** Whether the look for this id draws behind the captions, as reported by
     *  its [AllLooks] entry; false when there is no such look. */
    fun usesBehind(id: String): Boolean =
        codeOf(id)?.let { code -> AllLooks.cleanLookFor(code)?.usesBehind == true } ?: false
}
