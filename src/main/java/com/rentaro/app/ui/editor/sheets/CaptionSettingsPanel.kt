/*
 * Shows the caption-generation settings as a column: three sliders, an optional single or double
 * line choice, and a create button. The sliders write straight into MutableFloatState holders
 * owned by the caller, so their values survive recomposition. Those values are read again only
 * when the button is tapped. The button turns the floats into the Int and Double arguments of
 * controller.regenerateCaptions and then sets both expanded and speakerExpanded to false. Picking
 * a line count also sets expanded to false.
 */
package com.rentaro.app.ui.editor.sheets

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r8
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.style.StyleBind
import com.rentaro.app.ui.editor.touch.TouchDemo
import kotlin.math.roundToInt

/**
 * Every state holder comes from the caller, and this composable only reads and writes them.
 * Collapsing the panel is done by writing false into expanded rather than through a callback.
 */
@Composable
private fun AnimatedVisibilityScope.CaptionSettingsPanel(
    maxWords: MutableFloatState,
    minDuration: MutableFloatState,
    gap: MutableFloatState,
    controller: EditorController,
    expanded: MutableState<Boolean>,
    speakerExpanded: MutableState<Boolean>,
    bind: StyleBind,
) {
    Column(
        modifier = Modifier.padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Passed 2, 8 and 1 with end labels "2" and "8". The label rounds the float, so 4.6 reads
        // "5 words", and the same roundToInt is applied when captions are created.
        SettingSlider(
            "Max words per caption",
            "${maxWords.floatValue.roundToInt()} words",
            maxWords.floatValue,
            2f, 8f, 1f, "2", "8",
        ) { maxWords.floatValue = it }

        // Reading the value once means the label and the slider position use the same value. The
        // label is formatted with the default locale, so 1.5 may show as "1,5" in some locales.
        val minDurSec = minDuration.floatValue
        SettingSlider(
            "Min duration (seconds)",
            "%.1f".format(minDurSec),
            minDurSec,
            0f, 5f, 0.5f, "0s", "5s",
        ) { minDuration.floatValue = it }

        // The gap is counted in frames, and at creation it is rounded to an Int and passed as
        // mergeGap.
        SettingSlider(
            "Gap between captions (frames)",
            "${gap.floatValue.roundToInt()}",
            gap.floatValue,
            0f, 12f, 1f, "0", "12",
        ) { gap.floatValue = it }

        // The line-count choice is not offered for the built-in rentaro templates.
        val rentaroTemplates = setOf("rentaro", "rentaro_glow", "rentaro_shadow")
        // The template id is checked on each recomposition, and any id outside the set shows the
        // choice.
        if (controller.project.style.templateId !in rentaroTemplates) {
            Column {
                T(
                    "Lines per caption", 10f, W.zinc500,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Single maps to false and Double to true; each option counts as selected when
                    // its flag equals bind.twoLines.
                    for ((label, two) in listOf("Single" to false, "Double" to true)) {
                        val selected = bind.twoLines == two
                        // A tap applies the option through bind.lines and then collapses the panel
                        // by setting expanded to false.
                        Row(
                            modifier = Modifier
                                .then(TouchDemo.spot(Modifier, label))
                                .press(pressScale = 1f, onClick = { bind.lines(two); expanded.value = false }),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The 12dp ring uses a 1.5dp border, amber when selected and zinc
                            // otherwise.
                            Box(
                                modifier = Modifier.size(12.dp).clip(CircleShape)
                                    .border(1.5.dp, if (selected) W.amber400 else W.zinc500, CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The 6dp inner dot is drawn only for the selected option.
                                if (selected) Box(Modifier.size(6.dp).clip(CircleShape).background(W.amber400))
                            }
                            T(label, 11f, W.zinc300)
                        }
                    }
                }
            }
        }

        // This is true only when a transcript exists and its word list is non-empty; a null
        // transcript or a null word list makes the comparison false.
        val hasWords = controller.project.transcript?.words?.isNotEmpty() == true
        // hasWords picks the background argument (1 or 0.4) and is passed as enabled to press. On
        // tap, captions are regenerated first, for example 4.6 words becomes 5 and 1.5f becomes
        // 1.5, and only then are both panels collapsed.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .then(TouchDemo.spot(Modifier, "create"))
                .clip(r8)
                .background(W.amber500.a(if (hasWords) 1f else 0.4f))
                .press(
                    enabled = hasWords, shape = r8,
                    onClick = {
                        controller.regenerateCaptions(
                            maxWords = maxWords.floatValue.roundToInt(),
                            minDuration = minDuration.floatValue.toDouble(),
                            mergeGap = gap.floatValue.roundToInt(),
                        )
                        expanded.value = false
                        speakerExpanded.value = false
                    }
                )
                .padding(vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            T("Create captions", 12f, W.white, Wt.bold, leading = 1.3333334f)
        }
    }
}
