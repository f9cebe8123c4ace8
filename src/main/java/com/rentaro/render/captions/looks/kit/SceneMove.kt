/*
 * One timed frame transform: width and height offsets, scale, rotation in degrees.
 */
package com.rentaro.render.captions.looks.kit

data class SceneMove(val t: Double, val dx: Double, val dy: Double, val scale: Double, val rotate: Double)
