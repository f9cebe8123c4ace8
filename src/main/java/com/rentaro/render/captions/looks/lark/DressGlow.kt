/*
 * Pairs a glow color string with a numeric strength for dressing text.
 */
package com.rentaro.render.captions.looks.lark

data class DressGlow(val color: String, val strength: Double)
