/*
 * Pairs an opacity with a scale as one result that is compared by value.
 */
package com.rentaro.render.captions.looks.lark

data class LeaveResult(
    val opacity: Double,
    val scale: Double,
)
