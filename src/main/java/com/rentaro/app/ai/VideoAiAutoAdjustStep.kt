package com.rentaro.app.ai

// Forwards the auto-adjust step's progress to VideoAi.on.
internal class VideoAiAutoAdjustStep(
    private val ai: VideoAi,
) : (Float) -> Unit {
    /**
     * The fraction is passed on unscaled, so this step owns the whole progress range.
     */
    override fun invoke(fraction: Float) = ai.on(fraction)
}
