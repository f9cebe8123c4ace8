/*
 * Project update that swaps only the caption style's template id for t's id.
 */
package com.rentaro.app.ui.editor

import com.rentaro.core.model.Project
import com.rentaro.render.captions.TemplateInfo

internal class TemplateStyleUpdate(private val t: TemplateInfo) : (Project) -> Project {
    override fun invoke(p: Project): Project = p.copy(style = p.style.copy(templateId = t.id))
}
