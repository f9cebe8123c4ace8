/*
 * Binds a fixed line index to CaptionEdits.mergeWithNext as a function from Project to Project.
 */
package com.rentaro.app.ui.editor

import com.rentaro.core.edit.CaptionEdits
import com.rentaro.core.model.Project

internal class MergeWithNextEdit(
    private val index: Int,
) : (Project) -> Project {
    override fun invoke(p: Project): Project = CaptionEdits.mergeWithNext(p, index)
}
