package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.contract.NBox

/** The tucked box, the side it was tucked to, and its hidden ratio. */
data class TuckReadableResult(val box: NBox, val side: String, val hidden: Double)
