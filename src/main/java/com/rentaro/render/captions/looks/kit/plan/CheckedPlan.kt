package com.rentaro.render.captions.looks.kit.plan

/** A checked plan: beats keyed by name. */
data class CheckedPlan(
    val version: Int,
    val beats: Map<String, PlanBeat>,
    /** Beats asked for, and beats dropped. */
    val asked: Int,
    val dropped: Int,
)
