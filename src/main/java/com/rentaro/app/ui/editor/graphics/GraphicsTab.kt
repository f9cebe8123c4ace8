/*
 * Builds the editor's graphics picker as a two-column lazy grid. Full-width rows for the talk,
 * automatic placing, moment picks, search, category chips, sub-filters and toggles sit above the
 * library tiles. Graphic ids from the controller's library are sorted once and narrowed to this
 * panel's group. They are then filtered by category, sub, topic, the screenshot flag and the
 * search query into `shown`. Filter state is remembered per group, so switching groups starts it
 * fresh. The palette JSON loads on the IO dispatcher, and the moment picks and tiles are left out
 * until it arrives.
 */
package com.rentaro.app.ui.editor.graphics

import androidx.compose.foundation.background
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.render.graphics.GraphicsLibrary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TILE_H = 112
private const val TALL_H = 168

/**
 * An infinite end offset makes Compose stretch the gradient to the bottom-right corner of whatever
 * area it fills, so one brush fits any tile size.
 */
internal val TILE_BG = Brush.linearGradient(
    0f to Color(0xFF3A4250),
    0.55f to Color(0xFF22272F),
    1f to Color(0xFF16191E),
    start = Offset(0f, 0f),
    end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY),
)

/**
 * Maps a graphic kind key to its short display word; the call-to-action kinds all collapse to the
 * same word, "Ask".
 */
internal val KIND_WORD = mapOf(
    "list" to "List", "steps" to "Steps", "number" to "Figure",
    "money" to "Money", "percent" to "Percent", "growth" to "Growth",
    "compare" to "Compare", "question" to "Question",
    "warning" to "Warning", "title" to "Title",
    "emphasis" to "Stand out", "quote" to "Quote",
    "date" to "Date", "time" to "Time",
    "follow" to "Ask", "subscribe" to "Ask", "comment" to "Ask",
    "like" to "Ask", "save" to "Ask",
    "share" to "Ask", "link" to "Ask",
)

/**
 * Formats milliseconds as minutes and zero-padded seconds. For example, 125000 gives 2 and
 * 5000/1000 = 5, so the result is "2:05". Minutes never roll into hours, so 3723000 gives "62:03".
 */
internal fun clock(ms: Long): String {
    return "${ms / 60000}:${(ms % 60000 / 1000).toString().padStart(2, '0')}"
}

/**
 * Graphics picker for the editor's left panel. [group] "text" shows the text
 * categories, anything else the remaining ones.
 */
@Composable
fun GraphicsTab(ctl: EditorController, group: String) {
    val gfx = ctl.graphics
    val lib = gfx.library
    val isText = group == "text"

    // True when a category's membership in TEXT_CATS matches this panel, so the text panel takes
    // those categories and the other panel takes the rest.
    fun inGroup(cat: String) = GraphicsLibrary.TEXT_CATS.contains(cat) == isText

    // Every id, rows whose src is "a" first.
    val all = remember(lib) {
        // sortedBy is stable, so library order is kept inside each of the two buckets.
        lib.rows.sortedBy { if (it.src == "a") 0 else 1 }.map { it.id }
    }
    val base = remember(lib, group) { all.filter { inGroup(lib.meta(it).category) } }
    // Keyed on group, so the query and the filters below reset whenever the panel switches group.
    var q by remember(group) { mutableStateOf("") }
    // Kept as a MutableState object, not only a delegate, so GraphicsTabItem can read and write
    // the same value.
    val categoryState = remember(group) { mutableStateOf("all") }
    var category by categoryState
    val subState = remember(group) { mutableStateOf("all") }
    var sub by subState
    val topicState = remember(group) { mutableStateOf("all") }
    var topic by topicState
    var screenOnly by remember(group) { mutableStateOf(false) }
    // Counted over all ids, not just base, so chips for the other group's categories can also show
    // their size.
    val counts = remember(lib) { all.groupingBy { lib.meta(it).category }.eachCount() }
    // This group's categories first, then the others.
    val cats = remember(group) {
        GraphicsLibrary.CATEGORIES.filter { inGroup(it.first) } +
            GraphicsLibrary.CATEGORIES.filter { !inGroup(it.first) }
    }
    // Recomputed when any filter key changes. For example, category "money" with sub "x" keeps
    // only money ids whose meta sub is "x". With "topics", only the topic filter applies, and for
    // "all" or "every" neither applies.
    val shown = remember(lib, category, sub, topic, screenOnly, q, group) {
        var ids = when (category) {
            "every" -> all
            "all" -> base
            "topics" -> all
            else -> all.filter { lib.meta(it).category == category }
        }
        if (category == "topics" && topic != "all") {
            ids = ids.filter { lib.row(it)?.topics?.contains(topic) == true }
        }
        if (category != "all" && category != "every" && category != "topics" &&
            sub != "all"
        ) {
            ids = ids.filter { lib.meta(it).sub == sub }
        }
        // A search runs over every graphic, not just the open category.
        if (q.isNotBlank()) ids = all
        // Applied after the search widening, so with a query the screenshot flag narrows the whole
        // library.
        if (screenOnly) ids = ids.filter { lib.meta(it).screen }
        // The search receives the already-narrowed ids and ranks or filters only those.
        if (q.isNotBlank()) lib.search(q, ids) else ids
    }

    // Resetting sub and topic stops a choice left from the previous category from emptying the new
    // list.
    fun setCat(c: String) {
        category = c
        sub = "all"
        topic = "all"
    }

    LaunchedEffect(Unit) { gfx.api.openedTalk() }
    // Re-runs whenever the controller's project changes.
    LaunchedEffect(ctl.project) { gfx.api.syncTalk() }
    // Restarts when matchLook or the project style changes; the previous palette stays in place
    // until the new load finishes.
    val palette by produceState<String?>(null, gfx.matchLook, ctl.project.style) {
        value = withContext(Dispatchers.IO) { gfx.paletteJson() }
    }
    val gridState = rememberLazyGridState()

    Box(Modifier.fillMaxSize().background(W.leftPanel)) {
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.fillMaxSize(),
            state = gridState,
            contentPadding = PaddingValues(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The talk's moments, the automatic placing and the picks for the moment under the
            // playhead come first, then the search, the category chips and the library itself.
            item(span = { GridItemSpan(maxLineSpan) }) { Box(Modifier.padding(bottom = 10.dp)) { TalkBox(ctl) } }
            item(span = { GridItemSpan(maxLineSpan) }) { Box(Modifier.padding(bottom = 10.dp)) { AutoBox(ctl) } }
            palette?.let { p -> item(span = { GridItemSpan(maxLineSpan) }) { ForThisMoment(ctl, p) } }
            item(span = { GridItemSpan(maxLineSpan) }) { Box(Modifier.padding(bottom = 10.dp)) { SearchField(q, base.size) { q = it } } }
            item(span = { GridItemSpan(maxLineSpan) }) {
                Box(Modifier.padding(bottom = 10.dp)) {
                    ChipRow(category) { row ->
                        row("all", if (isText) "Text" else "Elements", base.size, category == "all") { setCat("all") }
                        row("every", "Everything", all.size, category == "every") { setCat("every") }
                        row("topics", "By topic", GraphicsLibrary.TOPICS.size, category == "topics") { setCat("topics") }
                        // Categories with no graphics get no chip.
                        cats.forEach { (id, label) -> (counts[id] ?: 0).takeIf { it > 0 }?.let { n -> row(id, label, n, category == id) { setCat(id) } } }
                    }
                }
            }
            // The sub-filter or topic row appears only for "topics" or a specific category.
            if (category != "all" && category != "every") item(span = { GridItemSpan(maxLineSpan) }) {
                GraphicsTabItem(all, topicState, categoryState, counts, subState, lib)
            }
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column(Modifier.padding(bottom = 10.dp)) {
                    // Only the non-text panel offers the screenshot filter.
                    if (!isText) ToggleRow("Your screenshot", screenOnly) { screenOnly = it }
                    ToggleRow("Fill new graphics from the video", gfx.fillOnAdd) { gfx.setFill(it) }
                    ToggleRow("Match my caption colours", gfx.matchLook) { gfx.setLook(it) }
                }
            }
            palette?.let { p ->
                items(shown, key = { it }) { id ->
                    Box(Modifier.padding(bottom = 8.dp)) {
                        LibraryTile(ctl, id, p, false, "", emptyMap()) { gfx.addFromLibrary(id) }
                    }
                }
            }
        }
    }
}
