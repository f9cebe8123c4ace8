package com.rentaro.render.captions.looks.kestrel

/** A settle blur: its size as a share of the width and its duration in seconds. */
data class SettleBlur(val ofWidth: Double, val seconds: Double)
