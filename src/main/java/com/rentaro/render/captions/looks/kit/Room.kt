/*
 * Room holds a where string, its NBox and an area value.
 */
package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.contract.NBox

data class Room(
    val where: String,
    val box: NBox,
    val area: Double
)
