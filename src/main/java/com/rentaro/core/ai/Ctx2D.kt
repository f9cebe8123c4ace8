package com.rentaro.core.ai

/**
 * Le contexte 2D réduit aux opérations que le module utilise.
 */
interface Ctx2D {
    /**
     * Pair each save with a restore so that state changes stay local to one drawing step.
     */
    fun save()
    fun restore()
    fun translate(x: Double, y: Double)
    fun scale(x: Double, y: Double)
    fun rotate(r: Double)
    var blur: Double
    var globalAlpha: Double
    /**
     * Paint is set through a call here, while line settings below are plain properties.
     */
    fun strokeStyle(p: Paint2D)
    fun fillStyle(p: Paint2D)
    var lineWidth: Double
    var lineCap: String
    var lineJoin: String
    fun beginPath()
    fun closePath()
    fun moveTo(x: Double, y: Double)
    fun lineTo(x: Double, y: Double)
    /** cx, cy = contrôle ; x, y = arrivée. */
    fun quadTo(cx: Double, cy: Double, x: Double, y: Double)
    fun arc(cx: Double, cy: Double, r: Double)
    fun ellipse(cx: Double, cy: Double, rx: Double, ry: Double, rot: Double)
    fun clip()
    /** evenOdd = true : pair-impair. false : non-zéro. */
    fun fill(evenOdd: Boolean = false)
    fun stroke()
}
