package com.rentaro.render.captions.looks.kit

/**
 * A number lifted from the transcript. `ids` are the transcript tokens it covers; [from, to] is
 * their span.
 */
data class Figure(
    val kind: String,
    val value: Double,
    val currency: String? = null,
    val unit: String? = null,
    val ids: List<String> = emptyList(),
    val from: Int = 0,
    val to: Int = 0,
    val spoken: Boolean = false,
)
