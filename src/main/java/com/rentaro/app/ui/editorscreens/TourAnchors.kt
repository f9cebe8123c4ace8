package com.rentaro.app.ui.editorscreens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

/**
 * Layout coordinates of tour anchors, keyed by name.
 *
 * The version counter is bumped on changes only while [watching] is set, so
 * readers of [rect] and [partsOf] recompose on anchor changes only then.
 */
object TourAnchors {
    /**
     * Plain unsynchronized HashMap, not snapshot state; readers see changes only through version.
     */
    private val positions = HashMap<String, LayoutCoordinates>()
    private val version = mutableIntStateOf(0)

    /**
     * Volatile makes a flag change visible across threads; the map itself is not guarded.
     */
    @Volatile
    var watching = false

    /** The bounds each key was last placed at. */
    private val placedAt = HashMap<String, Rect>()

    fun placed(key: String, c: LayoutCoordinates) {
        positions[key] = c
        // Bumps only when the bounds moved: a bump on every placement re-placed the readers' screen
        // and so placed the anchor again, without end.
        val at = c.boundsInRoot()
        if (placedAt.put(key, at) != at && watching) version.intValue++
    }

    /** Bounds of [key] in root coordinates, or null if it is unknown or no longer attached. */
    fun rect(key: String): Rect? {
        // Read to subscribe to anchor changes.
        version.intValue
        // Detached coordinates count as unknown, but their entry stays until forgotten.
        val coordinates = positions[key]?.takeIf(LayoutCoordinates::isAttached) ?: return null
        return coordinates.boundsInRoot()
    }

    /** Bounds in root coordinates of every attached part recorded as `key#...`. */
    fun partsOf(key: String): List<Rect> {
        // Read to subscribe to anchor changes.
        version.intValue
        // Matches "key#0" but not "key" or "keyX"; order follows HashMap iteration, not insertion.
        return positions.filterKeys { it.startsWith("$key#") }.values
            .filter(LayoutCoordinates::isAttached)
            .map(LayoutCoordinates::boundsInRoot)
    }

    /** A copy of all recorded keys. */
    fun keys(): Set<String> = positions.keys.toSet()

    /** Forgets [key]'s position, bumping the version while [watching]. */
    fun forget(key: String) { placedAt.remove(key); if (positions.remove(key) != null && watching) version.intValue++ }
}
