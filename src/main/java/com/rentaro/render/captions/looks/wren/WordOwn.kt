/*
 * Bundles four optional styling values; any left unset stays null, since every parameter defaults
 * to null.
 */
package com.rentaro.render.captions.looks.wren

internal data class WordOwn(
    val fill: Fill? = null,
    val family: String? = null,
    val weight: Double? = null,
    val italic: Boolean? = null
)
