package com.rentaro.render.export

import android.content.Context
import androidx.media3.common.GlObjectsProvider
import androidx.media3.common.GlTextureInfo
import androidx.media3.effect.GlEffect
import androidx.media3.effect.GlShaderProgram
import androidx.media3.effect.PassthroughShaderProgram

/**
 * Caps the frame rate at [targetFps] by dropping frames that arrive before the next output slot.
 * The slot grid is anchored on the first frame and advances by a fixed step, so kept frames stay
 * in order and in real time.
 */
class EvenFrameDrop(private val targetFps: Float) : GlEffect {
    override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram =
        object : PassthroughShaderProgram() {
            // Truncated to whole microseconds, e.g. 30 fps gives 33333 µs per slot.
            private val stepUs = (1e6 / targetFps).toLong()
            private var nextUs = Long.MIN_VALUE   // next output-slot PTS we want; unset until 1st frame

            override fun queueInputFrame(provider: GlObjectsProvider, info: GlTextureInfo, presentationTimeUs: Long) {
                val want = nextUs
                // A frame up to a tenth of a step early still counts for the slot (3333 µs at 30
                // fps), so small timestamp jitter doesn't drop frames meant to be kept.
                if (want == Long.MIN_VALUE || presentationTimeUs >= want - stepUs / 10) {
                    // Keep this frame (anchor the grid on the first one; thereafter advance to the first slot after it).
                    nextUs = if (want == Long.MIN_VALUE) presentationTimeUs + stepUs
                    else want + ((presentationTimeUs - want) / stepUs + 1) * stepUs
                    super.queueInputFrame(provider, info, presentationTimeUs)
                } else {
                    // Drop: release the texture and request the next input frame.
                    inputListener.onInputFrameProcessed(info)
                    // A dropped frame must still release its texture and ask for more input, or
                    // upstream waits for a frame that never leaves.
                    inputListener.onReadyToAcceptInputFrame()
                }
            }

            // Clearing the anchor makes the next frame after a flush start a fresh grid.
            override fun flush() { super.flush(); nextUs = Long.MIN_VALUE }
        }
}
