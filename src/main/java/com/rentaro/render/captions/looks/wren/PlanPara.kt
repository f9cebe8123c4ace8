package com.rentaro.render.captions.looks.wren

/** The internal working shape of a planned paragraph. */
data class PlanPara(
    val k: Int,
    val words: List<TalkWord>,
    val stacks: List<StackWords>,
    val crownStacks: List<StackWords>? = null,
    val g0: Int,
    val bigRuns: Int,
    val open: Double,
    val lastStart: Double,
    var exitAt: Double,
    val lone: Boolean = false,
    /** Per-word zone names. */
    var zones: List<String>? = null,
    /** Per-word join flags. */
    var joins: List<Boolean>? = null,
    var out: Double,
    var close: Double,
)
