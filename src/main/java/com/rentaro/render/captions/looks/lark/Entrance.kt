package com.rentaro.render.captions.looks.lark

/// A line's entrance.
///
/// [kind] picks the entrance; [dir] and the other fields are optional parameters.
data class Entrance(
    val kind: String,
    val dir: String? = null,
    val dist: Double? = null,
    val em: Boolean? = null,
    val dur: Double? = null,
    val delay: Double? = null,
    val from: Double? = null,
    val turn: Double? = null,
    val amp: Double? = null,
)
