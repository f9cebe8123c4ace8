package com.rentaro.render.edit

import com.rentaro.core.model.Keyframe
import com.rentaro.core.model.Kf
import com.rentaro.core.model.Overlay

/**
 * PiP frame settings: rounded corners, a border ring, a drop shadow, a card fill and a crop.
 *
 * Crop values are fractions of the source (percent clamped to 0..45, divided by 100); radius is
 * clamped to 0..50 and border to 0..60.
 */
data class PipFrame(
  /** crop.left/top/right/bottom as fractions of the source (already clamped). */
  val crop: FloatArray = floatArrayOf(0f, 0f, 0f, 0f),
  /** Corner radius, 0..50. */
  val radius: Float = 0f,
  /** Border ring thickness (0..60) and its color. */
  val border: Float = 0f,
  val borderColor: Int = 0xFFFFFFFF.toInt(),
  val shadow: Boolean = false,
  /** Draw the card fill behind the video. */
  val card: Boolean = false,
) {
  /**
   * Crop is compared by content, because a data class would compare the FloatArray by reference.
   */
  override fun equals(other: Any?): Boolean =
    other is PipFrame && other.crop.contentEquals(crop) && other.radius == radius && other.border == border &&
      other.borderColor == borderColor && other.shadow == shadow && other.card == card

  /**
   * Hashes only crop and radius, which equal frames always share, so this stays consistent with
   * equals.
   */
  override fun hashCode(): Int = crop.contentHashCode() * 31 + radius.hashCode()

  /**
   * This frame with its keyframed radius, border and crop channels evaluated at time [t]; unchanged
   * when none of those channels is keyed.
   */
  fun keyed(kf: Map<String, List<Keyframe>>?, t: Long): PipFrame {
    // A null map or one with no frame channel returns this same instance without allocating.
    if (kf == null || kf.keys.intersect(KEYS).isEmpty()) return this
    // The static value is the fallback. Crop is stored as a fraction, so it is scaled back to
    // percent first. For example, 0.1 falls back to 10, and a keyed 60 clamps to 45 and becomes
    // 0.45.
    fun v(key: String, fb: Float) = Kf.at(kf[key], t, fb)
    return copy(
      crop = floatArrayOf(
        v("cropL", crop[0] * 100f).coerceIn(0f, 45f) / 100f,
        v("cropT", crop[1] * 100f).coerceIn(0f, 45f) / 100f,
        v("cropR", crop[2] * 100f).coerceIn(0f, 45f) / 100f,
        v("cropB", crop[3] * 100f).coerceIn(0f, 45f) / 100f,
      ),
      radius = v("radius", radius).coerceIn(0f, 50f),
      border = v("border", border).coerceIn(0f, 60f),
    )
  }

  companion object {
    /** Keyframe channels that change the frame over time. */
    val KEYS = setOf("radius", "border", "cropL", "cropR", "cropT", "cropB")
    const val CARD_RADIUS = 0.04f
    const val DESIGN_W = 1000f

    /**
     * True if any static setting or any keyed frame channel is present. borderColor alone does not
     * count.
     */
    fun wanted(o: Overlay): Boolean =
      o.radius > 0f || o.border > 0f || o.shadow || o.backdrop ||
        o.cropL > 0f || o.cropR > 0f || o.cropT > 0f || o.cropB > 0f ||
        (o.kf?.keys?.intersect(KEYS)?.isNotEmpty() == true)

    /**
     * Percents are clamped before dividing: cropL 60 becomes 0.45 and a negative value becomes 0.
     */
    fun of(o: Overlay) = PipFrame(
      crop = floatArrayOf(
        o.cropL.coerceIn(0f, 45f) / 100f,
        o.cropT.coerceIn(0f, 45f) / 100f,
        o.cropR.coerceIn(0f, 45f) / 100f,
        o.cropB.coerceIn(0f, 45f) / 100f,
      ),
      radius = o.radius.coerceIn(0f, 50f),
      border = o.border.coerceIn(0f, 60f),
      borderColor = o.borderColor,
      shadow = o.shadow,
      card = o.backdrop,
    )

    // Shadow blur sigma, vertical offset and alpha.
    const val SHADOW_SIGMA = 30f
    const val SHADOW_DY = 18f
    const val SHADOW_A = 0.45f
  }
}
