package com.rentaro.render.captions.looks.wren

/**
 * Only big is mutable; the word list stays fixed after construction.
 */
internal class Draft(val words: List<DraftWord>, var big: Boolean)
