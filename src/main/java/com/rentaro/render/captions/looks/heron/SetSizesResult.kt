/*
 * Immutable result that holds two integer sizes, aim and max.
 */
package com.rentaro.render.captions.looks.heron

data class SetSizesResult(val aim: Int, val max: Int)
