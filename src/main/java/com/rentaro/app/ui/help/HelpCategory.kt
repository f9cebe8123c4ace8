package com.rentaro.app.ui.help

/** Help topic categories with their display labels. */
enum class HelpCategory(val label: String) {
    /**
     * Constant order sets ordinal and entries order; the label is display-only.
     */
    START("Getting started"),
    EDIT("Editing captions"),
    TIMING("Timing & accuracy"),
    STYLE("Styling"),
    EXPORT("Export, plans & files"),
    POWER("Shortcuts"),
    PLUGIN("Premiere / AE plugin"),
}
