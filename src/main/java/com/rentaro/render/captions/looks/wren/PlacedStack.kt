/*
 * Describes one placed stack of caption words: its line boxes, geometry, angle, slot, timing and
 * style.
 */
package com.rentaro.render.captions.looks.wren

/**
 * Because layer, exitAt and out are var, reassigning them changes this instance's equals and
 * hashCode.
 */
data class PlacedStack(
    val key: String,
    val words: List<TalkWord>,
    val lines: List<LineBox>,
    val cx: Double,
    val top: Double,
    val width: Double,
    val height: Double,
    val angle: Double,
    var layer: String,
    val slot: String,
    val align: String,
    val wave: Int,
    val enter: Double,
    var exitAt: Double,
    var out: Double,
    val dir: Int,
    val phase: Double,
    val still: Boolean = false,
    val streak: Boolean = false,
    val style: WrenStyle,
    val follow: Boolean,
)
