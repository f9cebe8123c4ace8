package com.rentaro.app.ui.editor.exportflow

/**
 * Demo-only switch for the export flow. A real build leaves it at its default.
 */
object ExportFlowDemo {
    /**
     * Forces one surface of the export flow, or null (the real-app value)
     * for the normal flow.
     */
    var which: String? = null
}
