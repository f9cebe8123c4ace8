/*
 * Immutable trio of in, out and gone times, each a Double.
 */
package com.rentaro.render.captions.looks.finch

data class WordTimes(val `in`: Double, val out: Double, val gone: Double)
