/*
 * Lets the user choose which seconds of a video clip an edit plays, reading duration, inPoint and
 * outPoint from the clip JSON and the file path and w/h from the media JSON. It never changes the
 * JSON itself; every change goes to onTrim as a new (start, end) pair in seconds. A VideoView kept
 * in remembered state links the preview to the controls: sliders seek it, and the buttons read its
 * position.
 */
package com.rentaro.app.ui.editor.aiedit

import android.content.Context
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.rentaro.app.ui.design.R6
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.style.SliderRow
import org.json.JSONObject
import java.io.File
import kotlin.math.min

/** Play range of a video clip: a preview of the source file, start and end sliders, and buttons
 *  that set the start or end to the preview's current position. */
@Composable
internal fun ClipTrim(media: JSONObject, clip: JSONObject, onTrim: (Double, Double) -> Unit) {
    // A missing duration becomes 0, and the sliders then span 0 to 0.1.
    val srcDur = clip.optDouble("duration", 0.0)
    val inPt = clip.optDouble("inPoint", 0.0)
    // Without an explicit out point the clip plays at most 12 s from its in point.
    val out = if (clip.has("outPoint")) clip.getDouble("outPoint") else min(srcDur, inPt + 12.0)

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            T("Trim", 11F, W.white(0.8F), Wt.semibold)
            // With inPoint 2, duration 30 and no outPoint, out is 14 and this shows "12.0 s".
            T(" the part of the clip the edit plays (${"%.1f".format(out - inPt)} s)", 11F, W.white(0.45F))
        }

        // The preview is shown only when the clip's source file exists on this device.
        val file = media.optString("file").takeIf { it.isNotEmpty() && File(it).exists() }
        // Stays null until the AndroidView factory runs, and when there is no file; seeks and
        // buttons skip their work while it is null.
        val videoView = remember { mutableStateOf<VideoView?>(null) }
        if (file == null) {
            T("This clip is not in the project's files on this device.", 11F, W.white(0.5F), leading = 1.375F)
        } else {
            // The factory seeks to the in point in milliseconds once the video is prepared (2.5 s
            // → 2500). The frame ratio falls back to 9:16, guards against a zero height, and is
            // clamped to 0.3–3.
            AndroidView(
                factory = { ctx: Context ->
                    val view = VideoView(ctx)
                    view.setVideoPath(file)
                    val controller = MediaController(ctx)
                    controller.setAnchorView(view)
                    view.setMediaController(controller)
                    view.setOnPreparedListener { _ -> view.seekTo((inPt * 1000).toInt()) }
                    videoView.value = view
                    view
                },
                modifier = Modifier.fillMaxWidth().heightIn(max = 180.dp)
                    .aspectRatio((media.optInt("w", 9).toFloat() / media.optInt("h", 16).coerceAtLeast(1)).coerceIn(0.3F, 3F))
                    .clip(R6)
            )
        }

        // Both sliders step in 0.1 s and use ms for labels, so 75.3 reads "1:15.3".
        SliderRow("Start", inPt.toFloat(), 0F, srcDur.toFloat().coerceAtLeast(0.1F), 0.1F, 0F, { ms(it.toDouble()) }) { newIn ->
            val start = newIn.toDouble().coerceAtMost(min(out, srcDur) - 0.1).coerceAtLeast(0.0)
            // The start stays at least 0.1 s below min(out, duration) and not below 0; with out
            // 14, dragging to 14 gives 13.9.
            onTrim(start, out)
            // The preview jumps to the new start so the user sees the first frame played.
            videoView.value?.seekTo((start * 1000).toInt())
        }
        SliderRow("End", out.toFloat(), 0F, srcDur.toFloat().coerceAtLeast(0.1F), 0.1F, srcDur.toFloat(), { ms(it.toDouble()) }) { newOut ->
            val end = newOut.toDouble().coerceAtMost(srcDur).coerceAtLeast(inPt + 0.1)
            // The end stays at most the duration and at least 0.1 s past the in point; with
            // inPoint 2, dragging to 1 gives 2.1.
            onTrim(inPt, end)
            videoView.value?.seekTo((end * 1000).toInt())
        }

        // Start / End at the preview's current position; enabled once the preview exists.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // One loop builds both buttons, and the flag picks which end of the range moves.
            for ((label, setStart) in listOf("Start here" to true, "End here" to false)) {
                Box(Modifier.surface(W.white(0.1F), null, R6).press(videoView.value != null) {
                    val vv = videoView.value ?: return@press
                    // currentPosition is in milliseconds, so 7300 becomes 7.3 s.
                    val pos = vv.currentPosition / 1000.0
                    if (setStart) { onTrim(pos.coerceAtMost(out - 0.1).coerceAtLeast(0.0), out) } else { onTrim(inPt, pos.coerceAtMost(srcDur).coerceAtLeast(inPt + 0.1)) }
                }.padding(horizontal = 10.dp, vertical = 4.dp)) { T(label, 11F, W.white(0.85F), Wt.semibold) }
            }
        }
    }
}

/** m:ss.s for a time in seconds. */
private fun ms(d: Double): String = "%d:%04.1f".format((d / 60.0).toInt(), d % 60.0)
