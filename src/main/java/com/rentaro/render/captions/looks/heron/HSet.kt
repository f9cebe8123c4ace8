package com.rentaro.render.captions.looks.heron

import com.rentaro.render.captions.looks.contract.CleanWord

/** One set of words that belongs on screen together. */
class HSet(
    var key: String,
    val side: String,
    val words: MutableList<CleanWord>,
    var big: Int,
    var open: Double,
    var leave: Double,
    var close: Double,
    val sideIndex: Int,     // this set's number among the sets on its side
    val index: Int,         // overall set number across the caption
    val phrase: Boolean = false,
    var photo: SetPhoto? = null,
)
