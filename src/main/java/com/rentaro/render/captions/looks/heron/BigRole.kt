package com.rentaro.render.captions.looks.heron

// Style and size of one big-word role.
data class BigRole(
    val face: Face, val alt: Face? = null, val altFor: String? = null,
    val max: Double, val fitH: Double, val maxW: Double,
    val inks: List<Ink>, val fill: String,
    val edgeEm: Double? = null,
    val outlineEm: Double? = null, val outlineColor: String? = null,
    val glowEm: Double? = null,
    val dropEm: Double? = null, val dropColor: String? = null,
    val baseColor: String? = null
)
