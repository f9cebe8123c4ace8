/*
 * Groups the inputs for one planning call into a single object whose fields are fixed once built.
 */
package com.rentaro.render.captions.looks.lark

class PlanArgs(
    val ctx: LayoutCtx,
    val beat: Beat,
    val box: WorkBox,
    val big: Set<String>,
    val mid: String?,
    val side: String,
    val s: Double,
)
