/*
 * Immutable pair of an edge colour string and an em value.
 */
package com.rentaro.render.captions.looks.kestrel

data class BandEdge(val color: String, val em: Double)
