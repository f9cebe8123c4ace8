package com.rentaro.app.ui.editor.style

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.model.StylePreset

// Keyboard action that saves the current preset.
internal fun templatesItemsOnKeyboardSave(
    context: Context, ui: TemplatesUi, controller: EditorController, bind: StyleBind
): KeyboardActionScope.() -> Unit = {
    savePreset(ui, controller, bind, context)
}

// Click action that saves the current preset.
internal fun templatesItemsOnSaveClick(
    context: Context, ui: TemplatesUi, controller: EditorController, bind: StyleBind
): () -> Unit = {
    savePreset(ui, controller, bind, context)
}

// List item showing the presets whose name matches the search query.
@Composable
internal fun LazyItemScope.templatesItemsPresets(
    modifier: Modifier, controller: EditorController, bind: StyleBind, ui: TemplatesUi
) {
    val context = LocalContext.current
    Box(modifier.padding(bottom = 12.dp)) {
        val filtered = ui.presets.filter {
            // A blank query shows every preset; otherwise names match as case-insensitive
            // substrings, so "bold" matches "Big Bold".
            ui.query.isBlank() || it.name.contains(ui.query, ignoreCase = true)
        }
        // Kept across recompositions and rebuilt only when ui or context changes. The callback
        // keeps the hidden presets and those of the given list, in their order, and saves the result.
        val savePresets: (List<StylePreset>) -> Unit = remember(ui, context) {
            { updated ->
                val q = ui.query
                val merged = ui.presets.filter { p ->
                    p in updated || !(q.isBlank() || p.name.contains(q, ignoreCase = true))
                } + updated.filter { it !in ui.presets }
                ui.presets = merged
                Presets.save(context, merged)
            }
        }
        // The view gets only the filtered presets.
        PresetsView(controller, bind, filtered, savePresets)
    }
}
