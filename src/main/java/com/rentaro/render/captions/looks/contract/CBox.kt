package com.rentaro.render.captions.looks.contract

/** An on-screen box: centre and width. */
data class CBox(
    val cx: Double,
    val cy: Double,
    val width: Double,
)
