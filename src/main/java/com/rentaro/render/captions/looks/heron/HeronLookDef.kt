package com.rentaro.render.captions.looks.heron

/** A Heron look's code, name and style, as handed to the drawing code. */
data class HeronLookDef(
    val code: String,
    val name: String,
    val style: HeronStyle,
)
