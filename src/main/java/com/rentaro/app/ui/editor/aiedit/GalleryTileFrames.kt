package com.rentaro.app.ui.editor.aiedit

import android.graphics.RenderNode

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.withFrameNanos

import com.rentaro.app.ui.editor.EditorController

import org.json.JSONObject

// The gallery tile renders its template continuously: the clock loops over
// the clip (at most 6 s) plus a 600 ms pause, and every frame asks the tile
// renderer for the node at the current time.
internal suspend fun ProduceStateScope<RenderNode>.galleryTileFrames(
    params: JSONObject,
    clear: Boolean,
    ms: Float,
    ctl: EditorController,
    id: String,
    wPx: Int,
    hPx: Int,
) {
    // Copy of the template params; a transparent background is added on request.
    val one = HashMap<String, Any?>()
    params.keys().forEach { k -> one[k] = params.opt(k) }
    if (clear) one["transparentBackground"] = true
    // Clips up to 6000 ms loop at their own length; longer ones are squeezed into 6000 ms.
    val loop = minOf(ms, 6000f)
    // Clips longer than the loop window play faster (up to 1.8x) so they fit in it.
    val flatten = maxOf(1f, loop)
    // Example: ms 9000 gives speed 1.5 and times 0..9000. At ms 12000 the 1.8 cap stops times at
    // 10800.
    val speed = minOf(1.8f, maxOf(1f, ms / flatten))
    val t0 = System.nanoTime()
    while (true) {
        // Elapsed ms wrapped to the loop; past the clip's end the last frame is held.
        val tc = (System.nanoTime() - t0) / 1_000_000f % (loop + 600f)
        // A null frame leaves the previous node showing.
        ctl.graphics.tiles.frameAt(id, one, wPx, hPx, tc.coerceIn(0f, flatten) * speed, flatten * speed)
            ?.let { value = it }
        // Suspends until the next frame, pacing the loop to display refresh.
        withFrameNanos { }
    }
}
