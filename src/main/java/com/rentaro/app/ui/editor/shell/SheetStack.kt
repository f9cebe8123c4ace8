package com.rentaro.app.ui.editor.shell

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.hairline
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.Tool
import com.rentaro.app.ui.editor.aiedit.AiEditPanel
import com.rentaro.app.ui.editor.graphics.GraphicFxTabs
import com.rentaro.app.ui.editor.graphics.GroupInspector
import com.rentaro.app.ui.editor.inspect.ItemInspector
import com.rentaro.app.ui.editor.inspect.SubTabRow
import com.rentaro.app.ui.editor.sheets.AdjustSheet
import com.rentaro.app.ui.editor.sheets.AiToolsSheet
import com.rentaro.app.ui.editor.sheets.AudioSheet
import com.rentaro.app.ui.editor.sheets.CaptionsSheet
import com.rentaro.app.ui.editor.sheets.ElementsSheet
import com.rentaro.app.ui.editor.sheets.LayersSheet
import com.rentaro.app.ui.editor.sheets.MediaSheet
import com.rentaro.app.ui.editor.sheets.StyleSheet
import com.rentaro.app.ui.editor.sheets.TextSheet
import com.rentaro.app.ui.editor.touch.PersonInspector
import com.rentaro.app.ui.editor.touch.PersonPick

/**
 * The open tool's sheet over the editor's lower half. Sheets once built stay composed (hidden) so
 * reopening one keeps its scroll and state; a burst of edits drops all but the live one and
 * captions ([SheetStackCollector]). Each sheet reads whether it shows through [LocalSheetShown].
 * [docked] draws the sheets without their slide; [onHeight] gets the shown sheet's height in px.
 */
@Composable
fun SheetStack(
    ctl: EditorController,
    tool: Tool?,
    docked: Boolean,
    onHeight: (Int) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val built = remember { LinkedHashSet<Tool>() }
    val builtTick = remember { mutableIntStateOf(0) }
    val lastRef = remember { arrayOfNulls<Tool>(1) }
    val visible = tool != null && sheetFor(tool)
    val visibleState = rememberUpdatedState(visible)
    if (tool != null && sheetFor(tool) && built.add(tool)) builtTick.intValue++
    if (tool != null) lastRef[0] = tool
    LaunchedEffect(ctl) {
        snapshotFlow { ctl.project }.collect(SheetStackCollector(ArrayDeque(), lastRef, built, visibleState, builtTick))
    }
    val shownAt by animateFloatAsState(if (visible) 0f else 1f, if (docked) tween(0) else tween(220), label = "sheet")
    builtTick.intValue
    Box(modifier, contentAlignment = Alignment.BottomCenter) {
        for (t in built.toList()) key(t) {
            val live = t == lastRef[0] && visible
            val shown = rememberUpdatedState(live)
            // A hidden sheet stays composed (keeping its state) but takes no room and no touches.
            Box(
                (if (live) Modifier.fillMaxSize() else Modifier.size(0.dp))
                    .graphicsLayer {
                        alpha = if (live) 1f else 0f
                        translationY = if (live) shownAt * size.height else size.height
                    }
                    .background(W.docked)
                    .hairline(top = true, color = W.white(.06f))
                    .onSizeChanged { if (live) onHeight(it.height) },
            ) {
                CompositionLocalProvider(LocalSheetShown provides { shown.value }) { ToolSheet(ctl, t, onClose) }
            }
        }
    }
}

/** Whether [t] opens a sheet (Position and Move video work on the canvas instead). */
private fun sheetFor(t: Tool): Boolean = t != Tool.POSITION && t != Tool.MOVE_VIDEO

@Composable
private fun ToolSheet(ctl: EditorController, t: Tool, onClose: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().height(40.dp).padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            T(t.label, 13f, W.white)
            PressIcon("X", W.zinc400) { ctl.openTool = null; onClose() }
        }
        Box(Modifier.fillMaxWidth().weight(1f)) {
            when (t) {
                Tool.CAPTIONS -> CaptionsSheet(ctl)
                // Style hosts the inspector the timeline opened, the person pick and a pick of graphics.
                Tool.STYLE -> when {
                    ctl.track.inspector != null -> ItemInspector(ctl)
                    PersonPick.stretch != null -> PersonInspector(ctl)
                    ctl.graphics.pick.size >= 2 -> GroupInspector(ctl)
                    ctl.graphics.selected?.let { ctl.graphics.meta(it.templateId) } != null -> GraphicPanel(ctl)
                    else -> StyleSheet(ctl)
                }
                Tool.TEXT -> TextSheet(ctl)
                Tool.ELEMENTS -> ElementsSheet(ctl)
                Tool.AUDIO -> AudioSheet(ctl)
                Tool.AI_TOOLS -> AiToolsSheet(ctl)
                Tool.AI_EDIT -> AiEditPanel(ctl)
                Tool.MEDIA -> MediaSheet(ctl)
                Tool.ADJUST -> AdjustSheet(ctl)
                Tool.LAYERS -> LayersSheet(ctl)
                Tool.POSITION, Tool.MOVE_VIDEO -> Unit
            }
        }
    }
}

/** The selected graphic's Appearance, Animation and Mask, on the shelf's active pane. */
@Composable
private fun GraphicPanel(ctl: EditorController) {
    val ge = ctl.graphics
    val g = ge.selected ?: return
    val meta = ge.meta(g.templateId) ?: return
    Column(Modifier.fillMaxSize().background(W.styleSheet).verticalScroll(rememberScrollState())
        .padding(horizontal = 16.dp, vertical = 12.dp)) {
        SubTabRow(listOf("0" to "Appearance", "1" to "Animation", "2" to "Mask"), ge.tab.toString()) { ge.tab = it.toInt() }
        GraphicFxTabs(ctl, g, meta, ge.tab)
    }
}

/**
 * The play button and the scrub bar under a sheet or the enlarged preview; [compact] leaves out
 * the scrub bar, [trailing] adds controls at the end.
 */
@Composable
fun SheetPlayBar(ctl: EditorController, compact: Boolean, trailing: (@Composable RowScope.() -> Unit)?) {
    Row(
        Modifier.fillMaxWidth().height(44.dp).padding(start = 8.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        PlayButton(ctl.playing) { ctl.togglePlay() }
        if (!compact) Box(Modifier.weight(1f)) { ScrubRow(ctl) }
        trailing?.invoke(this)
    }
}
