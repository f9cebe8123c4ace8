package com.rentaro.app.ui.editor.aitools

import androidx.compose.runtime.Composable

/**
 * One provided video card. [VideoTools] turns it into an [AiCard]: its
 * [Body] is the card's panel, and the other members fill in the card's
 * state.
 *
 * The default member values leave the tool not applied and report nothing,
 * so the common case can be an `object` carrying only its [Body].
 */
internal interface VideoTool {
    /** The card's own inline body; owns any parameters. */
    @Composable
    fun Body(t: AiTools)

    /**
     * Whether the tool's result is applied; only then are [note] and [off]
     * used. Default `false`.
     */
    fun on(t: AiTools): Boolean = false

    /**
     * The reason the tool cannot apply. Default `null`. Only asked when no
     * shared reason already blocks the card.
     */
    fun reason(t: AiTools): String? = null

    /** A line shown on an applied card. Default `null`. */
    fun note(t: AiTools): String? = null

    /** Reverts the applied result, or null when it cannot be removed. */
    fun off(t: AiTools): (() -> Unit)? = null
}
