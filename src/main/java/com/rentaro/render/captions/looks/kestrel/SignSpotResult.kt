package com.rentaro.render.captions.looks.kestrel

/**
 * SignSpot — the sign's spot: centre x (`cx`), `top` and size (`s`).
 */
data class SignSpotResult(val cx: Double, val top: Double, val s: Double)
