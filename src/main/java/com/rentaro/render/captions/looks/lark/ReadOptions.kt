/*
 * Holds settings read from saved data; each stays null when absent or rejected.
 */
package com.rentaro.render.captions.looks.lark

data class ReadOptions(
    val plan: SavedPlan? = null,
    val finish: String? = null,
    val arrival: String? = null,
    val drift: String? = null,
)
