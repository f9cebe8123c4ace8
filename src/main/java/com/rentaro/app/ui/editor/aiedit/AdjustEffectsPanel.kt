/*
 * Builds parts of the AI edit panel in Compose: a default trim range taken from the playhead, a
 * clip trimmer and an image decoded from a base64 data URL. The trimmer keeps no range of its own.
 * Each slider drag or button press works out a corrected start/end pair and reports it through
 * onTrim. It relies on the caller to pass the new trimStart and trimEnd back in. The only state it
 * holds is the VideoView, which it uses to seek the preview and to read the playback position.
 */
package com.rentaro.app.ui.editor.aiedit

import android.graphics.BitmapFactory
import android.util.Base64
import android.widget.VideoView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.viewinterop.AndroidView
import com.rentaro.app.ui.design.W

// Default trim range: from the playhead to 5 s after it (clamped to the clip end);
// the end is never before 3 s, or the clip end for shorter clips.
private fun defaultTrim(currentTime: Double, videoDuration: Double): Pair<Double, Double> {
    val start = currentTime.coerceIn(0.0, videoDuration)
    // Example: playhead 8 s in a 20 s clip gives 8..13, and playhead 19 s gives 19..20. A 2 s clip
    // with the playhead at 0 gives 0..2.
    val end = minOf(videoDuration, start + 5.0).coerceAtLeast(minOf(videoDuration, 3.0))
    return start to end
}

@Composable
private fun AdjustEffectsPanel(
    mode: AiEditMode,
    prompt: String,
    onPrompt: (String) -> Unit,
    hasClip: Boolean,
    engineLabel: String,
    referenceTarget: AdjustReferenceTarget?,
    trimStart: Double,
    trimEnd: Double,
    videoDuration: Double,
    clipUrl: String?,
    onTrim: (Double, Double) -> Unit,
    mediaRefs: List<AiMediaRef>,
    addMenuOpen: Boolean,
    onAddMenuOpen: (Boolean) -> Unit,
    attachMessage: String?,
    onAddLibrary: () -> Unit,
    onAddCurated: () -> Unit,
    onAddFiles: () -> Unit,
    onAddMedia: (AiMediaRef) -> Unit,
    onClearMedia: () -> Unit,
    presets: List<AiEffectPreset>,
    result: String?,
    isRunning: Boolean,
    progress: Int,
    statusText: String,
    onSubmit: (String) -> Unit,
    onUndo: () -> Unit,
) {
}

@Composable
private fun MediaPickerOverlay(
    onAddLibrary: () -> Unit,
    onAddCurated: () -> Unit,
    onAddFiles: () -> Unit,
) {
}

@Composable
private fun GalleryPickerContent(
    onPick: (List<AiMediaRef>) -> Unit,
) {
}

@Composable
private fun CuratedLibraryPanel(
    onPick: (AiMediaRef) -> Unit,
    onClose: () -> Unit,
) {
}

@Composable
private fun CuratedTile(item: AiCuratedItem, onPick: (AiMediaRef) -> Unit) {
}

@Composable
private fun ThumbImage(
    thumb: AiLibraryThumb,
    fallbackSvg: String,
    fallbackTint: String,
    fallbackPx: Float,
    label: String,
    sublabel: String,
    youtubeBadge: Boolean = false,
) {
}

@Composable
private fun ClosablePickerOverlay(
    onClose: () -> Unit,
    scrim: Float = 0.5f,
    panelModifier: Modifier,
    content: @Composable () -> Unit,
) {
}

@Composable
private fun ShotTile(shot: AiLibraryShot, selected: Boolean, onClick: () -> Unit) {
}

/**
 * Clip trimmer: a muted VideoView preview plus start/end sliders. The range is kept
 * at least 0.2 s and at most 12 s long, and dragging a handle seeks the preview.
 */
@Composable
private fun ClipTrim(
    clipUrl: String,
    duration: Double,
    trimStart: Double,
    trimEnd: Double,
    onTrim: (Double, Double) -> Unit,
) {
    // m:ss.s label for a time in seconds.
    fun ms(d: Double): String = "%d:%04.1f".format((d / 60.0).toInt(), d % 60.0)

    Column {
        // The view is stored here when the factory runs, so the sliders and buttons can seek it
        // later; until then those calls do nothing.
        var videoView by remember { mutableStateOf<VideoView?>(null) }
        AndroidView(
            factory = { ctx ->
                VideoView(ctx).apply {
                    setVideoPath(clipUrl)
                    // Runs once the media is ready. It mutes the preview and jumps to the
                    // trimStart captured when the view was created, since seekTo takes
                    // milliseconds.
                    setOnPreparedListener { player ->
                        player.setVolume(0f, 0f)
                        player.isLooping = false
                        seekTo((trimStart * 1000.0).toInt())
                    }
                    videoView = this
                }
            },
        )
        // The start handle stays at least 0.2 s before the clip end, then the end is pulled into
        // the 0.2–12 s window after it. Example: in a 30 s clip with the end at 20, dragging the
        // start to 5 gives 5..17.
        Slider(
            value = trimStart.toFloat(),
            onValueChange = { f ->
                val start = f.toDouble().coerceIn(0.0, maxOf(0.0, duration - 0.2))
                onTrim(start, trimEnd.coerceIn(start + 0.2, minOf(duration, start + 12.0)))
                videoView?.seekTo((start * 1000.0).toInt())
            },
            valueRange = 0f..duration.toFloat(),
        )
        // The end handle stays at or after 0.2 s, then the start is pulled into the window 12 s to
        // 0.2 s before it. Example: in a 30 s clip with the start at 2, dragging the end to 20
        // gives 8..20.
        Slider(
            value = trimEnd.toFloat(),
            onValueChange = { f ->
                val end = f.toDouble().coerceIn(0.2, duration)
                onTrim(trimStart.coerceIn(maxOf(0.0, end - 12.0), end - 0.2), end)
                videoView?.seekTo((end * 1000.0).toInt())
            },
            valueRange = 0f..duration.toFloat(),
        )
        // Buttons that move the start or the end handle to the current playback position.
        Row {
            // One loop builds both buttons: true makes the start button and false the end button.
            // Each applies the same clamping as its slider, but does not seek.
            listOf(true, false).forEach { isStart ->
                Button(onClick = {
                    val position = (videoView?.currentPosition ?: 0) / 1000.0
                    if (isStart) {
                        val start = position.coerceIn(0.0, maxOf(0.0, duration - 0.2))
                        onTrim(start, trimEnd.coerceIn(start + 0.2, minOf(duration, start + 12.0)))
                    } else {
                        val end = position.coerceIn(0.2, duration)
                        onTrim(trimStart.coerceIn(maxOf(0.0, end - 12.0), end - 0.2), end)
                    }
                }) {
                    // The label shows the handle's time, for example 65.3 s as 1:05.3, because
                    // %04.1f pads the seconds to two digits.
                    Text(if (isStart) ms(trimStart) else ms(trimEnd))
                }
            }
        }
    }
}

@Composable
private fun AiTrimPanel(
    videoDuration: Double,
    currentTime: Double,
    trimStart: Double,
    trimEnd: Double,
    videoProvider: RenderVideoProvider,
    videoUrl: String,
    onTrim: (Double, Double) -> Unit,
) {
}

@Composable
private fun PresetButton(
    iconSvg: String,
    label: String,
    enabled: Boolean,
    selected: Boolean,
    removable: Boolean,
    onRemove: () -> Unit,
    onClick: () -> Unit,
) {
}

@Composable
private fun RenderVideo(
    provider: RenderVideoProvider,
    videoUrl: String,
    currentTime: Double? = null,
    onClick: (() -> Unit)? = null,
    margin: (() -> Double)? = null,
    end: (() -> Unit)? = null,
    onFirstFrame: ((Long) -> Unit)? = null,
    posterTimeMs: (() -> Long)? = null,
) {
}

@Composable
internal fun AiDashedOutline(fill: String, modifier: Modifier) {
}

/** Shows a base64 data-URL image; undecodable sources fall back to a faint white box. */
@Composable
internal fun DataImage(
    src: String,
    modifier: Modifier,
    scale: ContentScale = ContentScale.Crop,
    align: Alignment = Alignment.Center,
) {
    // Keyed on src, so the decode runs again only when the source string changes, not on every
    // recomposition.
    val bitmap = remember(src) {
        runCatching {
            // Drops everything up to the first comma, which is the data-URL header. A string with
            // no comma is decoded whole, and bad base64 throws, which runCatching turns into null.
            val bytes = Base64.decode(src.substringAfter(','), Base64.DEFAULT)
            // decodeByteArray returns null for bytes that are not a readable image, which also
            // leads to the fallback.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        }.getOrNull()
    }
    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = modifier,
            alignment = align,
            contentScale = scale,
        )
    } else {
        // The fallback box uses the same modifier, so it takes the space the image would have
        // filled.
        Box(modifier.background(W.white(0.1f)))
    }
}
