/*
 * Forwards each progress fraction it is given to VideoAi.on.
 */
package com.rentaro.app.ai

internal class FlickerReporter(private val ai: VideoAi) : (Float) -> Unit {
    override fun invoke(f: Float) {
        ai.on(f)
    }
}
