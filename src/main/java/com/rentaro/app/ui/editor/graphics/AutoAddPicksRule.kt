package com.rentaro.app.ui.editor.graphics

/**
 * One-shot effect: runs the "suggestForMoment" rule for the moment JSON.
 */
internal class AutoAddPicksRule(private val api: GraphicsApi, private val momentJson: String) {
    /**
     * The trailing 1.0 and empty string are fixed, so callers cannot vary them.
     */
    suspend operator fun invoke(): String? =
        api.ge.engine.rules("suggestForMoment", momentJson, 1.0, "")
}
