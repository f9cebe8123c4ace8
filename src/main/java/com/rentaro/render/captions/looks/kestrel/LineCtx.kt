package com.rentaro.render.captions.looks.kestrel

import com.rentaro.render.captions.looks.kit.TextKnobs

// The typographic frame a line is set in.
internal data class LineCtx(
    val t: Double,
    val face: KFace,
    val color: String,
    val trackingEm: Double,
    val entrance: String,
    val ctl: TextKnobs,
    val cased: (String) -> String,
    val bar: Set<String>? = null,
    val paint: Map<String, Any?>? = null,
    val barColor: String,
    val dy: Double,
    val dx: Double,
    val rotate: Double,
    val family: String,
    val weight: Int? = null,
    val italic: Boolean? = null,
    val shadow: String? = null,
    val bigIn: BigIn? = null,
)
