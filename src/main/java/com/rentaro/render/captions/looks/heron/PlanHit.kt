/*
 * Holds an untyped raw value alongside a word list, a photo count and an optional checked plan.
 */
package com.rentaro.render.captions.looks.heron

import com.rentaro.render.captions.looks.contract.CleanWord
import com.rentaro.render.captions.looks.kit.plan.CheckedPlan

internal class PlanHit(val raw: Any, val words: List<CleanWord>, val photos: Int, val plan: CheckedPlan?)
