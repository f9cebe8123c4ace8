/*
 * Forwards the colour-correct step's progress fraction to VideoAi.on unchanged.
 */
package com.rentaro.app.ai

internal class VideoAiColorCorrectStep(
    private val ai: VideoAi,
) : (Float) -> Unit {
    override fun invoke(fraction: Float) = ai.on(fraction)
}
