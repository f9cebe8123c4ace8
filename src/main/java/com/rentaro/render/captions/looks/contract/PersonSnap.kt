package com.rentaro.render.captions.looks.contract

// A snapshot of a person at time t: an optional mask grid and optional face and body boxes.
data class PersonSnap(
    val t: Double,
    val grid: MaskGrid? = null,
    val face: NBox? = null,
    val body: NBox? = null
)
