/*
 * Builds the text colour section of a style editor: a Solid/Gradient switch and, in gradient mode
 * only, a stop editor, an angle slider and a level switch. Each edit hands bind.text a transform
 * of the current text style, some with a key such as "grad" or "gangle". Gradient edits rebuild
 * the colour from the gradientColor snapshot passed in, so gradient being true needs a non-null
 * colour with stops. The apply-to-all button sits outside the column and shows in both modes.
 */
package com.rentaro.app.ui.editor.style

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.core.model.GradientStop
import com.rentaro.core.model.TextColor
import kotlin.math.roundToInt

// Solid/gradient text colour choice with gradient stops, angle and level controls, plus apply-to-all.
@Composable
internal fun ColumnScope.GradientSectionContent(
    bind: StyleBind,
    gradient: Boolean,
    gradientColor: TextColor?,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SiteSegmented(
            options = listOf("Solid", "Gradient"),
            selected = if (gradient) 1 else 0,
            modifier = Modifier,
            false,
            onSelect = { i ->
                bind.text {
                    it.copy(
                        color = if (i == 1) {
                            // Picking Gradient always starts from the GOLD preset at 90° and word
                            // level. Picking Solid clears the colour, so an earlier gradient is not
                            // restored.
                            TextColor(mode = "gradient", stops = GOLD, angle = 90f, level = "word")
                        } else {
                            null
                        },
                    )
                }
            },
        )
        if (gradient) {
            // Both non-null assertions throw if the caller passes gradient as true without a
            // colour or without stops.
            val c = gradientColor!!
            GradientStopEditor(c.stops!!) { stops ->
                bind.text("grad") { it.copy(color = c.copy(stops = stops)) }
            }
            // A missing angle shows as 90, the same value the reset writes. A value of 45.6 is
            // displayed as "46°".
            SliderRow(
                label = "Angle",
                value = (c.angle ?: 90f),
                min = 0f,
                max = 360f,
                step = 1f,
                90f,
                format = { "${it.roundToInt()}°" },
                // Resets the angle to 90°.
                onReset = { bind.text { tt -> tt.copy(color = c.copy(angle = 90f)) } },
                onChange = { bind.text("gangle") { tt -> tt.copy(color = c.copy(angle = it)) } },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                RowLabel("Level")
                // Only a level of "char" selects Each letter. Null or any other value shows the
                // first option, and choosing that option writes "word".
                SiteSegmented(
                    options = listOf("Across the caption", "Each letter"),
                    selected = if (c.level == "char") 1 else 0,
                    onSelect = { i ->
                        bind.text { it.copy(color = c.copy(level = if (i == 1) "char" else "word")) }
                    },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
    ApplyToAllButton(bind.captionCount) {
        bind.applyToAll(
            fields = setOf("color"),
            look = setOf("textColor", "accentColor"),
        )
    }
}

/**
 * The stops at 0 and 0.5 share one colour, so the first half stays flat and the blend to the next
 * colour happens between 0.5 and 0.52.
 */
private val GOLD = listOf(
    GradientStop(0f, "#ffffff"), GradientStop(0.5f, "#ffffff"), GradientStop(0.52f, "#ffd86b"), GradientStop(1f, "#ffb51a"),
)
