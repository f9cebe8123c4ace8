package com.rentaro.render.captions.engine

/**
 * Per-word transform relative to the word's resting position; identity = [REST].
 */
data class Pose(
    val opacity: Float = 1f,
    val scale: Float = 1f,
    val dx: Float = 0f,
    val dy: Float = 0f,
    val blur: Float = 0f,
) {
    /**
     * REST holds every default, so equality with REST means no transform.
     */
    companion object {
        val REST = Pose()
    }
}
