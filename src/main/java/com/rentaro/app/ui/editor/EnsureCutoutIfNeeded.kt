package com.rentaro.app.ui.editor

import com.rentaro.core.model.Project
import com.rentaro.render.captions.CaptionTemplates

/** Prepare the cutout when the project has a matte or its caption template needs one. */
internal suspend fun ensureCutoutIfNeeded(controller: EditorController) {
    val project: Project = controller.project
    // Matte is checked first, so the template lookup runs only when the project has no matte.
    if (
        project.matte != null ||
        CaptionTemplates.needsCutout(project.style.templateId)
    ) {
        controller.ensureCutout()
    }
}
