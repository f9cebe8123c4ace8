/*
 * Groups a layout context, beat, big ids, side, chest box and s as one argument.
 */
package com.rentaro.render.captions.looks.lark

data class RoomArgs(
    val ctx: LayoutCtx,
    val beat: Beat,
    val bigIds: List<String>,
    val side: String,
    val chest: WorkBox,
    val s: Double,
)
