/*
 * Holds two optional number arrays, face and grid, visible only inside this module.
 */
package com.rentaro.render.captions.looks.kit

internal class FollowRaw(
    val face: DoubleArray?,
    val grid: DoubleArray?,
)
