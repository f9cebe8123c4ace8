package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.contract.CameraLens
import com.rentaro.render.captions.looks.contract.NBox

/**
 * The whole read as one answer: the camera lens, the poses, the point set, the recovered
 * surfaces and, when there is one, the picture's frame.
 *
 * `points` is a flat array of point coordinates.
 *
 * `surfaces` is the read's parsed planes.
 *
 * `picture` is where the picture's frame sits in the source. Null where the read had no usable
 * frame to give.
 */
data class ReadSolve(
    val lens: CameraLens,
    val poses: List<ReadPose>,
    val points: DoubleArray,
    val surfaces: List<ReadSurface>,
    val picture: NBox?
)
