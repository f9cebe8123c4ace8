/*
 * Read-only bundle of layout inputs, where boxCy and type may be left out and default to null.
 */
package com.rentaro.render.captions.looks.lark

data class LayoutCtx(
    val st: Stage,
    val style: LarkStyle,
    val paint: Paint,
    val sizeScale: Double,
    val boxCy: Double? = null,
    val type: TypeChoice? = null,
)
