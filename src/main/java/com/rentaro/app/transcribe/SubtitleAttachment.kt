package com.rentaro.app.transcribe

/** A subtitle file attached to a prepare. */
data class SubtitleAttachment(
    val name: String,
    val text: String,
    val cueCount: Int,
)
