package com.rentaro.app.data.corrections

import kotlinx.serialization.Serializable

/** 저장되는 학습 본체. */
@Serializable
private data class Stored(
    val spell: List<SpellingCorrection> = emptyList(),
    val leadBiasMs: Int = 0,
    val biasSamples: Int = 0,
)
