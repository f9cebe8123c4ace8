/*
 * Ties an ids list, overriding HasIds, to start, end, cut and own.
 */
package com.rentaro.render.captions.looks.kit

data class WordGroup(
    override val ids: List<String>,
    val start: Double,
    val end: Double,
    val cut: String,
    val own: Boolean,
) : HasIds
