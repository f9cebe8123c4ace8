/*
 * One SVG text run with its style, optional x/y positions and dx/dy shifts.
 */
package com.rentaro.render.captions.looks.dom

internal data class SvgTextPiece(
    val text: String,
    val st: DomPainter.Svg.SvgSt,
    val x: Float?,
    val y: Float?,
    val dx: Float,
    val dy: Float
) {
    /**
     * Shortens the class name to Piece in debug output.
     */
    override fun toString() = "Piece(text=$text, st=$st, x=$x, y=$y, dx=$dx, dy=$dy)"
}
