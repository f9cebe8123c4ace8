/*
 * Wraps a TalkWord with its text, a fixed big flag and three numbers, of which only rel can be
 * reassigned.
 */
package com.rentaro.render.captions.looks.wren

internal class DraftWord(
    val w: TalkWord,
    val text: String,
    val big: Boolean,
    var rel: Double,
    val aem: Double,
    val user: Double,
)
