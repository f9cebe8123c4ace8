package com.rentaro.app.ui.academy

// User playback preferences, kept in memory outside the composables.
object LessonPrefs {
    var muted: Boolean = false
    var volume: Float = 1f
    var rate: Float = 1f
    val SPEEDS = listOf(1.0f, 1.25f, 1.5f)
    /**
     * 1.0 gives "1x", 1.25 gives "1.25x", 1.5 gives "1.5x".
     */
    fun label(r: Float) = (if (r == r.toInt().toFloat()) "${r.toInt()}" else "$r") + "x"
}
