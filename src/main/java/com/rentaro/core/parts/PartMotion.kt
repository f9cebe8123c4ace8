package com.rentaro.core.parts

import com.rentaro.core.model.Keyframe

/** The shared semantic motion intent, with reference keyframes. */
data class PartMotion(
    val inA: PartAnim? = null,
    val outA: PartAnim? = null,
    val loop: PartAnim? = null,
    val combo: PartCombo? = null,
    val kf: Map<String, List<Keyframe>> = emptyMap(),
    val hide: Boolean = false,
    val shape: PartShape? = null,
    val radius: Double? = null,
    val remove: Boolean = false,
    val insert: PartInsert? = null,
    val color: String? = null,
)
