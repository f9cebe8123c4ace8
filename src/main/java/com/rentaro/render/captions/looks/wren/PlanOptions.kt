/*
 * Optional planning settings, where a null field leaves that choice unset.
 */
package com.rentaro.render.captions.looks.wren

data class PlanOptions(
    val plainGrouping: Boolean? = null,
    val rhythm: WrenRhythm? = null,
)
