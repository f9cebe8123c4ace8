/*
 * Bundles blur data: a style map, an optional defs node, and a length.
 */
package com.rentaro.render.captions.looks.lark

import com.rentaro.render.captions.looks.dom.Node

data class DrawnBlur(
    val style: Map<String, Any?>,
    val defs: Node?,
    val length: Double,
)
