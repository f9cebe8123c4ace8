/*
 * Holds serializable edit settings whose defaults enable no cuts, and reports whether any cut
 * option is active.
 */
package com.rentaro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class EditTools(
    val pauseMode: String = "off",
    val pauseMinMs: Long = 800,
    val fillerCut: Boolean = false,
    val repeatCut: Boolean = false,
    val markers: List<Long> = emptyList(),
) {
    /**
     * True when pauseMode is any value other than "off", or when filler or repeat cutting is on.
     */
    val cutsOn: Boolean get() = pauseMode != "off" || fillerCut || repeatCut
}
