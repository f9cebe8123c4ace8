/*
 * Pairs the planned paragraphs with a WrenSaved value; neither field can be reassigned.
 */
package com.rentaro.render.captions.looks.wren

data class Plan(
    val paras: List<PlanPara>,
    val saved: WrenSaved,
)
