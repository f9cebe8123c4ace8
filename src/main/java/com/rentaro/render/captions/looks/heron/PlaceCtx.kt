package com.rentaro.render.captions.looks.heron

import com.rentaro.render.captions.looks.contract.CBox
import com.rentaro.render.captions.looks.contract.FrameInfo
import com.rentaro.render.captions.looks.kit.PersonFrame

// look.placement context
data class PlaceCtx(
    val frame: FrameInfo, val style: HeronStyle, val scale: Double,
    val casing: String? = null, val box: CBox? = null, val person: PersonFrame? = null
)
