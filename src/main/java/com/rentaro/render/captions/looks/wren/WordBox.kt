package com.rentaro.render.captions.looks.wren

/** A WordBox: one word set in a face, laid out at measured width. */
data class WordBox(val w: TalkWord, val text: String, val big: Boolean, val em: Double, val width: Double, val x: Double)
