package com.rentaro.render.captions.looks.kit.plan

/** A raw plan: its version and its beats. */
data class RawPlan(val v: Int, val beats: List<RawBeat>)
