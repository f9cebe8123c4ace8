/*
 * Wraps a CleanWord with an integer k and two flags; only small is mutable.
 */
package com.rentaro.render.captions.looks.finch

import com.rentaro.render.captions.looks.contract.CleanWord

data class PulseWord(
    val w: CleanWord,
    val k: Int,
    val big: Boolean,
    var small: Boolean,
)
