package com.rentaro.render.captions.looks.wren

/** A stack's block extent: the widest line and the summed line heights. */
data class StackSizeResult(val width: Double, val height: Double)
