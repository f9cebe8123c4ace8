/*
 * Builds the filter chips for the graphics grid. In the topics category it counts how many listed
 * slugs carry each topic; otherwise it counts how many slugs in the selected category carry each
 * subcategory. Each branch wraps its chips in a rows lambda, which calls a row callback with key,
 * label, count, selected flag and click action, and passes it to ChipRow with the current
 * selection. Selection lives in the caller's MutableState objects, read and written through the
 * helpers at the end.
 */
package com.rentaro.app.ui.editor.graphics

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.render.graphics.GraphicsLibrary

// Grid item that shows topic chips when the "topics" category is selected, otherwise the
// subcategory chips of the selected category.
@Composable
internal fun LazyGridItemScope.GraphicsTabItem(
    list: List<String>,
    topicState: androidx.compose.runtime.MutableState<String>,
    categoryState: androidx.compose.runtime.MutableState<String>,
    categoryCounts: Map<String, Int>,
    subcategoryState: androidx.compose.runtime.MutableState<String>,
    library: com.rentaro.render.graphics.GraphicsLibrary,
) {
        Box(
            modifier = Modifier.padding(bottom = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            if (graphicsTabCategory(categoryState) == "topics") {
                // Slugs whose row is null add nothing. For example, rows with topics [a, b], [a]
                // and [] give a=2 and b=1.
                val topicCounts = remember(list, library) {
                    list.flatMap { slug -> library.row(slug)?.topics.orEmpty() }
                        .groupingBy { it }.eachCount()
                }
                val selectedTopic = graphicsTabTopic(topicState)
                // The lambda is keyed on the state object, not its value, so it can be reused
                // across selections. It reads topicState each time it runs, so the selected flags
                // still follow the current topic.
                val rows: ((String, String, Int, Boolean, () -> Unit) -> Unit) -> Unit = remember(list, topicState, topicCounts) {
                    { row ->
                        row("all", "Any topic", list.size, graphicsTabTopic(topicState) == "all") { selectTopic(topicState, "all") }
                        // Chips follow the order of TOPICS, and topics with no matching slug are
                        // left out.
                        GraphicsLibrary.TOPICS.forEach { (key, label) ->
                            val count = topicCounts[key] ?: 0
                            if (count > 0) {
                                row(key, label, count, graphicsTabTopic(topicState) == key) { selectTopic(topicState, key) }
                            }
                        }
                    }
                }
                ChipRow(active = selectedTopic, content = rows)
            } else {
                val category = graphicsTabCategory(categoryState)
                // Keyed on the category value and the slugs, so the counts are rebuilt when the
                // selected category or the list changes. Slugs with a null sub are dropped.
                val subCounts = remember(category, list, library) {
                    // The filter reads the state directly. This matches category, since the block
                    // reruns only when category changes.
                    list.filter { library.meta(it).category == graphicsTabCategory(categoryState) }
                        .mapNotNull { library.meta(it).sub }.groupingBy { it }.eachCount()
                }
                val selectedSub = graphicsTabSubcategory(subcategoryState)
                val rows: ((String, String, Int, Boolean, () -> Unit) -> Unit) -> Unit = remember(categoryState, categoryCounts, subcategoryState, subCounts) {
                    { row ->
                        row("all", "All ${GraphicsLibrary.categoryLabel(graphicsTabCategory(categoryState))}", categoryCounts[graphicsTabCategory(categoryState)] ?: 0, graphicsTabSubcategory(subcategoryState) == "all") {
                            selectSubcategory(subcategoryState, "all")
                        }
                        // A category with no SUBCATEGORIES entry shows only the All chip.
                        GraphicsLibrary.SUBCATEGORIES[graphicsTabCategory(categoryState)].orEmpty()
                            .forEach { (key, label) ->
                                val count = subCounts[key] ?: 0
                                if (count > 0) {
                                    row(key, label, count, graphicsTabSubcategory(subcategoryState) == key) {
                                        selectSubcategory(subcategoryState, key)
                                    }
                                }
                            }
                    }
                }
                ChipRow(active = selectedSub, content = rows)
            }
        }
}

/**
 * Reading the state value during composition makes the calling composable recompose when the value
 * changes. The select helpers write the value, which triggers that recomposition.
 */
private fun graphicsTabCategory(state: androidx.compose.runtime.MutableState<String>): String = state.value
private fun graphicsTabTopic(state: androidx.compose.runtime.MutableState<String>): String = state.value
private fun graphicsTabSubcategory(state: androidx.compose.runtime.MutableState<String>): String = state.value
private fun selectTopic(state: androidx.compose.runtime.MutableState<String>, topic: String) { state.value = topic }
private fun selectSubcategory(state: androidx.compose.runtime.MutableState<String>, sub: String) { state.value = sub }
