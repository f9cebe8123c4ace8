package com.rentaro.render.captions.looks.kit

/** Picking options; every field may be left null. */
public data class PickOpts(
    val max: Int? = null,
    val maxRun: Int? = null,
    val auto: Boolean? = null,
    val joinFigures: Boolean? = null,
    val lang: String? = null,
)
