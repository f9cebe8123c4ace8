package com.rentaro.render.captions.looks.kestrel

import com.rentaro.render.captions.looks.contract.CleanWord
import com.rentaro.render.captions.looks.contract.UserCaption
import com.rentaro.render.captions.looks.kit.BigPick

/** A timed span of words with their ids, picks and an optional caption. */
data class KSpan(
    val ids: List<String>,
    val words: List<CleanWord>,
    val start: Double,
    val end: Double,
    val open: Double,
    val leave: Double,
    val close: Double,
    val picks: List<BigPick>,
    val caption: UserCaption? = null,
    val own: Boolean,
)
