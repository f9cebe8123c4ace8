package com.rentaro.render.captions.looks.kit

/** One resolved, projected stage block. */
data class StageBlock(
    val box: PxBox,
    val t0: Double,
    val mode: String,
    val on: String,
    val surface: Int? = null,
    val depthFrom: String? = null,
    val depth: Double? = null,
    val o: DoubleArray? = null,           // face plane: origin
    val u: DoubleArray? = null,           //             u axis
    val v: DoubleArray? = null,           //             v axis
    val zoom: Double? = null,
)
