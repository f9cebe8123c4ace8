/*
 * Renders the panel for a multi-graphic pick. It resolves the picked ids against the project's
 * graphics and orders them by start time. From that list it derives group status, the shared
 * hidden state and the overall time span. Every action hands the same id list back to the graphics
 * controller, so group, ungroup, hide and delete act on exactly the rows shown. One scroll state
 * drives the column and a StickyScroll, which descendants receive through LocalSticky.
 */
package com.rentaro.app.ui.editor.graphics

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r6
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.inspect.InspectorHead
import com.rentaro.app.ui.editor.inspect.IconBox
import com.rentaro.app.ui.editor.touch.LocalSticky
import com.rentaro.app.ui.editor.touch.StickyScroll
import com.rentaro.app.ui.editor.touch.stickyContent
import com.rentaro.core.model.GraphicGroups

/**
 * The panel when two or more graphics are picked: group or ungroup, hide,
 * delete, and exactly which graphics are in the pick. They move together.
 */
@Composable
fun GroupInspector(ctl: EditorController) {
    val gc = ctl.graphics
    val graphics = ctl.project.graphics
    // Ids with no matching graphic are dropped, so items can be shorter than the pick. Sorting by
    // startMs makes items.first() the earliest start, which spanStart relies on.
    val items = gc.pick.mapNotNull { id -> graphics.find { it.id == id } }.sortedBy { it.startMs }

    // Fewer than two picked: narrow the pick to what is left.
    if (items.size < 2) {
        // Keyed on items.size, so the effect runs when the count changes rather than on every
        // recomposition. It rewrites the pick to only the ids that still resolve: a pick of three
        // where two no longer exist becomes a pick of one. The early return composes nothing for
        // this panel.
        LaunchedEffect(items.size) { gc.pick(items.map { it.id }) }
        return
    }

    val ids = items.map { it.id }
    // Any non-null result from pickIsGroup counts as a group. That flag switches the heading, the
    // group or ungroup button, the list caption and the hint text below.
    val isGroup = GraphicGroups.pickIsGroup(graphics, ids) != null
    // Hidden is compared with true, so a null value counts as visible. A single visible item makes
    // allHidden false.
    val allHidden = items.all { it.hidden == true }
    val spanStart = items.first().startMs
    // The end is the latest finish, not the last item's finish, because an earlier graphic may run
    // longer. Items at 0 ms lasting 10000 ms and at 2000 ms lasting 3000 ms give a span end of
    // 10000.
    val spanEnd = items.maxOf { it.startMs + it.durationMs }
    val scroll = rememberScrollState()
    // Keyed on scroll, so the StickyScroll is rebuilt only when the scroll state object changes.
    val sticky = remember(scroll) { StickyScroll(scroll) }

    CompositionLocalProvider(LocalSticky provides sticky) {
    Column(
        Modifier
            .fillMaxSize()
            .background(W.styleSheet)
            .verticalScroll(scroll)
            .stickyContent(sticky)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        InspectorHead(
            if (isGroup) "Group of ${items.size}" else "${items.size} items selected",
            "${spanStart.formatLabel()} to ${spanEnd.formatLabel()} · they move together",
        ) {
            // The toggle passes the opposite of allHidden. When every item is hidden it shows them
            // all; otherwise it hides them all, including those already hidden.
            IconBox(if (allHidden) "EyeOff" else "Eye") { gc.hidePick(ids, !allHidden) }
            IconBox("Trash2") { gc.removePick(ids) }
            IconBox("X") { gc.done() }
        }

        Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                // Only one of the two buttons is composed: Ungroup for an existing group, Group
                // them otherwise.
                if (isGroup) {
                    Row(
                        Modifier
                            .surface(Color.Transparent, W.white(0.12f), r6)
                            .press(shape = r6, onClick = { gc.ungroupPick(ids) })
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Lucide("Ungroup", 14.dp, W.zinc200)
                        T("Ungroup", 11f, W.zinc200, maxLines = 1)
                    }
                } else {
                    Row(
                        Modifier
                            .surface(W.amber400.a(0.1f), W.amber400.a(0.6f), r6)
                            .press(shape = r6, onClick = { gc.groupPick(ids) })
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Lucide("Layers", 14.dp, W.amber100)
                        T("Group them", 11f, W.amber100, maxLines = 1)
                    }
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                T(
                    (if (isGroup) "In this group" else "Selected") + ", a click opens one",
                    10f, W.zinc500, Wt.semibold, tracking = 0.05f.em, maxLines = 1, upper = true,
                )
                items.forEach { g ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .alpha(if (g.hidden == true) 0.5f else 1f)
                            .surface(W.white(0.03f), W.white(0.08f), r6)
                            .press(pressScale = 1f, shape = r6, onClick = { gc.select(g.id) })
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.size(8.dp).background(W.violet400, CircleShape))
                        T(gc.labelOf(g), 11.5f, W.zinc100, modifier = Modifier.weight(1f), maxLines = 1)
                        T(g.startMs.formatLabel(), 10f, W.zinc500, mono = true, maxLines = 1)
                    }
                }
            }

            T(
                if (isGroup) "A click on any of them on the timeline or the picture picks the whole group; a second click opens that one."
                else "Ctrl or Shift click on the timeline adds or takes one away.",
                10.5f, W.zinc500, leading = 1.375f,
            )
        }
    }
    }
}

/** Milliseconds as `m:ss.d` for the group panel. */
private fun Long.formatLabel(): String {
    // For 125430 ms, seconds are 125430 % 60000 / 1000 = 5, padded to "05". Tenths are 430 / 100 =
    // 4, and minutes are 2, giving "2:05.4". Minutes are neither padded nor wrapped at an hour.
    val s = (this % 60000 / 1000).toString()
    val part = (this % 1000 / 100).toString()
    return "${this / 60000}:${s.padStart(2, '0')}.$part"
}
