package com.rentaro.render.captions.looks.kit

/** A resolved view. */
data class StageView(
    val transform: String,
    val blockTransform: String,
    val inView: Boolean,
    val front: Boolean,
    val corners: List<DoubleArray>,
    val bounds: PxBox,
    val scale: Double,
    val depth: Double,
    val matrix: DoubleArray,
    val box: PxBox,
    val frame: StageFrame,
    val zoom: Double,
)
