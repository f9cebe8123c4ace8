package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * Makeup picks: an optional [look] plus any number of per-part overrides in [parts],
 * keyed by part name.
 */
@Serializable
data class Makeup(
    val look: MakeupPick? = null,
    /** part name -> pick */
    val parts: Map<String, MakeupPick> = emptyMap(),
)
