/*
 * Handles taps on the video preview while a color is being picked. Each gesture's first press is
 * mapped from view to picture coordinates through toPic. If the press lands inside the picture, a
 * sample at the track's current source time is taken on the IO dispatcher and stored with keyPut
 * for the current clip. Picking mode is then cleared.
 */
package com.rentaro.app.ui.editor.aitools.video

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.rentaro.app.ai.VideoAi
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.model.MainClip
import com.rentaro.render.edit.ClipFrame

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class VideoAiTapHandler(
    private val scope: CoroutineScope,
    private val sx: Float,
    private val sy: Float,
    private val frame: ClipFrame,
    private val ai: VideoAi,
    private val ctl: EditorController,
    private val cur: State<MainClip>,
) : PointerInputEventHandler{
        override suspend fun PointerInputScope.invoke()= awaitEachGesture {
            val down = awaitFirstDown()
            // Consuming the press keeps other pointer handlers from acting on the same touch.
            down.consume()
            val (u, v) = toPic(sx, sy, frame, down.position)
            // Only taps inside the picture sample a color
            if (u in 0.0..1.0 && v in 0.0..1.0) {
                scope.launch {
                    // Sampling runs off the main thread, so the gesture loop never waits for it.
                    val s = withContext(Dispatchers.IO) {
                        sample(
                            ai,
                            cur.value,
                            ctl.track.srcMs(),
                            u,
                            v
                        )
                    }
                    // A null sample stores nothing, but picking mode is still cleared on the next
                    // line.
                    if (s != null) ai.keyPut(cur.value, s)
                    ai.colorPicking = null
                }
            }
        }
}
