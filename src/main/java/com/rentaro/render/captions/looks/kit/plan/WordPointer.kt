package com.rentaro.render.captions.looks.kit.plan

/** A way to mark a moment: a position plus the quoted words. */
data class WordPointer(val at: Int, val words: String)
