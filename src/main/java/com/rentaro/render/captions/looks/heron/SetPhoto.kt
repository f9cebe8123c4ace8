/*
 * Immutable value that pairs an integer index with a place given as a string.
 */
package com.rentaro.render.captions.looks.heron

data class SetPhoto(val index: Int, val place: String)
