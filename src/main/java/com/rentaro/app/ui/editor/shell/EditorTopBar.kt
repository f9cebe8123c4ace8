/*
 * Lays out one 48dp row of editor controls. The controls read and flip flags on the
 * EditorController and pass back and export taps to the caller. The ExportCenter state is narrowed
 * to a running export of this project, and that single value decides both the Export button's text
 * and whether it can be pressed.
 */
package com.rentaro.app.ui.editor.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.export.ExportCenter
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.exportflow.ExportCancelButton
import com.rentaro.app.ui.editorscreens.CaptionTimeChip

/**
 * The editor's top bar: back, the project title, the caption time left, undo and redo, the more
 * menu, and Export (its percentage while this project exports, with a cancel button beside it).
 */
@Composable
fun EditorTopBar(ctl: EditorController, export: ExportCenter.State, onBack: () -> Unit, onExport: () -> Unit) {
    // Null unless an export is running for this project's id, so another project's export leaves
    // this button showing Export and pressable.
    val running = (export as? ExportCenter.State.Running)?.takeIf { it.projectId == ctl.projectId }
    Row(
        Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        PressIcon("ChevronLeft", W.zinc300, 22) { onBack() }
        // Weight 1 gives the title all leftover width, which pushes the later controls to the
        // row's end.
        T(ctl.title.ifBlank { "Your video" }, 13f, W.zinc200, Wt.semibold, Modifier.weight(1f), maxLines = 1)
        CaptionTimeChip()
        // The colour and enabled come from the same flag, so the icon greys out exactly when taps
        // are ignored.
        PressIcon("Undo2", if (ctl.canUndo) W.zinc300 else W.zinc600, enabled = ctl.canUndo) { ctl.undo() }
        PressIcon("Redo2", if (ctl.canRedo) W.zinc300 else W.zinc600, enabled = ctl.canRedo) { ctl.redo() }
        // Flips the flag, so a second tap closes the menu.
        PressIcon("EllipsisVertical", W.zinc300) { ctl.moreMenu = !ctl.moreMenu }
        ExportCancelButton(ctl, export)
        Spacer(Modifier.width(2.dp))
        Row(
            Modifier.surface(W.amber500, null).press(enabled = running == null, onClick = onExport)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // While running, the icon is dropped and the label becomes the percentage, e.g.
            // percent 42 shows " 42%".
            if (running == null) Lucide("Download", 14.dp, W.black)
            T(if (running != null) " ${running.percent}%" else " Export", 12f, W.black, Wt.bold, maxLines = 1)
        }
    }
}
