/*
 * Runs MergeWithNextEdit for the stored line index through the controller's edit call.
 */
package com.rentaro.app.ui.editor

internal class MergeWithNextAction(
    private val controller: EditorController,
    private val index: Int,
) : () -> Unit {
    override fun invoke() = controller.edit { MergeWithNextEdit(index)(it) }
}
