package com.rentaro.render.captions.templates

import com.rentaro.render.captions.engine.NimbuPlanner

/**
 * Layout of one [NimbuLayer] card: its caption [c], the laid-out [lines] of
 * cells, the font size [px], the height [h], the [width] and the line
 * [baselines].
 */
internal class CardSet(
    val c: NimbuPlanner.Caption,
    val lines: List<List<NimbuLayer.Cell>>,
    val px: Float,
    val h: Float,
    val width: Float,
    val baselines: List<Float>,
)
