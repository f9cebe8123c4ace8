/*
 * Draws a mask editor made of a gallery of shape tiles and, while a mask exists, sliders and an
 * invert toggle for its placement and shape. Each edit builds a new MaskSettings, or null to clear
 * the mask, and passes it to onChange. The panel holds no state of its own, so what it shows comes
 * only from the settings the caller passes back in. Most sliders go through row together with the
 * keyer and a per-property key string.
 */
package com.rentaro.app.ui.editor.inspect

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.R6
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.core.model.MaskSettings
import kotlin.math.roundToInt
import com.rentaro.app.ui.editor.style.SliderRow

@Composable
fun MaskPanel(settings: MaskSettings?, bitmap: ImageBitmap?, keyer: Keyer? = null, onChange: (MaskSettings?) -> Unit) {
    Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Shape gallery: "None" plus the shapes, 4 per row.
        val shapes: List<Pair<String, String>?> = listOf(null) + MaskSettings.SHAPES
        // chunked(4) leaves the last row short when the count isn't a multiple of four; for
        // example, six shapes plus None make seven entries, giving rows of 4 and 3.
        shapes.chunked(4).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // The None tile is marked selected only while settings is null; a shape tile is
                // marked selected when its first string equals settings.shape.
                row.forEach { shape ->
                    Tile(
                        (shape == null && settings == null) || settings?.shape == shape?.first,
                        shape?.second ?: "None",
                        Modifier.weight(1f),
                        {
                            // Picking None sends null. Picking a shape copies the existing
                            // settings and changes only the shape, so position, size and the other
                            // values carry over. With no mask yet, it starts a new MaskSettings
                            // with invert on.
                            onChange(
                                if (shape == null) null
                                else settings?.copy(shape = shape.first)
                                    ?: MaskSettings(shape = shape.first, invert = true)
                            )
                        }
                    ) {
                        // Thumbnail: the current frame (or a sample gradient) with the shape drawn on top.
                        if (bitmap != null) Image(bitmap, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        else Box(Modifier.fillMaxSize().background(SAMPLE_GRADIENT))
                        // The None tile has no overlay, so it shows only the frame or gradient.
                        shape?.let { MaskShapeOverlay(it.first) }
                    }
                }
                // Weighted empty boxes fill the missing slots, so tiles in a short row keep the
                // width of a full row; a row of 3 gets one filler.
                repeat(4 - row.size) { Box(Modifier.weight(1f)) }
            }
        }
        // Every slider and the toggle below appear only while a mask is set.
        settings?.let { s ->
            row(keyer, onChange, "Left / right", "mx", s.x, -50f, 150f, 50f, "%", 0.5f) { s.copy(x = it) }
            row(keyer, onChange, "Up / down", "my", s.y, -50f, 150f, 50f, "%", 0.5f) { s.copy(y = it) }
            // For the mirror shape the "Band" slider drives `h`; every other shape except
            // linear gets a "Width" slider on `w`.
            if (s.shape == "mirror") row(keyer, onChange, "Band", "mh", s.h, 2f, 200f, 40f, "%", 1f) { s.copy(h = it) }
            else if (s.shape != "linear") row(keyer, onChange, "Width", "mw", s.w, 2f, 200f, 60f, "%", 1f) { s.copy(w = it) }
            // Only rect and circle get a separate "Height" slider.
            if (s.shape == "rect" || s.shape == "circle") row(keyer, onChange, "Height", "mh", s.h, 2f, 200f, 60f, "%", 1f) { s.copy(h = it) }
            row(keyer, onChange, "Turn", "mrot", s.rot, -180f, 180f, 0f, "\u00B0", 1f) { s.copy(rot = it) }
            row(keyer, onChange, "Feather", "mfeather", s.feather, 0f, 100f, 0f, "", 1f) { s.copy(feather = it) }
            // Round calls SliderRow directly rather than row, so it gets neither the keyer nor a
            // key string; its value label is rounded to a whole number.
            if (s.shape == "rect") SliderRow("Round", s.round, 0f, 100f, 1f, 0f, { it.roundToInt().toString() }, onChange = { onChange(s.copy(round = it)) })
            // When invert is on, amber fills both the background and the border; a press flips
            // invert and leaves the other values as they are.
            Box(Modifier.surface(if (s.invert) W.amber500 else W.white(0.05f),
                    if (s.invert) W.amber500 else W.white(0.08f), R6)
                .press { onChange(s.copy(invert = !s.invert)) }.padding(horizontal = 10.dp, vertical = 4.dp)) {
                // The label is black on the amber fill and zinc300 otherwise, so it stays readable
                // in both states.
                T("Invert", 11f, if (s.invert) W.black else W.zinc300, Wt.semibold)
            }
        }
    }
}
