/*
 * Runs NudgeEarlierEdit for the stored line index through the controller's edit call.
 */
package com.rentaro.app.ui.editor

internal class NudgeEarlierAction(
    private val controller: EditorController,
    private val index: Int,
) : () -> Unit {
    override fun invoke() = controller.edit { NudgeEarlierEdit(index)(it) }
}
