/*
 * Bundles five Face values, and all() lists them in declaration order, from small through crown.
 */
package com.rentaro.render.captions.looks.lark

data class LarkFaces(val small: Face, val mid: Face, val wide: Face, val tall: Face, val crown: Face) {
    fun all() = listOf(small, mid, wide, tall, crown)
}
