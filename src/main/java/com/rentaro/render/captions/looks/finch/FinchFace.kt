/*
 * Describes a caption typeface: its family, measure name, weight, required fonts and tracking.
 */
package com.rentaro.render.captions.looks.finch

import com.rentaro.render.captions.looks.contract.FontNeed

data class FinchFace(val family: String, val measure: String, val weight: Int,
                     val fonts: List<FontNeed>, val tracking: Double)
