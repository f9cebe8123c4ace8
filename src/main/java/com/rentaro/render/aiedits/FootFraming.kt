package com.rentaro.render.aiedits

import android.graphics.Matrix
import androidx.media3.common.Effect
import androidx.media3.common.util.Size
import androidx.media3.effect.MatrixTransformation
import androidx.media3.effect.Presentation
import com.rentaro.render.FrameRenderer

/** Crops the input to the foot window of the first layer that yields one, or to a centred window when none does,
 *  and presents it at [w] x [h]. */
class FootFraming(private val w: Int, private val h: Int, private val layers: List<FrameRenderer>, private val crop: Boolean) : MatrixTransformation {

  // input aspect, updated in configure from the actual input size
  private var inputAspect = w.toDouble() / h

  override fun getMatrix(presentationTimeUs: Long): Matrix {
    // The first layer that yields a window wins, and later layers are not asked for that time.
    val win = layers.firstNotNullOfOrNull { it.footWindowAt(presentationTimeUs) } ?: centred()
    // window centre in NDC, then scale the window up to the full frame
    val tx = -1f + 2f * win[0] + win[2]
    val ty = 1f - win[1] * 2f - win[3]
    // Translating first puts the window centre at the origin, so the scale then stretches its
    // edges to ±1.
    return Matrix().apply { setTranslate(-tx, -ty); postScale(1f / win[2], 1f / win[3]) }
  }

  /** The window when no layer yields one: crop picks which axis is filled, the other is centred. */
  private fun centred(): FloatArray {
    val frame = w.toDouble() / h
    // With crop, one axis is filled and the other is cut: a 16:9 input in a 9:16 frame gives dw ≈
    // 0.316. Without crop, one axis exceeds 1, which shrinks the input inside borders.
    val (dw, dh) = if ((inputAspect > frame) == crop) (frame / inputAspect) to 1.0 else 1.0 to (inputAspect / frame)
    return floatArrayOf(((1.0 - dw) / 2).toFloat(), ((1.0 - dh) / 2).toFloat(), dw.toFloat(), dh.toFloat())
  }

  /**
   * A zero height is taken as 1.
   */
  override fun configure(inputWidth: Int, inputHeight: Int): Size { inputAspect = inputWidth.toDouble() / inputHeight.coerceAtLeast(1); return Size(w, h) }

  companion object {
    /** Whether the first layer yields a foot window; a throwing layer counts as none. */
    fun whole(layers: List<FrameRenderer>): Boolean = layers.firstOrNull()?.let { runCatching { it.footWindowAt(-1L) }.getOrNull() } != null
    /** Whether any layer yields a foot window; a throwing layer counts as none. */
    fun wanted(layers: List<FrameRenderer>): Boolean = layers.any { runCatching { it.footWindowAt(-1L) }.getOrNull() != null }

    fun presentation(w: Int, h: Int, layers: List<FrameRenderer>, crop: Boolean): Effect {
      // Without any window, a stock Presentation applies the same crop or fit choice.
      return if (wanted(layers)) FootFraming(w, h, layers, crop) else
        Presentation.createForWidthAndHeight(w, h, if (crop) Presentation.LAYOUT_SCALE_TO_FIT_WITH_CROP else Presentation.LAYOUT_SCALE_TO_FIT)
    }
  }

  /** Scales the whole source toward [w] x [h], keeping its aspect and never scaling it up. */
  class WholeSource(private val w: Int, private val h: Int) : MatrixTransformation {
    override fun configure(inputWidth: Int, inputHeight: Int): Size {
      // This is a cover factor capped at 1: 3840x2160 toward 1080x1920 gives f ≈ 0.889 and
      // 3413x1920.
      val f = minOf(1.0, maxOf(w.toDouble() / inputWidth.coerceAtLeast(1), h.toDouble() / inputHeight.coerceAtLeast(1)))
      return Size(Math.round(inputWidth * f).toInt().coerceAtLeast(1), Math.round(inputHeight * f).toInt().coerceAtLeast(1))
    }
    override fun getMatrix(presentationTimeUs: Long) = Matrix()
    // a no-op when the input already has the configured size
    override fun isNoOp(inputWidth: Int, inputHeight: Int): Boolean = configure(inputWidth, inputHeight).run { width == inputWidth && height == inputHeight }
  }
}
