/*
 * Holds four Double values as an immutable data class with value equality.
 */
package com.rentaro.render.captions.looks.heron

data class BigPoseResult(val x: Double, val y: Double, val s: Double, val o: Double)
