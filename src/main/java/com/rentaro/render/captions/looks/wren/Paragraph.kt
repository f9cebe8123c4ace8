package com.rentaro.render.captions.looks.wren

/** A paragraph: its words and the index k. */
data class Paragraph(val words: List<TalkWord>, val k: Int)
