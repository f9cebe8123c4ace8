package com.rentaro.render.captions.looks.kit.plan

import com.rentaro.render.captions.looks.contract.CleanWord

/**
 * Checks a raw plan into a P against the line's word list.
 */
interface PlanChecker<out P> {
    /**
     * Takes raw as Any, so any object may arrive, not only RawPlan.
     */
    fun check(raw: Any, words: List<CleanWord>): P

    /** The version this checker speaks. */
    val version: Int
}
