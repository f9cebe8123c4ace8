/*
 * Pairs a plan kind name with an optional side, which may be null.
 */
package com.rentaro.render.captions.looks.lark

data class SavedPlan(val kind: String, val side: String? = null)
