package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * Serialized camera path. `kind` is one of the kind constants in the companion;
 * `kind`, `t`, `x`, `y` and `s` are required, the rest are optional.
 */
@Serializable
data class CamPath(
    val kind: String,
    val t: List<Long>,
    val x: List<Double>,
    val y: List<Double>,
    val s: List<Double>,
    val r: List<Double>? = null,
    val level: Int? = null,
    val crop: Double? = null,
    val src: Double? = null,
    val speed: Int? = null,
    val lock: CamLock? = null,
    val raw: CamRaw? = null,
    val motion: CamMotion? = null,
) {
    companion object {
        /**
         * These strings are the values stored in the serialized kind field, so changing one
         * changes the serialized form and stops older data from matching its kind.
         */
        const val STABILIZE = "stabilize"
        const val TRACK = "track"
        const val REFRAME = "reframe"
        const val MOVEMENT = "movement"

        /** Upper bound on the number of samples in a path. */
        const val MAX_SAMPLES = 3000
    }
}
