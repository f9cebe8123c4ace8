package com.rentaro.render.captions.looks.lark

/**
 * The working-layout box for a mode: side names the side strip, x0/y0/x1/y1 are the
 * box corners and cx is the canvas x-center.
 */
data class WorkBox(
    val mode: String,
    val side: String,
    val x0: Double,
    val y0: Double,
    val x1: Double,
    val y1: Double,
    val cx: Double,
)
