/*
 * Stores a span's ids and five time values as value-equal data implementing TimedSpanLike.
 */
package com.rentaro.render.captions.looks.kit

data class TimedSpan(
    override val ids: List<String>, override val start: Double, override val end: Double,
    override val open: Double, override val leave: Double, override val close: Double,
) : TimedSpanLike
