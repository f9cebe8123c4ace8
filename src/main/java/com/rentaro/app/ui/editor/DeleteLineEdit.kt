/*
 * Binds a fixed line index to CaptionEdits.deleteLine as a function from Project to Project.
 */
package com.rentaro.app.ui.editor

import com.rentaro.core.edit.CaptionEdits
import com.rentaro.core.model.Project

internal class DeleteLineEdit(
    private val index: Int,
) : (Project) -> Project {
    override fun invoke(p: Project): Project = CaptionEdits.deleteLine(p, index)
}
