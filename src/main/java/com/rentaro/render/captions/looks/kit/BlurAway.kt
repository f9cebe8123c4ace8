/*
 * Value holder pairing a style map and optional defs node and id with a blur sigma.
 */
package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.dom.Node

data class BlurAway(val style: Map<String, Any?>, val defs: Node?, val id: String?, val sigma: Double)
