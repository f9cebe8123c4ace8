/*
 * Holds the catalogue of retouch items and skin tones, and reads a Beauty setting back as numbers.
 * Every lookup goes through value(), which first checks that the key is known and that its section
 * is not switched off. In single mode it then prefers a face's own value, and otherwise falls back
 * to the shared map. uniforms() and shape() build on value() for colour and shape keys, and on()
 * reports whether any effect is active.
 */
package com.rentaro.core.ai

import com.rentaro.core.model.Beauty

/** AI beauty / retouch: the 0-100 colour and shape parameters, per-face values
 *  with per-section off switches, skin tone definitions and the Auto preset. */
object Retouch {
  class Item(val key: String, val label: String, val min: Float, val max: Float,
             val def: Float = 0f, val global: Boolean = false)
  class Tone(val id: String, val label: String, val dL: Double, val dH: Double,
             val dS: Double, val cool: Double = 0.0, val h: Float, val s: Float, val l: Float)

  val SKIN = listOf(
    Item("clear", "Clear", 0f, 100f, 50f, true), Item("smooth", "Smooth", 0f, 100f),
    Item("whitening", "Whitening", 0f, 100f, 0f, true),
    Item("blemishes", "Clear blemishes", 0f, 100f), Item("dewrinkle", "Dewrinkle", 0f, 100f),
    Item("even", "Even", 0f, 100f), Item("smileLines", "Smile lines", 0f, 100f),
    Item("darkCircles", "Dark circles", 0f, 100f))
  val EYES = listOf(Item("brightEye", "Bright Eye", 0f, 100f))
  val MOUTH = listOf(Item("teeth", "White teeth", 0f, 100f))
  val COLOR_ITEMS = SKIN + EYES + MOUTH
  /**
   * Shape items take the default of 0 and are never global, so single mode can give them per-face
   * values.
   */
  val SHAPE_ITEMS = Reshape.ITEMS.map { Item(it.key, it.label, it.min, it.max) }
  val ALL_ITEMS = COLOR_ITEMS + SHAPE_ITEMS

  val TONES = listOf(
    Tone("pink", "Pinkish", 0.064, -1.7, 0.0, 0.0, 20.6f, 42f, 73.8f),
    Tone("warm_white", "Warm white", 0.075, 0.0, 0.12, 0.0, 24f, 49.2f, 69f),
    Tone("natural", "Natural", 0.017, 3.4, 0.0, 0.0, 30.8f, 42f, 60f),
    Tone("wheat", "Wheatish", -0.044, 1.5, 0.14, 0.0, 27f, 50.4f, 50.9f),
    Tone("honey", "Honey", -0.077, 1.0, 0.04, 0.0, 26f, 44.4f, 43.4f),
    Tone("golden", "Golden", -0.034, 2.5, 0.16, 0.0, 29f, 51.6f, 40.5f),
    Tone("tan", "Tan", -0.096, 1.5, 0.06, 0.0, 27f, 45.6f, 31.2f),
    Tone("bronze", "Bronze", -0.097, 2.5, 0.18, 0.0, 29f, 52.8f, 25.7f),
    Tone("deep", "Deep", -0.124, -1.0, -0.12, 0.4, 22f, 34.8f, 18.6f))

  // A one-tap good default: light skin, eye and teeth work applied to all faces.
  val AUTO = Beauty(
    mode = "multi",
    all = mapOf("clear" to 50f, "smooth" to 45f, "whitening" to 15f,
      "darkCircles" to 35f, "brightEye" to 25f, "teeth" to 35f),
  )

  fun item(key: String) = ALL_ITEMS.firstOrNull { it.key == key }
  /**
   * Unknown keys also land in "features", so that section's off switch zeroes them too.
   */
  fun section(key: String) = if (SKIN.any { it.key == key } || Reshape.SKIN.any { it.key == key }) "skin"
    else if (Reshape.GROUPS[0].items.any { it.key == key }) "face" else "features"

  /** In single mode, non-global items read the face's own value first; otherwise the shared value. */
  fun value(b: Beauty?, key: String, faceId: Int? = null): Float {
    b ?: return 0f
    val item = item(key) ?: return 0f
    if (b.off[section(key)] == true) return 0f
    // For example, "smooth" in single mode reads faces["2"]["smooth"] for face 2. "clear" is
    // global, so it always reads the shared value.
    if (!item.global && b.mode == "single" && faceId != null) b.faces[faceId.toString()]?.get(key)?.let { return it }
    b.all[key]?.let { return it }
    return 0f
  }

  fun on(b: Beauty?): Boolean {
    b ?: return false
    // Negative values count as engaged too, since only exact zero is treated as off.
    fun any(m: Map<String, Float>?) = m?.values?.any { it != 0f } == true
    return any(b.all) || b.faces.values.any { any(it) } ||
      (b.tone?.degree ?: 0f) > 0f || MakeupData.engaged(b) || Body.on(b.body)
  }

  /** Colour item values scaled to 0..1. */
  fun uniforms(b: Beauty?, faceId: Int? = null) =
    COLOR_ITEMS.associate { it.key to (value(b, it.key, faceId) / 100f) }

  fun shape(b: Beauty?, faceId: Int?): Map<String, Float> {
    val out = mutableMapOf<String, Float>()
    // Zero values are left out, so the map holds only active shape keys.
    SHAPE_ITEMS.forEach { val v = value(b, it.key, faceId); if (v != 0f) out[it.key] = v }
    return out
  }
}
