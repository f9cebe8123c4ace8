package com.rentaro.render.captions.looks.kit

/** [heldStyles]' answer: the outer held box's style and, when the warp zooms, the inner stage box's style. */
data class HeldStylesResult(val top: Map<String, Any>, val stage: Map<String, Any>?)
