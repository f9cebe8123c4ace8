package com.rentaro.render.captions.looks.kit

/** The arguments of [Held] as one value. */
data class HeldProps(
    val view: StageView?,
    val `as`: String = "frame",
    val frame: StageFrame,
    val box: PxBox? = null,
    val lite: Boolean? = null,
    val style: Map<String, Any>? = null,
    val attrs: Map<String, Any>? = null,
    val children: Any? = null,
)
