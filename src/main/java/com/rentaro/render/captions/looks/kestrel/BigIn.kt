/*
 * Holds an id, a Double-to-Pose function and three optional hooks that default to null.
 */
package com.rentaro.render.captions.looks.kestrel

import com.rentaro.render.captions.looks.kit.Pose

internal class BigIn(
    val id: String,
    val pose: (Double) -> Pose,
    val typed: ((Double) -> Int)? = null,
    val reveal: ((Double) -> Double)? = null,
    val smear: Map<String, Any?>? = null,
)
