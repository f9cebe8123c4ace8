package com.rentaro.render.captions.templates

import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.engine.Fonts
import com.rentaro.render.captions.engine.RowBox
import com.rentaro.render.captions.engine.RowTemplate
import com.rentaro.render.captions.engine.WordLook

/**
 * Montserrat 700 at 19 px in purple (or the user's text colour), with the
 * accent colour on emphasised words.
 */
class DevinJathoLayer(
  lines: List<ResolvedLine>, style: CaptionStyle, w: Int, h: Int,
) : RowTemplate(lines, style, w, h) {

  /**
   * This ARGB literal exceeds Int range as a Long, hence toInt.
   */
  private val PURPLE = 0xFFA34EFF.toInt()

  private fun styleOf(w: TWord, px: Float) = WordLook(
    Fonts.MONTSERRAT, 700, px,
    accentOnEmphasis(w, userText ?: PURPLE), true,
  )

  override fun prepare(line: ResolvedLine): Any {
    val px = sz(19f)
    // every word is measured with the same style it is painted with
    val fit = phraseRowFit(line, 6f, { styleOf(line.words[it], px) }, { styleOf(line.words[it], px) })
    // The fit only shrinks, so short lines keep the base size.
    return if (fit < 1f) fitPx(px, fit) else px
  }
  override fun rowBox(line: ResolvedLine, prep: Any, t: Double) = RowBox(6f, wraps = twoLines, maxFrac = .90f)

  /**
   * The word's own scale multiplies the prepared size.
   */
  override fun look(line: ResolvedLine, prep: Any, k: Int, w: TWord, t: Double) =
    styleOf(w, prep as Float * w.scale)

  /**
   * Appearance never depends on t, so one key serves every frame.
   */
  override fun stateKey(i: Int, line: ResolvedLine, t: Double) = 0L

}
