/*
 * Read-only view of a span's ids and five timing values.
 */
package com.rentaro.render.captions.looks.kit

interface TimedSpanLike : HasIds {
    override val ids: List<String>
    val start: Double; val end: Double
    val open: Double; val leave: Double; val close: Double
}
