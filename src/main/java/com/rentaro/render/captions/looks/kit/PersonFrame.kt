package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.contract.MaskGrid
import com.rentaro.render.captions.looks.contract.NBox

/**
 * What was read about a person in one frame: the boxes for body, face, head,
 * eyes and mouth, the shoulder line, the horizontal center, the side and
 * framing labels, the per-row details and an optional mask grid.
 */
data class PersonFrame(
    val present: Boolean,
    val source: String,
    val body: NBox,
    val face: NBox,
    val head: NBox,
    val eyes: NBox,
    val mouth: NBox,
    val shoulderY: Double,
    val centerX: Double,
    val side: String,
    val framing: String,
    val rows: List<PersonRow>,
    val grid: MaskGrid? = null,
)
