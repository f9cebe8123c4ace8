/*
 * Starts building the thumbnail strip as a separate coroutine in the receiver scope, then loads
 * the waveform of the project's source file using dir.
 */
package com.rentaro.app.ui.editor

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.editor.shell.ThumbStrip
import com.rentaro.app.ui.editor.shell.WaveformBuilder
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Builds the thumbnail strip in the background and loads the source's waveform into [waveform].
internal suspend fun CoroutineScope.loadWaveform(
    context: Context,
    controller: EditorController,
    dir: File,
    strip: ThumbStrip,
    density: Density,
    waveform: MutableState<FloatArray>,
) {
    // Launched rather than awaited, so the strip builds while the waveform loads; 40dp becomes
    // whole pixels via density.
    launch { strip.build(with(density) { 40.dp.roundToPx() }) }
    val source = File(controller.project.sourcePath)
    // A null result leaves waveform's previous value in place.
    WaveformBuilder.load(context, source, dir)?.let { waveform.value = it }
}
