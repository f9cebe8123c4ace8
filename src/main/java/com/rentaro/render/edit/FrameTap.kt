package com.rentaro.render.edit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.GLES20
import android.util.Log

import androidx.media3.common.VideoFrameProcessingException
import androidx.media3.common.util.GlProgram
import androidx.media3.common.util.GlUtil
import androidx.media3.common.util.Size
import androidx.media3.effect.BaseGlShaderProgram
import androidx.media3.effect.GlEffect
import androidx.media3.effect.GlShaderProgram

import com.rentaro.render.PlayerTime

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

/**
 * Debug aid. [Effect] captures the frames nearest to [timesMs] from the effect chain and saves
 * them as PNGs in [dir]. Set [dir] (+[timesMs], [prefix]) before starting an export; null
 * disables it.
 */
object FrameTap {
    /** Timestamps (ms) to capture. */
    @Volatile var timesMs: LongArray = longArrayOf()
    /**
     * Output directory for captures; null turns the tap off. It is read only when effectOrNull
     * builds an effect.
     */
    @Volatile var dir: File? = null
    /** Filename prefix. */
    @Volatile var prefix: String = "tap"
    /** How close (ms) a frame must be to count as that target; the closest match is kept via
     *  the per-tap best arrays below. */
    const val WITHIN_MS = 30.0

    /** Returns a capture effect when [dir] is set, else null. */
    fun effectOrNull(): GlEffect? {
        val d = dir ?: return null
        // The times are copied, so changing timesMs during an export does not affect an effect
        // already built.
        return Effect(d, prefix, timesMs.copyOf())
    }

    private class Effect(private val dir: File, private val prefix: String, private val times: LongArray) : GlEffect {
        override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram =
            Program()

        private inner class Program : BaseGlShaderProgram(/*useHighPrecisionColorComponents=*/false, 1) {
            private var prog: GlProgram? = null
            private var w = 0; private var h = 0
            // Capture state, per tap: the RGBA bytes of the nearest frame read back so far
            // (a reused direct buffer), which frame that was, its distance, and whether it has
            // already been written (so later frames can't re-save/overwrite it).
            // Saved to disk once the stream passes the tap + WITHIN_MS (or at release).
            private val best = DoubleArray(times.size) { Double.MAX_VALUE }
            private val kept = arrayOfNulls<ByteBuffer>(times.size)
            private val keptAt = LongArray(times.size)
            private val done = BooleanArray(times.size)

            override fun configure(inputWidth: Int, inputHeight: Int): Size {
                w = inputWidth; h = inputHeight; return Size(w, h)
            }

            override fun drawFrame(inputTexId: Int, presentationTimeUs: Long) {
                try {
                    // The program is built lazily on the first frame, which runs on the GL thread.
                    val p = prog ?: GlProgram(VERT, FRAG).also {
                        it.setBufferAttribute(
                            "aFramePosition", GlUtil.getNormalizedCoordinateBounds(),
                            GlUtil.HOMOGENEOUS_COORDINATE_VECTOR_SIZE
                        )
                        prog = it
                    }
                    p.use()
                    p.setSamplerTexIdUniform("uTexSampler", inputTexId, 0)
                    p.bindAttributesAndUniforms()
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
                } catch (e: GlUtil.GlException) {
                    throw VideoFrameProcessingException(e)
                }

                // Score this frame against each tap by its media time.
                val tMs = PlayerTime.mediaTime(presentationTimeUs) / 1000.0
                for (k in times.indices) {
                    if (done[k]) continue
                    val dd = abs(tMs - times[k])
                    // A tie keeps the earlier frame. Example: tap 1000 with frames at 990, 1005
                    // and 1020 keeps 1005 (5 ms). It is written when a frame after 1030 arrives.
                    if (dd <= WITHIN_MS && dd < best[k]) {
                        // Closer frame: read back the frame just drawn now. The buffer is
                        // reused across improvements to keep allocation out of the per-frame path.
                        val buf = kept[k] ?: ByteBuffer.allocateDirect(w * h * 4)
                            .order(ByteOrder.nativeOrder()).also { kept[k] = it }
                        // Rewinding makes each better frame overwrite the buffer from the start.
                        buf.rewind()
                        // The buffer holds w·h·4 bytes, one RGBA byte quad per pixel, which is
                        // what this read produces.
                        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf)
                        best[k] = dd; keptAt[k] = presentationTimeUs
                    } else if (tMs > times[k] + WITHIN_MS) {
                        // Stream has passed this tap: save the best frame seen so far.
                        write(k)
                    }
                }
            }

            /** Encode the kept frame for tap [k] to <prefix>_<t>.png in [dir], once. */
            private fun write(k: Int) {
                if (done[k]) return
                // Marked done before encoding, so a failed write is not retried. A tap with no
                // frame within WITHIN_MS still ends here.
                done[k] = true
                // No frame landed within WITHIN_MS, so no file is written for this tap.
                val buf = kept[k] ?: return
                runCatching {
                    buf.rewind()
                    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                    // RGBA bytes match ARGB_8888's in-memory byte order, so no channel swap is
                    // needed.
                    bmp.copyPixelsFromBuffer(buf)
                    // glReadPixels rows are bottom-up; flip to upright.
                    val m = Matrix().apply { preScale(1f, -1f) }
                    val up = Bitmap.createBitmap(bmp, 0, 0, w, h, m, false)
                    File(dir, "${prefix}_${times[k]}.png").outputStream()
                        .use { up.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    Log.i(TAG, "tap ${prefix}_${times[k]}.png: frame at ${keptAt[k]} us")
                    bmp.recycle(); up.recycle()
                }.onFailure { Log.w(TAG, "tap ${times[k]}: ${it.message}") }
                // The buffer is dropped whether or not encoding succeeded.
                kept[k] = null
            }

            override fun release() {
                // This saves taps whose window the stream never passed, such as taps within
                // WITHIN_MS of the last frame.
                for (k in times.indices) write(k) // flush any pending best
                // A failed delete must not skip super.release().
                runCatching { prog?.delete() }
                super.release()
            }
        }
    }

    private const val TAG = "RentaroTap"

    /**
     * Maps clip-space positions −1..1 to texture coordinates 0..1, for example x = −1 → 0 and x =
     * 1 → 1.
     */
    private const val VERT = """
attribute vec4 aFramePosition;
varying vec2 vTexCoord;
void main() { gl_Position = aFramePosition; vTexCoord = aFramePosition.xy * 0.5 + 0.5; }
"""
    private const val FRAG = """
precision highp float;
uniform sampler2D uTexSampler;
varying vec2 vTexCoord;
void main() { gl_FragColor = texture2D(uTexSampler, vTexCoord); }
"""
}
