/*
 * Draws a translucent white phone outline just outside the draw scope's bounds, so whatever is
 * drawn inside looks like the phone's screen. Every size is scaled from a 270-unit reference
 * width, so the frame keeps its proportions at any width. The frame is built from a bezel stroke,
 * a fainter inset stroke, a top notch and a bottom indicator.
 */
package com.rentaro.app.ui.editor

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

// Draws the layered outline of a phone frame around the draw scope's area.
internal fun DrawScope.phoneFrame() {
    // For example, a width of 540 gives scale 2, which makes the bezel 20 thick and the padding
    // 24.
    val scale = size.width / 270f
    val bezelThickness = 10f * scale
    val screenPadding = 12f * scale
    val borderColor = Color.White.copy(alpha = 0.10f)
    val innerBorderColor = Color.White.copy(alpha = 0.04f)

    // Outer bezel (rim of the phone)
    val outerLeft = -bezelThickness
    // Negative offsets push the bezel outside the content by bezelThickness on every side.
    val outerTop = -bezelThickness
    val outerW = size.width + 2 * bezelThickness
    val outerH = size.height + 2 * bezelThickness
    val bezelRadius = 36f * scale

    drawRoundRect(
        color = borderColor,
        topLeft = Offset(outerLeft, outerTop),
        size = Size(outerW, outerH),
        cornerRadius = CornerRadius(bezelRadius),
        style = Stroke(width = 2f * scale)
    )

    // Inner screen border — subtle lighter line around the actual screen area
    val innerLeft = -bezelThickness + 2 * scale
    // The line is inset 2 * scale on each side, hence the 4 * scale subtracted from width and
    // height.
    val innerTop = -bezelThickness + 2 * scale
    val innerW = size.width + 2 * bezelThickness - 4 * scale
    val innerH = size.height + 2 * bezelThickness - 4 * scale

    drawRoundRect(
        color = innerBorderColor,
        topLeft = Offset(innerLeft, innerTop),
        size = Size(innerW, innerH),
        cornerRadius = CornerRadius(34f * scale),
        style = Stroke(width = 1f * scale)
    )

    // Speaker notch at top
    val notchWidth = 48f * scale
    val notchHeight = 6f * scale
    val notchX = size.width / 2 - notchWidth / 2
    // At scale 1 this is -10 + 12 = 2, just below the content's top edge.
    val notchY = -bezelThickness + screenPadding
    // With no style given, the notch and indicator are filled rather than stroked.
    drawRoundRect(
        color = borderColor,
        topLeft = Offset(notchX, notchY),
        size = Size(notchWidth, notchHeight),
        cornerRadius = CornerRadius(3f * scale)
    )

    // Home indicator at bottom
    val indicatorWidth = 40f * scale
    val indicatorHeight = 4f * scale
    val indicatorX = size.width / 2 - indicatorWidth / 2
    // At scale 1 the top is height - 2, so the 4-tall indicator straddles the bottom edge.
    val indicatorY = size.height + bezelThickness - screenPadding
    drawRoundRect(
        color = borderColor,
        topLeft = Offset(indicatorX, indicatorY),
        size = Size(indicatorWidth, indicatorHeight),
        cornerRadius = CornerRadius(2f * scale)
    )
}
