package com.rentaro.render.captions.looks.lark

// ---------------------------------------------------------------- Arrive ----

/** Arrive: the entrance motion per beat family. */
data class LarkArrive(
    val small: String,
    val big: String,
    val mid: String,
)
