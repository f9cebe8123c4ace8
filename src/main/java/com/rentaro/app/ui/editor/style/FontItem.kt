package com.rentaro.app.ui.editor.style

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontFamily
import com.rentaro.core.fonts.FontList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One downloadable family row: tap to download and select it; tap the selected
 *  one again to clear the selection. */
@Composable
internal fun LazyItemScope.FontItem(
    i: Int, items: List<FontFiles.GoogleFont>, scripts: List<String>,
    context: Context, current: String?, onSelect: (String?) -> Unit,
    scope: CoroutineScope,
    cat: MutableState<String>, loading: MutableState<String?>,
    error: MutableState<String?>,
) {
    val font = items[i]
    /** The preview family, null until it has been built. */
    val fam = remember { mutableStateOf<FontFamily?>(null) }

    // Sample text in a script this family supports; null when there is none.
    val sample = FontList.sampleScript(font.scripts, cat.value, scripts)
        ?.let(::sampleOf)

    // Keyed on the font and its sample, not on the family state it writes, so a
    // finished build does not restart itself.
    LaunchedEffect(font.name, sample) { loadPreview(context, font, sample, fam) }

    FontRow(
        label = font.name, family = fam.value,
        selected = current == font.name,
        sample = sample,
        loading = loading.value == font.name,
        google = true,
        onClick = remember(current, font, onSelect, scope, context) {
            {
                if (current == font.name) onSelect(null)
                else {
                    // Marks this row busy before the download starts. The state holds one name, so
                    // only the latest tapped row shows as busy.
                    loading.value = font.name
                    // Clears the previous failure so an old message does not stay up during the
                    // retry.
                    error.value = null
                    scope.launch { downloadFont(context, font, onSelect, error, loading) }
                }
            }
        },
    )
}

/** Builds this font's preview family once its preview file is available. */
private suspend fun loadPreview(
    context: Context, f: FontFiles.GoogleFont, sample: String?,
    fam: MutableState<FontFamily?>,
) {
    // The preview covers the family name followed by its sample text.
    val p = FontFiles.preview(context, f.name, f.weight, f.name + (sample ?: ""))
    // With no preview file the family stays null.
    if (p != null) fam.value = FontFiles.previewFamily(p)
}

private suspend fun downloadFont(
    context: Context, f: FontFiles.GoogleFont, onSelect: (String?) -> Unit,
    error: MutableState<String?>, loading: MutableState<String?>,
) {
    val result = FontFiles.ensure(context, f.name, f.weight)
    // Selects only once the files are in place, so a failed download leaves the current selection
    // as it was.
    if (result.isSuccess) onSelect(f.name)
    result.onFailure {
        // A failure that carries no message is reported as "no connection".
        error.value = "Could not download \"${f.name}\": ${it.message ?: "no connection"}"
    }
    // Reached after success and failure alike, so the row stops showing busy either way.
    if (loading.value == f.name) loading.value = null
}
