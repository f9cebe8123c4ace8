/*
 * A group of a paragraph's words with its timing bounds. The four nullable flags are mutable and
 * start null until something assigns them.
 */
package com.rentaro.render.captions.looks.finch

/** One group of a paragraph's words. Beats compare by identity. */
data class Beat(
    val i: Int,
    val para: Int,
    val words: List<PulseWord>,
    val open: Double,
    val lastStart: Double,
    val lastEnd: Double,
    val big: Boolean,
    val lead: Boolean,
    var leadsIn: Boolean? = null,
    var count: Boolean? = null,
    var bow: Boolean? = null,
    var dense: Boolean? = null,
) {
    /**
     * Two beats with equal fields stay distinct in sets and maps.
     */
    override fun equals(other: Any?): Boolean = this === other

    override fun hashCode(): Int = System.identityHashCode(this)
}
