package com.rentaro.app.ui.editor.graphics

/**
 * One-shot effect: runs the "catMs" rule for the accent's id.
 */
internal class AutoAddNaturalRule(private val api: GraphicsApi, private val accent: TalkDesigner.Accent) {
    /**
     * Only the accent id is passed, and the rule's string comes back unparsed.
     */
    suspend operator fun invoke(): String? = api.ge.engine.rules("catMs", accent.id)
}
