/*
 * Holds pieces, a tucked flag and a bottom value; equality is by identity.
 */
package com.rentaro.render.captions.looks.lark

internal class TopStack(val pieces: List<Piece>, val tucked: Boolean, val bottom: Double)
