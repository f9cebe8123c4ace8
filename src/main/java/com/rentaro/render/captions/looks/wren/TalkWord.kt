package com.rentaro.render.captions.looks.wren

import com.rentaro.render.captions.looks.contract.CleanWord

/** One cleaned word on the clock. */
data class TalkWord(
    val id: String,
    val text: String,
    val start: Double,
    val end: Double,
    var i: Int,
    val mark: Int,
    val key: Int,
    val speaker: String,
    val src: CleanWord,
)
