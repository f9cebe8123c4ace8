/*
 * Serializable output aspect presets, each carrying a pixel width and height.
 */
package com.rentaro.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class Aspect(val w: Int, val h: Int) {
    /**
     * Carries 0 by 0 rather than a real size.
     */
    ORIGINAL(0, 0),
    PORTRAIT_9_16(1080, 1920),
    SQUARE_1_1(1080, 1080),
    PORTRAIT_4_5(1080, 1350),
    LANDSCAPE_16_9(1920, 1080);
}
