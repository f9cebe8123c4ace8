package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * A chain of tool steps applied over the time range from [fromMs] to [toMs].
 */
@Serializable
data class SoundChain(
    val steps: List<SoundStep>,
    val fromMs: Long,
    val toMs: Long,
) {
    /** Label derived from steps joined by "+". */
    val processed: String get() = steps.joinToString("+") { it.tool }

    /**
     * Exact, case-sensitive match on the tool name; returns false when steps is empty.
     */
    fun has(tool: String) = steps.any { it.tool == tool }
}
