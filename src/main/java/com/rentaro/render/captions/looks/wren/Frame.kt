/*
 * Holds frame width, height, video size and margin, while safeTop and safeBottom stay reassignable
 * after construction.
 */
package com.rentaro.render.captions.looks.wren

import com.rentaro.render.captions.looks.kit.Px

data class Frame(
    val w: Double,
    val h: Double,
    val video: Px,
    val margin: Double,
    var safeTop: Double,
    var safeBottom: Double,
)
