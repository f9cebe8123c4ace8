package com.rentaro.render.captions.looks.lark

import com.rentaro.render.captions.looks.contract.CleanWord

/**
 * A beat: one paragraph of words drawn together, opening at its first word's start.
 *
 * Its close is its last word's end + HOLD_S, cut short at the next beat's opening, but never
 * before the latest-starting word (and the opening) has been on screen for MIN_SEEN_S.
 */
data class Beat(
    val index: Int,
    val userMarked: Boolean? = null,   // whether any word of the input carries a user mark
    val words: List<CleanWord>,
    val open: Double,
    var close: Double,
)
