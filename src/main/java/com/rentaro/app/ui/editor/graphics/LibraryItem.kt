/*
 * Renders one lazy-grid cell for index i. It finds the id in items and shows a bottom-padded
 * LibraryTile. The tile's add action passes that same id to editor.addFromLibrary.
 */
package com.rentaro.app.ui.editor.graphics

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.editor.EditorController

/** One library grid cell: a [LibraryTile] for the item's id that adds it from the library on tap. */
class LibraryItem(
    private val items: List<Any?>,
    private val controller: EditorController,
    private val editor: GraphicsEditor,
    private val palette: State<String>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // Every entry in items must be a String, or this cast throws ClassCastException.
        val id = items[i] as String
        Box(Modifier.padding(bottom = 8.dp)) {
            // palette.value is read during composition, so a change to the palette State
            // recomposes the cell.
            LibraryTile(controller, id, palette.value, false, "", emptyMap(),
                onAdd = { editor.addFromLibrary(id) })
        }
    }
}
