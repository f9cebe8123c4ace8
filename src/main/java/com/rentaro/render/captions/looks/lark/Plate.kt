/*
 * Bundles a beat with a kind name, a side name and its pieces.
 */
package com.rentaro.render.captions.looks.lark

internal data class Plate(
    val beat: Beat,
    val kind: String,
    val side: String,
    val pieces: List<Piece>,
)
