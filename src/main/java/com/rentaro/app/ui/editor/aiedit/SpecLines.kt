/*
 * Renders a compact label and value summary of a JSON spec in Compose, where related fields are
 * merged into single rows and specString treats blank or "null" text as absent so those rows
 * disappear.
 */
package com.rentaro.app.ui.editor.aiedit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import org.json.JSONObject

// Draws the spec lines for a shot: reads the fields of a JSON spec, builds
// label and value rows, skips rows without a value and lays them out in a column.
@Composable
internal fun SpecLines(spec: JSONObject?) {
    if (spec == null) return
    val count = spec.optInt("count", 0)
    val orientation = spec.specString("orientation")
    // NaN marks a missing field, and zero or negative values are dropped too; whole numbers lose
    // their decimal, so 3.0 shows as "3" while 2.5 stays "2.5".
    val seconds = spec.optDouble("seconds", Double.NaN).takeIf { !it.isNaN() && it > 0 }?.let {
        if (it % 1.0 == 0.0) it.toLong().toString() else it.toString()
    }
    val motion = spec.specString("motion")

    val rows = buildList {
        // With both shot and angle missing the join gives an empty string, which becomes null, so
        // the row is dropped; "wide" and "low" give "wide, low".
        add("Shot" to listOfNotNull(spec.specString("shot"), spec.specString("angle")).joinToString(", ").takeIf { it.isNotEmpty() })
        // A count of 0 or 1 is never shown: orientation "vertical" with count 3 gives "vertical, 3
        // of them", while count 1 without orientation gives null.
        add("Frame" to when {
            orientation != null -> buildString {
                append(orientation)
                if (count > 1) append(", $count of them")
            }
            count > 1 -> "$count of them"
            else -> null
        })
        // Without seconds the row falls back to motion alone; 4 seconds with motion "pan" reads "4
        // s, pan".
        add("Length" to if (seconds != null) buildString {
            append(seconds); append(" s")
            if (motion != null) append(", $motion")
        } else motion)
        add("Light" to spec.specString("light"))
        add("Must show" to spec.specString("include"))
        add("Keep out" to spec.specString("avoid"))
        add("In the edit" to spec.specString("onScreen"))
    }.mapNotNull { (k, v) -> v?.let { k to it } }
        // Rows keep the order added above, and a spec with no usable field draws nothing.
        if (rows.isEmpty()) return
        Column(modifier = Modifier.fillMaxWidth().padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            rows.forEach { (k, v) ->
                Row(verticalAlignment = Alignment.Top) {
                    T(k, size = 11f, color = W.white(0.40f), modifier = Modifier.width(62.dp), maxLines = 1)
                    T(v, size = 11f, color = W.white(0.75f), modifier = Modifier.padding(start = 8.dp).weight(1f), leading = 1.375f)
                }
            }
        }
}

// Reads an optional string field; blank values and the literal "null" count as missing.
private fun JSONObject.specString(key: String): String? =
    optString(key).takeIf { it.isNotBlank() && it != "null" }
