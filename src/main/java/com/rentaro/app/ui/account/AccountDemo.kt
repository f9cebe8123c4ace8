package com.rentaro.app.ui.account

// Process-wide switches for driving the Account screen in a demo mode.

object AccountDemo {
    /** Whether demo mode is enabled. */
    @Volatile var on: Boolean = false

    /** Name of the control to tap in demo mode, or null for none. */
    @Volatile var tap: String? = null
}
