package com.rentaro.render.captions.looks.kestrel

/** The optional extras a scene carries. */
data class SceneExtras(
    val photo: Int? = null,
    val bar: List<String>? = null,
    val sign: String? = null,
    val place: String? = null,
)
