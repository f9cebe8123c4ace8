package com.rentaro.render.captions.looks.kit.plan

import com.rentaro.render.captions.looks.contract.CleanWord

/**
 * Checks a raw plan into a P against the line's word list.
 */
interface PlanChecker<out P> {
    /**
     * Takes raw as Any?, so any object (or none) may arrive, not only RawPlan; null when it fails the check.
     */
    fun check(raw: Any?, words: List<CleanWord>): P?

    /** The version this checker speaks. */
    val version: Int
}
