package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.contract.NBox

/** The canvas the views project onto. */
data class StageFrame(val width: Double, val height: Double, val video: NBox? = null)
