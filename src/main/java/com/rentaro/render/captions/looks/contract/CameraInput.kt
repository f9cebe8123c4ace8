package com.rentaro.render.captions.looks.contract

/** What a look gets to know about the camera; every part is optional. */
data class CameraInput(
    val solve: CameraSolve? = null,
    /** The 2D camera moves. */
    val moves: List<CameraMove2d>? = null,
    val fps: Double? = null,
    val start: Double? = null,
    val rows: List<List<Double>>? = null,
    val area: List<MarkedAreaSample>? = null,
    val use: String? = null,
)
