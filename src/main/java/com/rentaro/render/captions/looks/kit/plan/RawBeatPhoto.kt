/*
 * Holds the photo of a raw beat: n, plus a place that may be null.
 */
package com.rentaro.render.captions.looks.kit.plan

data class RawBeatPhoto(val n: Int, val place: String? = null)
