/*
 * Bundles shown and speaking flags with enter and age Double values per word.
 */
package com.rentaro.render.captions.looks.kit

data class WordPhase(
    val shown: Boolean,
    val enter: Double,
    val speaking: Boolean,
    val age: Double,
)
