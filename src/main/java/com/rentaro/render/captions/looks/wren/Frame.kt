package com.rentaro.render.captions.looks.wren

/**
 * Only safeTop and safeBottom are mutable; changing them alters equality and hash.
 */
data class Frame(
    val W: Double,
    val H: Double,
    val video: Px,
    val margin: Double,
    var safeTop: Double,
    var safeBottom: Double,
)
