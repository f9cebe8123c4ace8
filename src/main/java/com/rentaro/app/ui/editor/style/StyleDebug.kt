package com.rentaro.app.ui.editor.style

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** Debug-only state shared between the style UI and the dev autopilot. */
object StyleDebug {
    /**
     * Volatile so writes from one thread are visible to readers on another.
     */
    @Volatile var captionSettingsOpen = false
    @Volatile var sectionRootY = 0f
    @Volatile var viewportRootY = 0f
    @Volatile var scrollByPx = 0
    @Volatile var openSections: Set<String> = emptySet()
    @Volatile var scrollPx = -1
    // Snapshot-backed scroll requests observed by the hosting screen.
    var scrollToSection by mutableIntStateOf(0)
    /**
     * Snapshot state: assigning a new value notifies observers, but re-assigning an equal value
     * does not.
     */
    var scrollByReq by mutableIntStateOf(0)
}
