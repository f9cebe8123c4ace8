/*
 * Maps template rule ids to fixed placement values: each entry pairs a look_ or song_ id with a
 * TemplateRules.LookPlace built from a baseline percentage, an optional second value and a faces
 * flag. The table is built once, when the object is first used, and never changes afterwards, so
 * callers share it without coordination. A caller looks up one rule through of, which does an
 * exact, case-sensitive key match, or lists every known rule through ids. An id that is absent, or
 * differs only by case or surrounding spaces, yields null rather than a default.
 */
package com.rentaro.core.edit

/**
 * Editorial placement catalog for the look_/song_ template rules
 * (baseline %, optional second value, faces flag), keyed by rule id.
 */
object LookPlaces {
    /**
     * Baselines here run from 12.5 (song_pastel) to 78.3, and every non-null second value lies
     * between 89 and 100. Many look_ ids share the same values: 72.0 with no second value and
     * faces false. mapOf keeps the declaration order for iteration, and a repeated key would
     * silently keep only its last value, so a new id must not reuse an existing key. For example,
     * of("look_keel") returns the place with baseline 74.5, second value 93 and faces true, while
     * of("look_abbey") returns baseline 55.5 with a null second value.
     */
    private val ALL: Map<String, TemplateRules.LookPlace> = mapOf(
        "look_abbey" to TemplateRules.LookPlace(55.5f, null, true),
        "look_anchorage" to TemplateRules.LookPlace(73.9f, 100f, false),
        "look_atrium" to TemplateRules.LookPlace(72.0f, null, false),
        "look_attic" to TemplateRules.LookPlace(72.0f, null, false),
        "look_awning" to TemplateRules.LookPlace(72.0f, null, false),
        "look_beacon" to TemplateRules.LookPlace(78.3f, null, true),
        "look_belfry" to TemplateRules.LookPlace(71.5f, 100f, true),
        "look_casement" to TemplateRules.LookPlace(72.0f, null, false),
        "look_chimney" to TemplateRules.LookPlace(72.0f, null, false),
        "look_clerestory" to TemplateRules.LookPlace(72.0f, null, false),
        "look_cloister" to TemplateRules.LookPlace(52f, 100f, true),
        "look_cove" to TemplateRules.LookPlace(77.8f, null, true),
        "look_dome" to TemplateRules.LookPlace(72.0f, null, false),
        "look_dovecote" to TemplateRules.LookPlace(61f, 90f, true),
        "look_driftwood" to TemplateRules.LookPlace(78.3f, null, true),
        "look_eave" to TemplateRules.LookPlace(72.0f, null, false),
        "look_effigy" to TemplateRules.LookPlace(63.4f, null, true),
        "look_ellis" to TemplateRules.LookPlace(78.3f, null, true),
        "look_fanlight" to TemplateRules.LookPlace(72.0f, null, false),
        "look_ferrier" to TemplateRules.LookPlace(78.2f, null, true),
        "look_foyer" to TemplateRules.LookPlace(72.0f, null, false),
        "look_garnet" to TemplateRules.LookPlace(76.9f, null, true),
        "look_gazebo" to TemplateRules.LookPlace(72.0f, null, false),
        "look_hawser" to TemplateRules.LookPlace(36.7f, 90f, true),
        "look_ibis" to TemplateRules.LookPlace(78.3f, null, true),
        "look_iron" to TemplateRules.LookPlace(72.0f, null, false),
        "look_jamb" to TemplateRules.LookPlace(72.0f, null, false),
        "look_jetty" to TemplateRules.LookPlace(78f, 94f, true),
        "look_joist" to TemplateRules.LookPlace(72.0f, null, false),
        "look_keel" to TemplateRules.LookPlace(74.5f, 93f, true),
        "look_lantern" to TemplateRules.LookPlace(72.0f, null, false),
        "look_lanyard" to TemplateRules.LookPlace(75.1f, 89f, true),
        "look_lath" to TemplateRules.LookPlace(72.0f, null, false),
        "look_loft" to TemplateRules.LookPlace(72.0f, null, false),
        "look_louver" to TemplateRules.LookPlace(72.0f, null, false),
        "look_mizzen" to TemplateRules.LookPlace(27f, null, true),
        "look_mullion" to TemplateRules.LookPlace(78.3f, null, true),
        "look_muntin" to TemplateRules.LookPlace(72.0f, null, false),
        "look_mural" to TemplateRules.LookPlace(72.0f, null, false),
        "look_netting" to TemplateRules.LookPlace(76.9f, 89f, true),
        "look_newel" to TemplateRules.LookPlace(72.0f, null, false),
        "look_oculus" to TemplateRules.LookPlace(72.0f, null, false),
        "look_oriel" to TemplateRules.LookPlace(72.0f, null, false),
        "look_outhaul" to TemplateRules.LookPlace(14.3f, null, true),
        "look_painter" to TemplateRules.LookPlace(77.7f, null, true),
        "look_parquet" to TemplateRules.LookPlace(72.0f, null, false),
        "look_patio" to TemplateRules.LookPlace(72.0f, null, false),
        "look_porch" to TemplateRules.LookPlace(72.0f, null, false),
        "look_quay" to TemplateRules.LookPlace(75.9f, null, true),
        "look_rudder" to TemplateRules.LookPlace(54.8f, 100f, false),
        "look_scupper" to TemplateRules.LookPlace(48f, null, true),
        "look_shingle" to TemplateRules.LookPlace(72.0f, null, false),
        "look_shutter" to TemplateRules.LookPlace(72.0f, null, false),
        "look_sill" to TemplateRules.LookPlace(72.0f, null, false),
        "look_soffit" to TemplateRules.LookPlace(72.0f, null, false),
        "look_stucco" to TemplateRules.LookPlace(72.0f, null, false),
        "look_taffrail" to TemplateRules.LookPlace(58f, null, true),
        "look_terrazzo" to TemplateRules.LookPlace(72.0f, null, false),
        "look_thatch" to TemplateRules.LookPlace(72.0f, null, false),
        "look_tile" to TemplateRules.LookPlace(72.0f, null, false),
        "look_tread" to TemplateRules.LookPlace(72.0f, null, false),
        "look_underway" to TemplateRules.LookPlace(17.5f, null, true),
        "look_vang" to TemplateRules.LookPlace(22f, null, true),
        "look_windlass" to TemplateRules.LookPlace(72.5f, null, true),
        "look_yawl" to TemplateRules.LookPlace(23f, null, true),
        "song_behind" to TemplateRules.LookPlace(76f, null, true),
        "song_kinetic" to TemplateRules.LookPlace(46f, null, false),
        "song_lime_stack" to TemplateRules.LookPlace(60f, null, false),
        "song_lowkey" to TemplateRules.LookPlace(56f, null, false),
        "song_pastel" to TemplateRules.LookPlace(12.5f, null, true),
        "song_singalong" to TemplateRules.LookPlace(40f, null, false),
    )

    /** Editorial placement for this look_/song_ rule id, or null for any other id. */
    fun of(id: String): TemplateRules.LookPlace? = ALL[id]

    /**
     * Returns the key set of the table on each access rather than storing a copy. Iteration
     * follows the declaration order above, starting at look_abbey and ending at song_singalong.
     * Every id in this set gives a non-null result from of.
     */
    val ids: Set<String>
        get() = ALL.keys
}
