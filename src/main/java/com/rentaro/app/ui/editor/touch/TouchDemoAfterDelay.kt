package com.rentaro.app.ui.editor.touch

import androidx.compose.ui.geometry.Offset

import com.rentaro.app.ui.editor.EditorController

import kotlinx.coroutines.delay

/**
 * width and origin are lambdas, so their values are read after the delay.
 */
internal suspend fun runAfterDelay(ctl: EditorController, width: () -> Float, touch: CaptionTouch,
                       origin: () -> Offset) {
    // Give the preview time to settle, then probe only while paused and laid out.
    delay(1_500L)
    if (!ctl.playingNow() && width() > 0f) {
        TouchDemo.where(ctl, touch, origin(), width())
    }
}
