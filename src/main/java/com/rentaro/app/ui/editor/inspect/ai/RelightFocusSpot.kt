/*
 * Draws a faint round spot inside a BoxWithConstraints, sized and placed from the box's measured
 * width and height so it scales with its container.
 */
package com.rentaro.app.ui.editor.inspect.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

import com.rentaro.app.ui.design.AppColors

/**
 * With a box 300 dp wide and 500 dp tall, focus is 108 dp, start padding is 96 dp and top padding
 * is 190 − 54 = 136 dp, which puts the circle's centre at 190 dp.
 */
internal val relightFocusSpot: @Composable BoxWithConstraintsScope.() -> Unit = {
    // Translucent circle, 36% of the width wide, centred horizontally at 38% of the height.
    val focus = maxWidth * 0.36f
    Box(
        Modifier
            .padding(
                start = (maxWidth - focus) / 2f,
                top = maxHeight * 0.38f - focus / 2f,
            )
            .size(focus)
            .clip(CircleShape)
            .background(AppColors.white(0.18f)),
    )
}
