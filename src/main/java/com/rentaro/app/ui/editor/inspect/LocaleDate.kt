/*
 * Builds dropdown entries whose clicks report a key and then close a menu held in a shared
 * MutableState, and formats today's date in the default locale's short style, widening the year to
 * four digits where the format exposes a pattern.
 */
package com.rentaro.app.ui.editor.inspect

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private fun isBlendOpen(open: MutableState<Boolean>): Boolean = open.value

private fun setBlendOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

// One menu entry per (key, label) pair; the selected key is highlighted.
@Composable
private fun ColumnScope.blendMenuItems(
    items: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    open: MutableState<Boolean>,
) {
    items.forEach { (key, label) ->
        val onClick = remember(onSelect, key) {
            {
                onSelect(key)
                // Runs after onSelect, so the callback fires before the menu closes.
                open.value = false
            }
        }
        DropdownMenuItem(
            text = {
                T(
                    label,
                    12f,
                    if (key == selected) W.amber300 else W.zinc200,
                )
            },
            onClick = onClick,
        )
    }
}

/** Localised short date with a four-digit year. */
internal fun localeDate(): String {
    val f = DateFormat.getDateInstance(
        DateFormat.SHORT,
        Locale.getDefault(),
    )
    // Other DateFormat kinds expose no pattern and are used as returned.
    if (f is SimpleDateFormat) {
        // Each run of y becomes yyyy, e.g. "M/d/yy" turns into "M/d/yyyy".
        f.applyPattern(f.toPattern().replace(Regex("y+"), "yyyy"))
    }
    return f.format(Date())
}
