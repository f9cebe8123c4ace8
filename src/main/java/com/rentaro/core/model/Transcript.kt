package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * The timed words of a transcript.
 */
@Serializable
data class Transcript(
    val words: List<TWord>,
    val languageCode: String? = null,
    val script: Script = Script.NATIVE,
    /// True when the transcript came back without word timing.
    val timingOutage: Boolean = false,
)
