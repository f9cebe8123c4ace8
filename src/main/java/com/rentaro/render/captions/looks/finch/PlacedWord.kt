package com.rentaro.render.captions.looks.finch

/**
 * copy() yields a new object, which never equals its source under identity equality.
 */
data class PlacedWord(
    val bw: PulseWord,
    val text: String,
    val px: Double,
    val width: Double,
    var at: Double,
    val dy: Double,
    val tilt: Double,
) {
    // Compared by identity, so a mutable `at` never changes equality or hash.
    override fun equals(other: Any?): Boolean = this === other

    override fun hashCode(): Int = System.identityHashCode(this)
}
