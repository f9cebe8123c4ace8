package com.rentaro.app.ui.design

import androidx.compose.animation.core.CubicBezierEasing

/**
 * shared cubic-bezier easing curves. constants only, no behaviour.
 */
object Ease {
    /**
     * both control y values are 1, so most of the motion happens early, then a long flat settle.
     */
    val Out = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)
    val InOut = CubicBezierEasing(0.77f, 0f, 0.18f, 1f)
    val Soft = CubicBezierEasing(0.2f, 0.7f, 0.2f, 1f)

    // slide-out: accelerate to gone
    val SheetOut = CubicBezierEasing(0.4f, 0f, 1f, 1f)

    // mid-slow, soft settle, never overshoots
    val Preview = CubicBezierEasing(0.25f, 0.46f, 0.45f, 0.94f)

    // standard ease-in-out curve
    val Standard = CubicBezierEasing(0.4f, 0f, 0.2f, 1f)

    @get:JvmName("outLower") val out get() = Out
    @get:JvmName("inOutLower") val inOut get() = InOut
}
