package com.rentaro.render.captions.looks.lark

// Pose applied to a word group: translation, uniform scale and opacity.
data class GroupPose(val dx: Double, val dy: Double, val scale: Double, val opacity: Double)
