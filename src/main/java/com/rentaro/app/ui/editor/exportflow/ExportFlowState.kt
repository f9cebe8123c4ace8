package com.rentaro.app.ui.editor.exportflow

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.rentaro.app.ui.paywall.AiMinutesNeed

// State held by the export flow.
class ExportFlowState {
    // Action to run once the permission request has been handled.
    internal var afterPermission: (() -> Unit)? = null

    // Whether the low AI minutes offer is pending.
    internal var aiLowPending = false

    /** Charging flag of the export flow. */
    var charging by mutableStateOf(false)

    /** AI minutes need for the paywall offer, or null when there is none. */
    var aiNeed by mutableStateOf<AiMinutesNeed?>(null)
}
