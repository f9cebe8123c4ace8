/*
 * Builds the contents of the graphics panel as a lazy grid, emitting, in a fixed order, full-width
 * control rows followed by one cell per visible graphic name. Whether the talk rows, the
 * subcategory row and the screenshot toggle appear is decided from the editor's talk status, the
 * shared tab and talk-text states, and the text-style flag. Tab, subcategory, query and fill
 * states are MutableState objects owned by the caller. They are passed through to child rows, or
 * read and written here through small helpers.
 */
package com.rentaro.app.ui.editor.graphics

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R6
import com.rentaro.app.ui.design.R8
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.render.graphics.GraphicsLibrary

// Lays out the rows and the graphics of the graphics panel's grid.
private inline fun LazyGridScope.buildGraphicsGrid(
    editor: GraphicsEditor,
    controller: EditorController,
    shown: List<String>,
    talkOpen: MutableState<String>,
    playingState: State<Boolean>,
    textStyle: Boolean,
    topicItems: List<String>,
    workItems: List<String>,
    tab: MutableState<String>,
    sub: MutableState<String>,
    query: MutableState<String>,
    range: List<String>,
    itemSpan: Map<String, String>,
    library: GraphicsLibrary,
    fillEnabled: MutableState<Boolean>,
) {
    // The talk box shows while talk is loading or ready, but only until some talk text is open, so
    // typing into talkOpen removes it.
    val isTalkGated = (editor.api.talkStatus == "loading" || editor.api.talkStatus == "ready") && readText(talkOpen).isBlank()
    if (isTalkGated) {
        item(span = { GridItemSpan(2) }) {
            Box(modifier = Modifier.padding(bottom = 10.dp)) {
                TalkBox(controller)
            }
        }
    }

    // This row is stricter than the box above. With status "ready", blank text and playback
    // stopped, both rows appear; with "loading", only the box appears.
    if (editor.api.talkStatus == "ready" && readText(talkOpen).isBlank() && !controller.playing) {
        item(span = { GridItemSpan(2) }) {
            talkPrompt(controller, playingState)
        }
    }

    // The auto row has no condition, so it is present in every state.
    item(span = { GridItemSpan(2) }) {
        Box(modifier = Modifier.padding(bottom = 10.dp)) {
            AutoBox(controller)
        }
    }

    // Add text/image row.
    item(span = { GridItemSpan(2) }) {
        val isText = textStyle
        // The click lambda is remembered per editor and style, so press receives the same instance
        // across recompositions and gets a new one when either changes.
        val addBtn = remember(editor, isText) { { toggleMedia(editor, isText) } }
        // While the editor is busy, the row is dimmed to half alpha and press is disabled, so
        // repeated adds cannot start.
        Row(
            modifier = Modifier
                .padding(bottom = 10.dp)
                .alpha(if (editor.busy) 0.5f else 1f)
                .fillMaxWidth()
                .height(36.dp)
                .surface(
                    bg = W.white(0.07f),
                    border = W.white(0.10f),
                    shape = R8,
                )
                .press(enabled = !editor.busy, pressScale = 0.97f, onClick = addBtn),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Lucide(
                name = if (isText) "Type" else "Image",
                size = 14.dp,
                color = W.white
            )
            Box(modifier = Modifier.width(6.dp))
            T(
                if (isText) "Add text" else "Add image",
                12f,
                W.white,
                Wt.semibold,
                maxLines = 1
            )
        }
    }

    item(span = { GridItemSpan(2) }) {
        promptHeader(topicItems, talkOpen)
    }

    item(span = { GridItemSpan(2) }) {
        screenshotRow(textStyle, workItems, tab, sub, query, range, itemSpan, topicItems)
    }

    // Subcategories.
    run {
        // Subcategories show for "topics" regardless of the map. For any tab other than "every" or
        // "all", they show only when SUBCATEGORIES lists at least one entry for it; a missing or
        // empty entry hides the row.
        val showSubs = readTab(tab) == "topics" ||
            (readTab(tab) != "every" && readTab(tab) != "all" &&
                GraphicsLibrary.SUBCATEGORIES[readTab(tab)]?.isNotEmpty() == true)
        if (showSubs) {
            item(span = { GridItemSpan(2) }) {
                subcategoryRow(topicItems, query, tab, itemSpan, sub, library)
            }
        }
    }

    // Screenshot toggle and count of shown graphics.
    item(span = { GridItemSpan(2) }) {
        Row(
            modifier = Modifier
                .padding(bottom = 10.dp)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Screenshot toggle
            if (!textStyle) {
                // The screenshot toggle exists only in image style, since the whole branch is
                // skipped when textStyle is true.
                val isSelected = readFlag(fillEnabled)
                // The lambda reads the flag at click time rather than capturing isSelected, so it
                // always flips the current value even if this composition is stale.
                val onClick = remember(fillEnabled) { { writeFlag(fillEnabled, !readFlag(fillEnabled)) } }
                Row(
                    modifier = Modifier
                        .surface(
                            bg = if (isSelected) W.amber400.a(0.15f) else W.white(0.04f),
                            border = if (isSelected) W.amber400.a(0.4f) else W.white(0.08f),
                            shape = R6
                        )
                        .press(onClick = onClick)
                        .padding(horizontal = 9.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Lucide(
                        name = "Monitor",
                        size = 12.dp,
                        color = if (isSelected) W.amber200 else W.zinc400
                    )
                    Box(modifier = Modifier.width(6.dp))
                    T(
                        "Your screenshot",
                        11f,
                        if (isSelected) W.amber200 else W.zinc400,
                        maxLines = 1
                    )
                }
            }
            
            // The weighted spacer takes the leftover width, pushing the count text to the right
            // edge whether or not the toggle is present.
            Box(modifier = Modifier.weight(1f))

            // For example, with 4 shown and 9 graphics on the project, the label reads "4 shown"
            // plus a separator and "9 on the video". With 0 on the project, it reads just "4
            // shown".
            val total = controller.project.graphics.size
            T(
                "${shown.size} shown" + if (total > 0) " \u00b7 $total on the video" else "",
                10.5f,
                W.zinc400,
                mono = false,
                maxLines = 1
            )
        }
    }

    // Fill and match toggles.
    item(span = { GridItemSpan(2) }) {
        Column(
            modifier = Modifier
                .padding(bottom = 10.dp)
                .fillMaxWidth()
                .surface(
                    bg = W.white(0.03f),
                    border = W.white(0.06f),
                    shape = R8
                )
                .padding(horizontal = 11.dp, vertical = 1.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            val onFill = editor.fillOnAdd
            // The callbacks are remembered per editor; the displayed checked values come from the
            // editor's fillOnAdd and matchLook on each recomposition.
            val fillCallback = remember(editor) { { c: Boolean -> editor.setFill(c) } }
            ToggleRow("Fill new graphics from the video", onFill, fillCallback)

            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(W.white(0.05f)))
            
            val onLook = editor.matchLook
            val lookCallback = remember(editor) { { c: Boolean -> editor.setLook(c) } }
            ToggleRow("Match my caption colours", onLook, lookCallback)
        }
    }

    // The graphic grid.
    if (shown.isEmpty()) {
        item(span = { GridItemSpan(2) }) {
            noGraphics()
        }
    } else {
        // Each name is used as its item key, so names in shown must be unique; the lazy grid
        // rejects duplicate keys.
        items(shown, key = { it }) { name ->
            graphicCell(name, controller, editor, playingState)
        }
    }
}

/**
 * The helpers read and write .value at the moment they are called, so the builder conditions and
 * click lambdas see the latest state.
 */
private fun readText(state: MutableState<String>): String = state.value
private fun readTab(state: MutableState<String>): String = state.value
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, on: Boolean) { state.value = on }
