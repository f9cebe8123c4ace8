/*
 * Holds the photo of a checked beat: an index and a required place.
 */
package com.rentaro.render.captions.looks.kit.plan

data class PlanBeatPhoto(val index: Int, val place: String)
