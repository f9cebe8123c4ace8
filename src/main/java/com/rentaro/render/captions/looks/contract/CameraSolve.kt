package com.rentaro.render.captions.looks.contract

/** A solved camera: lens, poses and optional solved extras. */
data class CameraSolve(
    val lens: CameraLens,
    val poses: List<EyeAtTime>,
    val points: Any? = null,
    val surfaces: List<SolvedSurface>? = null,
    /** The picture the solve came from. */
    val picture: NBox? = null,
)
