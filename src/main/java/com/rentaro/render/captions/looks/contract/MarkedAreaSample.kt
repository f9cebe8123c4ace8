package com.rentaro.render.captions.looks.contract

// One sample of a marked area: its corners at time t.
data class MarkedAreaSample(
    val t: Double,
    val corners: List<List<Double>>
)
