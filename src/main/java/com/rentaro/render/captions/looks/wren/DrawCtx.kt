package com.rentaro.render.captions.looks.wren

import com.rentaro.render.captions.looks.dom.Node

/** Rendering context for one draw pass. */
internal class DrawCtx(
    val t: Double,
    val theme: WrenTheme,
    val style: WrenStyle,
    val fr: Frame,
    val lite: Boolean,
    val family: String,
    val fps: Double,
    val defs: MutableList<Node>,
)
