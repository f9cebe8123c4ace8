/*
 * All fields default to null except photoAuto, which defaults to false.
 */
package com.rentaro.render.captions.looks.kestrel

data class ExtrasForResult(
    val photo: Int? = null, val photoAuto: Boolean = false,
    val place: String? = null, val bar: List<String>? = null, val sign: String? = null,
)
