/*
 * Big-text entry holding an index, a face, a pixel size, a base value and its text.
 */
package com.rentaro.render.captions.looks.heron

data class SetLayoutBig(val idx: Int, val face: Face, val px: Double, val base: Double, val text: String)
