package com.rentaro.render.captions.looks.lark

// A held pose: position, rotation and scale.
data class Hold(val x: Double, val y: Double, val rot: Double, val s: Double)
