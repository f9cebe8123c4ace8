package com.rentaro.render.captions.looks.heron

/** One type face with its layout metrics. */
data class Face(
    val family: String,
    val weight: Int,
    val italic: Boolean,
    val measure: String,
    val measureDeva: String? = null,   // a Devanagari base held beside measure
    val tracking: Double,
    val caps: Boolean = false,
    val devaFamily: String? = null,    // the Devanagari family this face wears
    val variation: String? = null,     // variation settings
    val measureScale: Double? = null,
    val asc: Double,
    val desc: Double,
    val cap: Double,
    val xh: Double,
)
