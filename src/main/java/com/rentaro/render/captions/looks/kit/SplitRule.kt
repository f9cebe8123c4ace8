/*
 * Word-count, duration and gap limits that steer phrase splitting.
 */
package com.rentaro.render.captions.looks.kit

data class SplitRule(
    val targetWords: Int,
    val maxWords: Int,
    val minWords: Int,
    val maxSeconds: Double,
    val pauseS: Double,
    val breakS: Double,
)
