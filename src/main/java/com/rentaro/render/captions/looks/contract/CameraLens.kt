/*
 * Holds the lens of a CameraSolve as four plain numbers, with no checks.
 */
package com.rentaro.render.captions.looks.contract

data class CameraLens(
    /** Focal length. */
    val fx: Double,
    val fy: Double,
    val cx: Double,
    val cy: Double,
)
