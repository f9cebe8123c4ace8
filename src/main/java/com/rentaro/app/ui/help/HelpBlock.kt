package com.rentaro.app.ui.help

/**
 * The content blocks that make up a help topic's body.
 */
sealed interface HelpBlock {
    /**
     * Each block type is flattened into plain text; a new type needs a branch in flatten.
     */
    data class P(val text: String) : HelpBlock
    data class Steps(val items: List<String>) : HelpBlock
    data class Note(val text: String) : HelpBlock
    /** A keycap. [combo] exactly as printed, e.g. "Space", "Ctrl+→". */
    data class Kbd(val combo: String, val label: String) : HelpBlock
    /**
     * Device-specific wording: separate blocks for desktop and for mobile.
     */
    data class Platform(
        val desktop: List<HelpBlock>,
        val mobile: List<HelpBlock>,
    ) : HelpBlock
}
