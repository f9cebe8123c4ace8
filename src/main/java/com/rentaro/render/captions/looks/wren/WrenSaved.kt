package com.rentaro.render.captions.looks.wren

/** The saved progress: big and small word sets plus optional letters and camera values. */
data class WrenSaved(
    val big: Set<String>,
    val small: Set<String>,
    val letters: String? = null,
    val camera: Any? = null
)
