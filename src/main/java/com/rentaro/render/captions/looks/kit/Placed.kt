package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.dom.Node

/** One placed element. */
public data class Placed(val key: String, val side: String, val node: Node?, val z: Double? = null)
