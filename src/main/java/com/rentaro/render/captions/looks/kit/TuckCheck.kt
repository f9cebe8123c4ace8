package com.rentaro.render.captions.looks.kit

/** Visibility check — hidden ratio and whether the box stays readable. */
data class TuckCheck(val hidden: Double, val readable: Boolean)
