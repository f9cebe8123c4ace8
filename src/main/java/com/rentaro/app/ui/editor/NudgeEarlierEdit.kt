/*
 * Calls CaptionEdits.nudgeLine for a fixed line index with a shift of -100 and returns the
 * resulting Project.
 */
package com.rentaro.app.ui.editor

import com.rentaro.core.edit.CaptionEdits
import com.rentaro.core.model.Project

internal class NudgeEarlierEdit(
    private val index: Int,
) : (Project) -> Project {
    override fun invoke(p: Project): Project = CaptionEdits.nudgeLine(p, index, -100)
}
