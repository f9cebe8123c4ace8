package com.rentaro.app.ui.editor.touch

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.Tool
import com.rentaro.app.ui.editor.room.RoomDemo
import com.rentaro.app.ui.editor.style.TemplateCatalogue
import com.rentaro.core.model.MainClip
import com.rentaro.core.model.MainTrack

/**
 * Session state behind the bench's **person** checks: opens captions, clips and
 * the style tool the way a user would, and notes each step.
 */
object PersonPick {
    /**
     * Index of the caption whose style tool was opened through [open], or null
     * once it is closed.
     */
    var stretch: Int? by mutableStateOf<Int?>(null)

    /**
     * Display name for templates that carry one: the reveal template and AI
     * edits (falling back to a generic label when the catalogue has no real
     * name). Null for every other template.
     */
    fun wholeName(tpl: String): String? = when {
        tpl == "big_reveal" -> "Big Reveal"
        // AI templates whose catalogue name is blank or just the id itself get the generic "This
        // AI edit" label.
        TemplateCatalogue.family(tpl) == AI_FAMILY -> TemplateCatalogue.name(tpl)
            .takeIf { it != tpl && it.isNotBlank() }
            ?: "This AI edit"
        else -> null
    }

    /**
     * Opens the style tool for caption [idx]: graphics editing done, inspector
     * closed, then the tool.
     */
    fun open(ctl: EditorController, idx: Int) {
        // Graphics editing is finished and the inspector cleared before the tool opens, so the
        // style tool is the only panel showing for this caption.
        ctl.graphics.done()
        ctl.track.inspector = null
        stretch = idx
        ctl.openTool = Tool.STYLE
    }

    /**
     * Clears only stretch; ctl.openTool keeps whatever value it has.
     */
    fun close() {
        stretch = null
    }

    /** Selects caption [i] and notes the resulting selection. */
    fun openCaption(ctl: EditorController, i: Int) {
        // Clear stretch first so a style tool opened earlier no longer points at a caption index.
        close()
        ctl.selectLine(i)
        RoomDemo.note("person: caption ${i + 1} opened (selection ${ctl.selection})")
    }

    /** Selects clip [id], opens its video inspector and notes the result. */
    fun openClip(ctl: EditorController, id: String) {
        // Clear stretch first so no caption index stays recorded while a clip is selected.
        close()
        ctl.track.selectClip(id)
        ctl.track.openClip("video")
        // Logged after openClip so the note shows the inspector that call produced.
        RoomDemo.note("person: clip $id opened (inspector ${ctl.track.inspector})")
    }

    /** The clip whose out point is at [outMs] on the main track, if any. */
    fun clipUnder(ctl: EditorController, outMs: Long): MainClip? =
        MainTrack.clipAtOut(ctl.track.clips, ctl.track.segs, outMs + 1.0)?.clip

    private const val AI_FAMILY = "aiedit"
}
