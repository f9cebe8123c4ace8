/*
 * Immutable pair of Doubles, base and cap, with data-class value equality.
 */
package com.rentaro.render.captions.looks.kestrel

data class FaceMeasured(val base: Double, val cap: Double)
