/*
 * Each field defaults to null, so a choice can set any subset of them.
 */
package com.rentaro.render.captions.looks.lark

data class TypeChoice(
    val family: String? = null,
    val weight: Double? = null,
    val italic: Boolean? = null,
    val casing: String? = null,
    val trackPx: Double? = null
)
