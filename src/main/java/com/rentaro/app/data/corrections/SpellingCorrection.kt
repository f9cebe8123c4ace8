package com.rentaro.app.data.corrections

import kotlinx.serialization.Serializable

/**
 * One learned single-word spelling fix — see [CorrectionsStore]. [key] is the canonical
 * identity: `"<lang>:<normalized original>"`, where the original is normalized by stripping
 * punctuation, trimming and lowercasing. [wrong] is the original as first seen; [right] is
 * the corrected token; [count] is how often the fix was recorded; [lastUsed] is the time of
 * the latest recording in milliseconds.
 */
@Serializable
data class SpellingCorrection(
    val key: String,
    val wrong: String,
    val right: String,
    val lang: String,
    val count: Int,
    val lastUsed: Long,
)
