package com.rentaro.app.ui.editorscreens

/** Pending demo selection for the tour. */
object TourDemo {
    /**
     * Volatile so a write from another thread is visible to the next take.
     */
    @Volatile
    var which: String? = null
    /** Returns the pending value and clears it. */
    fun take(): String? { val w = which; which = null; return w }
}
