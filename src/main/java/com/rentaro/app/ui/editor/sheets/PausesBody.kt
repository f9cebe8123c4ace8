/*
 * Renders the pause-tightening controls: a four-option segmented picker that stores a mode string
 * through AiTools, a minimum-pause slider and seconds entry shown only in custom mode, and a count
 * of pauses over the minimum. Current values are read from the project's tool settings, and every
 * change goes through AiTools setters rather than writing to those settings here.
 */
package com.rentaro.app.ui.editor.sheets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.R6
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.editor.aitools.AiTools
import com.rentaro.app.ui.editor.inspect.RangeTrack
import kotlin.math.roundToLong

/**
 * Shape for each segment, used both to clip its highlight and as the shape passed to press.
 */
private val R4 = RoundedCornerShape(4.dp)

/** Tighten pauses. */
@Composable
internal fun PausesBody(tools: AiTools, pauses: Int) {
    val t = tools.ctl.project.tools
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            Modifier.fillMaxWidth().clip(R6).background(W.white(0.04f)).padding(2.dp),
        ) {
            // The first element of each pair is the stored mode string compared against pauseMode,
            // and the second is the visible label.
            listOf("off" to "Keep", "natural" to "Natural", "tight" to "Tight", "custom" to "Custom")
                .forEach { (m, label) ->
                    val on = t.pauseMode == m
                    Box(
                        Modifier
                            .weight(1f)
                            .height(28.dp)
                            .clip(R4)
                            .background(if (on) W.amber500 else Color.Transparent)
                            .press(shape = R4) {
                                // Tapping the segment that is already selected does nothing, so
                                // the same mode is never set again.
                                if (!on) tools.setPauseMode(m)
                            }
                            .padding(horizontal = 6.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        T(label, 11f, if (on) W.black else W.zinc400, Wt.medium, maxLines = 1)
                    }
                }
        }

        if (t.pauseMode == "custom") {
            // The stored minimum is in milliseconds, so 1500 ms shows as 1.5.
            val minSec = t.pauseMinMs / 1000f
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // For example, a track value of 1.234 becomes 12.34, rounds to 12, becomes 1.2 and
                // is stored as 1200 ms; passing minOf(5f, minSec) keeps a stored minimum above 5 s
                // from going past the track's upper bound.
                T("Minimum pause", 11f, W.zinc400, maxLines = 1)
                // Slider value in seconds, snapped to tenths before being stored as milliseconds
                RangeTrack(
                    minOf(5f, minSec),
                    0.1f,
                    5f,
                    { tools.setPauseMin((Math.round(it * 10f) / 10f * 1000f).roundToLong()) },
                    Modifier.weight(1f),
                )
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                    // The box's value goes to setPauseMin unchanged, without the tenths rounding
                    // the track applies.
                    SecondsBox(t.pauseMinMs) { tools.setPauseMin(it) }
                    T("s", 11f, W.zinc400)
                }
            }
        }

        // The count is shown in every mode except off, so in Keep mode nothing is reported.
        if (t.pauseMode != "off") {
            // One pause reads "1 pause", while zero or more than one take the plural "pauses".
            T(
                "$pauses pause${if (pauses == 1) "" else "s"} over the minimum",
                10.5f,
                W.zinc500,
            )
        }
    }
}
