package com.rentaro.core.model

/**
 * Returns a copy of the project with every clip's `sound` removed, or
 * this same project when no clip has a sound.
 */
fun Project.withoutSoundTools(): Project {
    if (timeline.clips.isEmpty()) return this
    // Returns the same instance when nothing would change, avoiding a needless copy.
    if (timeline.clips.none { it.sound != null }) return this
    return copy(
        timeline = timeline.copy(
            clips = timeline.clips.map { it.copy(sound = null) },
        ),
    )
}
