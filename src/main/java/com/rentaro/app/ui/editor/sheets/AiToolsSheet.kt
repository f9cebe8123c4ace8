/*
 * Shows a scrollable sheet of AI tool cards, filtered by a search query and grouped under fixed
 * headers, and can jump to a requested card. The list emits a search item, then a header and cards
 * for each nonempty group, and keysOf rebuilds that same key sequence to turn a card id into a
 * list index. The scroll request and query both live on ctl.aiTools.
 */
package com.rentaro.app.ui.editor.sheets

import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.Track
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.aitools.AiCard
import com.rentaro.app.ui.editor.aitools.AiTools
import kotlinx.coroutines.delay

/**
 * This order sets the header order, and cards whose group is not listed here are never shown.
 */
private val GROUPS = listOf("Edit", "Video", "Audio", "Captions")

@Composable
fun AiToolsSheet(ctl: EditorController) {
    val t = ctl.aiTools
    val cards = aiCards(t)
    val q = t.query.trim().lowercase()
    val shown = cards.filter {
        // A blank query keeps every card; otherwise it is a case-insensitive substring match, e.g.
        // " Blur " becomes "blur" and matches a description "Blur background".
        q.isEmpty() || (it.name + " " + it.desc).lowercase().contains(q)
    }
    val listState = rememberLazyListState()

    // Scroll to the requested card after a short settle, then clear the request.
    LaunchedEffect(t.scrollTo) {
        val target = t.scrollTo ?: return@LaunchedEffect
        delay(120)
        // The lookup runs over the filtered list, so a card hidden by the query gives -1 and no
        // scroll, yet the request is still cleared.
        val idx = keysOf(shown).indexOf("c_$target")
        if (idx >= 0) listState.animateScrollToItem(idx)
        t.scrollTo = null
    }

    LazyColumn(
        Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(12.dp),
    ) {
        item(key = "search") { SearchTools(t.query) { t.query = it } }
        GROUPS.forEach { g ->
            val rows = shown.filter { it.group == g }
            // Empty groups emit no header, and keysOf must skip them identically or every later
            // index shifts.
            if (rows.isEmpty()) return@forEach
            item(key = "g_$g") {
                T(
                    g,
                    10f,
                    W.zinc500,
                    Wt.bold,
                    modifier = Modifier.padding(top = 12.dp),
                    
                    upper = true,
                )
            }
            // The "c_" prefix must match the key built in keysOf and the lookup above.
            items(rows, key = { "c_${it.id}" }) { card ->
                ToolCard(t, card)
            }
        }
    }
}

private val R4 = RoundedCornerShape(4.dp)

// Item keys in the same order the LazyColumn emits them, used to find a card's index.
private fun keysOf(shown: List<AiCard>): List<String> {
    val out = mutableListOf<String>()
    out += "search"
    GROUPS.forEach { g ->
        val rows = shown.filter { it.group == g }
        if (rows.isEmpty()) return@forEach
        out += "g_$g"
        rows.forEach { out += "c_${it.id}" }
    }
    return out
}
