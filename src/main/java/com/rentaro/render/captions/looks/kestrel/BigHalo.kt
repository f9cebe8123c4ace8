/*
 * Immutable halo settings made of a colour string, an em size and a strength.
 */
package com.rentaro.render.captions.looks.kestrel

data class BigHalo(val color: String, val em: Double, val strength: Double)
