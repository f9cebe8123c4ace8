package com.rentaro.core.edit

import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.EmphasisStyle
import com.rentaro.core.model.TWord
import com.rentaro.core.model.TextOverrides

/**
 * Whether a project can be exported on the fast path, and if not, why it
 * needs the real render.
 */
object HdRender {

  /** The first effect in these overrides that the fast path cannot draw, or
   *  null when there is none. */
  fun fastPathBlocker(ov: TextOverrides?): String? {
    if (ov == null) return null
    if (ov.color?.mode == "gradient") return "gradient text"
    if (ov.background != null) return "caption background"
    if (ov.lineSpacing != null) return "line spacing"
    if (ov.wordSpacing != null) return "word spacing"
    if (!ov.align.isNullOrEmpty()) return "text alignment"
    if (ov.shadowLayers?.isNotEmpty() == true || ov.longShadow != null
      || ov.shadowOff == true) return "layered shadows"
    if (ov.strike == true) return "strike through"
    if (transformed(ov)) return "caption transform"
    if (blends(ov)) return "blend with the video"
    return null
  }

  /** A word needs the real render when it is scaled or hidden, or when its
   *  own override sets a time, text, animation or keyframes. */
  fun wordNeedsRender(w: TWord, style: CaptionStyle): Boolean {
    if (w.scale != 1f || w.hidden) return true
    val o = style.words[w.id] ?: return false
    return o.t != null || o.text != null || o.anim != null || !o.kf.isNullOrEmpty()
  }

  /**
   * Why this edit needs the real render: the first effect the fast path
   * cannot draw, or `null` when it can draw all of them.
   */
  fun reason(style: CaptionStyle, words: List<TWord>): String? {
    // Style-wide blockers are checked first, so their reason wins over any per-word or per-caption
    // one.
    fastPathBlocker(style.text)?.let { return it }
    // Caption overrides equal to TextOverrides.EMPTY are left out, so a caption with cleared text
    // settings does not force the real render.
    val lines = style.lines.values.mapNotNull { o -> o.text?.takeIf { it != TextOverrides.EMPTY } }
    if (words.any { wordNeedsRender(it, style) }) return "per word styling"
    val all = listOf(style.text) + lines
    // The style text already passed these checks above, so only a caption's own overrides can trip
    // them here.
    if (all.any { transformed(it) }) return "caption transform"
    if (all.any { blends(it) }) return "blend with the video"
    // Any per-caption recolor, emphasis or layout.
    val overrides = style.lines.values.any { o ->
      !o.accentColor.isNullOrEmpty() || !o.textColor.isNullOrEmpty()
        || o.emphasis != null && o.emphasis != EmphasisStyle()
        || !o.layoutMode.isNullOrEmpty() || !o.captionLines.isNullOrEmpty()
    }
    // Any remaining caption text override counts, even one the fast path could draw on its own.
    if (lines.isNotEmpty() || overrides) return "per caption styling"
    return null
  }

  /** Whether the overrides rotate, scale, mirror or curve the caption. */
  fun transformed(ov: TextOverrides?): Boolean =
    ov != null && (
      (ov.rotate ?: 0f) != 0f
        || (ov.scaleX ?: 1f) != 1f || (ov.scaleY ?: 1f) != 1f
        || !ov.mirror.isNullOrEmpty() || (ov.curve ?: 0f) != 0f
      )

  /** A blend mode other than `normal`; an empty one counts as normal. */
  fun blends(ov: TextOverrides?): Boolean =
    !ov?.blend.isNullOrEmpty() && ov?.blend != "normal"
}
