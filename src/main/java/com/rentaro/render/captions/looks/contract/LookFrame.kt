package com.rentaro.render.captions.looks.contract

import com.rentaro.render.captions.looks.dom.Node

/**
 * A look's screen layers: [behind] is drawn below the text, [front] above it.
 */
class LookFrame(
    val behind: Node? = null,
    val front: Node? = null
)
