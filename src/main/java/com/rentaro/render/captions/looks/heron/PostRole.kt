/*
 * Immutable value that pairs a Face with a color given as a string.
 */
package com.rentaro.render.captions.looks.heron

data class PostRole(val face: Face, val color: String)
