package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * The camera script.
 */
@Serializable
data class CamMotion(
    val preset: String,
    val scale: Int = 50,
    val rot: Int = 50,
    val dist: Int = 50,
    val ev: List<Double> = emptyList(),
    val w: List<Double> = emptyList(),
    val subj: MoveSubject = MoveSubject(),
)
