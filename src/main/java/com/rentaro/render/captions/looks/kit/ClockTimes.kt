/*
 * Seconds for span entry, exit fade, tail limits and inter-span gap.
 */
package com.rentaro.render.captions.looks.kit

data class ClockTimes(
    val enterS: Double,
    val exitS: Double,
    val maxTailS: Double,
    val minTailS: Double,
    val gapS: Double,
)
