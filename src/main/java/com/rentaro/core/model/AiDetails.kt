package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * Contact details extracted from a transcript. Every field is optional;
 * only the ones that were found are present.
 */
@Serializable
data class AiDetails(
    val name: String? = null,
    val phone: String? = null,
    val handle: String? = null,
    val photo: String? = null,
)
