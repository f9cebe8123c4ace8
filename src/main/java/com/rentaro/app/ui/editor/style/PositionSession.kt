package com.rentaro.app.ui.editor.style

import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.model.Project

/** The project as it stood when positioning began, so cancel can restore it. */
object PositionSession {
    private var start: Project? = null
    /** The line this session selected by itself, so leaving can clear that
     *  selection again — only while the selection is still that line alone. */
    var autoPick: Int? = null
    fun begin(p: Project) { start = p }
    /** Restores the project saved by [begin] if it has changed since. */
    fun cancel(ctl: EditorController) {
        val s = start ?: return
        // Writes back only when the project differs, so an untouched session adds no edit.
        if (s != ctl.project) ctl.edit { s }
        // Cleared so a second cancel does nothing.
        start = null
    }
    /** Keep the edits — only stop the next cancel from rewinding them. */
    fun done() { start = null }
}
