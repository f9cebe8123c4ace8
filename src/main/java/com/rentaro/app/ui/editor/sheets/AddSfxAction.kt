/*
 * Wraps adding one library sound effect at the editor's playhead as a no-argument callback.
 */
package com.rentaro.app.ui.editor.sheets

import com.rentaro.app.ui.editor.TrackEditor
import com.rentaro.core.sfx.SfxLibrary

private class AddSfxAction(
    private val editor: TrackEditor,
    private val entry: SfxLibrary.Entry,
) : () -> Unit {
    override fun invoke() { editor.addSfxAtPlayhead(entry.id) }
}
