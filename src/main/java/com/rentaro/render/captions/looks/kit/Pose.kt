package com.rentaro.render.captions.looks.kit

/** A pose for a single element. */
public data class Pose(val x: Double, val y: Double, val scale: Double, val rotate: Double, val opacity: Double)
