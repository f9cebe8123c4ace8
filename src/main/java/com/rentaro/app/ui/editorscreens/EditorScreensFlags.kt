package com.rentaro.app.ui.editorscreens

/**
 * Process-wide plain vars, not Compose state, so changing them triggers no recomposition.
 */
object EditorScreensFlags {
    var demo = false
    var demoTour = false
    /** Which tool the demo should open. */
    var demoOpen: String? = null
}
