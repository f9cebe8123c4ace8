/*
 * Builds one editor tab as a lazy grid of library graphics, showing either title graphics or other
 * elements depending on the titles flag. The flag decides which library categories belong to this
 * tab, and that choice sets the item list, the kind of layer the add button creates and the chip
 * labels. The selected category is local Compose state. Every chip change goes through setCat so
 * that topic and collection are cleared together. The grid is stacked as a full-width suggestion
 * row, a heading, an add button, a search field and a row of category chips.
 */
package com.rentaro.app.ui.editor.graphics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.render.graphics.GraphicsLibrary

@Composable
fun GraphicsTab(controller: EditorController, titles: Boolean) {
    val editor = controller.graphics
    // derivedStateOf re-reads the background path config, so the suggestion row recomposes
    // whenever that value changes.
    val thisMoment by remember { derivedStateOf { controller.configString("backgroundPath") } }
    var category by remember { mutableStateOf("all") }
    var topic by remember { mutableStateOf("") }
    var collection by remember { mutableStateOf("") }
    var query by remember { mutableStateOf("") }

    // True when the category belongs to the group this tab shows (titles or elements).
    fun inGroup(id: String): Boolean = GraphicsLibrary.isTitleCategory(id) == titles

    // Switching category always clears topic and collection, so a narrower pick made under the old
    // category never carries into the new one.
    fun setCat(id: String) {
        category = id
        topic = ""
        collection = ""
    }

    val categories = GraphicsLibrary.CATEGORIES
    val everything = GraphicsLibrary.ALL
    // Keyed on titles, so the list is filtered again only when the tab switches group. With titles
    // true, only items whose category isTitleCategory reports as a title category are kept.
    val items = remember(titles) { everything.filter { inGroup(it.category) } }
    // Counts cover the whole library, not just this group. A category with no graphics has no key
    // and is read as 0 below.
    val counts = remember(everything) { everything.groupingBy { it.category }.eachCount() }

    LazyVerticalGrid(
        columns = adaptiveGridCells(),
        modifier = Modifier.fillMaxSize().padding(12.dp).testTag(UiTags.TAB_GRAPHICS),
        contentPadding = PaddingValues(bottom = 200.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Spanning maxLineSpan keeps this row full width whatever column count adaptiveGridCells
        // produces.
        item(span = { GridItemSpan(maxLineSpan) }) {
            ForThisMoment(controller, thisMoment)
        }

        item(span = { GridItemSpan(maxLineSpan) }) {
            Text("Graphics Library", color = Gold, fontWeight = FontWeight.Black, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp, bottom = 4.dp))
        }

        item {
            Button(
                onClick = { editor.addFromLibrary(if (titles) "text_layer" else "image_layer") },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Card, contentColor = Gold),
                contentPadding = PaddingValues(horizontal = 8.dp)
            ) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(if (titles) "➕ Text" else "➕ Element", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        item(span = { GridItemSpan(maxLineSpan) }) {
            Box(modifier = Modifier.padding(bottom = 10.dp)) {
                // The counter shows the size of the group list, not a count filtered by the query.
                SearchField(query, items.size) { query = it }
            }
        }

        item(span = { GridItemSpan(maxLineSpan) }) {
            Box(modifier = Modifier.padding(bottom = 10.dp)) {
                ChipRow(category) { row ->
                    row("all", if (titles) "Titles" else "Elements", items.size, category == "all") { setCat("all") }
                    // "Everything" and "By topic" go right before the first category outside this tab's group.
                    val firstOther = categories.indexOfFirst { !inGroup(it.first) }
                    categories.forEachIndexed { index, (id, label) ->
                        if ((counts[id] ?: 0) > 0) {
                            if (index == firstOther) {
                                row("every", "Everything", everything.size, category == "every") { setCat("every") }
                                row("topics", "By topic", GraphicsLibrary.TOPICS.size, category == "topics") { setCat("topics") }
                            }
                            row(id, label, counts[id] ?: 0, category == id) { setCat(id) }
                        }
                    }
                }
            }
        }
    }
}
