package com.rentaro.render.captions.looks.wren

import com.rentaro.render.captions.looks.kit.Px
import com.rentaro.render.captions.looks.contract.MaskGrid

/** Read of the protected subject for one frame: face box, body and head spans, an optional
 *  mask grid, whether the read is real, the head top and the free space on each side. */
data class PersonRead(
    val face: Px,
    val spanL: Double,   // subject horizontal hull
    val spanR: Double,
    val headL: Double,   // head hull
    val headR: Double,
    val grid: MaskGrid? = null,
    val real: Boolean,
    val headTop: Double,
    // Free column space on each side of the subject.
    val sideFreeL: Double,
    val sideFreeR: Double,
)
