package com.rentaro.app.ui.editor.graphics

import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.model.Graphics

// Adds the designer's instance for the placed suggestion on a free layer and selects it.
internal suspend fun pickInstanceFor(
    api: GraphicsApi,
    sp: TalkDesigner.Placed,
    ctl: EditorController,
    ge: GraphicsEditor,
) {
    // Nothing is added or selected when the designer returns no instance.
    val inst = api.designer.instanceOf(sp, ctl.project.graphics) ?: return
    // The free layer is taken from p.graphics, the state being edited, before inst joins it.
    ctl.edit { p ->
        p.copy(graphics = p.graphics + inst.copy(z = Graphics.freeLayer(p.graphics, inst)))
    }
    ge.taste.picked(inst); ge.select(inst.id)
}
