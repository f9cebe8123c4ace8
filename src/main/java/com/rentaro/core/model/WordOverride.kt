package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * Per-word overrides; a null field is not overridden. [WordOverride.EMPTY] has every field null.
 */
@Serializable
data class WordOverride(
    val text: TextOverrides? = null,
    val t: WordTransform? = null,
    val anim: WordAnimOverride? = null,
    val highlight: Boolean? = null,
    val glitch: Boolean? = null,
    val script: Boolean? = null,
    /** Keyframe lists keyed by name. */
    val kf: Map<String, List<Keyframe>>? = null,
) {
    /**
     * Uses data-class equality with EMPTY, so an empty kf map still counts as non-empty.
     */
    val isEmpty: Boolean get() = this == EMPTY
    /**
     * Every field defaults to null.
     */
    companion object { val EMPTY = WordOverride() }
}
