package com.rentaro.render.captions.looks.lark

/** One lettering face used by the Lark looks. */
data class Face(
    val key: String,
    val family: String,
    val weight: Int,
    val italic: Boolean? = null,
    val userFamily: String? = null,
    val extraTrackPx: Double? = null,
    val tracking: Double,
    val upper: Boolean? = null,
    val skew: Double? = null,
)
