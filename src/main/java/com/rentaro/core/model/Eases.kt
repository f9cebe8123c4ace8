package com.rentaro.core.model

/**
 * Float callers reach Curves.ease here; progress is widened to Double and the result narrowed
 * back.
 */
object Eases {
    /** Apply the named ease at linear progress [u] → eased progress. */
    fun at(name: String, u: Float): Float = Curves.ease(name, u.toDouble()).toFloat()
}
