package com.rentaro.render.captions.looks.wren

/** A leaving line's fade/slide. */
private class Leaving(
    /** Opacity 0..1. */
    val q: Double,
    /** Start x. */
    val from: Double,
    /** End x. */
    val until: Double,
    val keep: String,
    /** Optional x mapping applied while sliding; absent when not used. */
    val slide: ((Double) -> Double)? = null,
)
