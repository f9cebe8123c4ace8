/*
 * Draws one AI tool card and handles taps on its header. All cards share the state in `AiTools`.
 * `tools.open` holds the single open card id, so opening one card closes the others, and
 * `tools.message` shows only under the card whose id it names. A header tap goes to
 * `onToolCardClick`, which either toggles `tools.open` or runs the card's action.
 */
package com.rentaro.app.ui.editor.sheets

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.common.LoaderSpin
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R12
import com.rentaro.app.ui.design.R6
import com.rentaro.app.ui.design.R8
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.aitools.AiCard
import com.rentaro.app.ui.editor.aitools.AiTools

private val R4 = RoundedCornerShape(4.dp)

// One tool's card: a tappable header, an optional "Turn off" button and, when open, the card's body
// and the latest message for this card.
@Composable
internal fun ToolCard(tools: AiTools, card: AiCard) {
  // A card counts as expanded only if it also has a body, so a body-less card whose id sits in
  // `tools.open` still renders collapsed.
  val expanded = tools.open == card.id && card.body != null
  // `disabled` holds a reason string: when it is non-null, the header stops taking presses, the
  // icon dims and the reason replaces the description.
  val isDisabled = card.disabled != null
  Column(modifier = Modifier.fillMaxWidth().clip(R12).background(W.white(if (expanded) 0.04f else 0.03f)).border(1.dp,
      if (expanded) W.amber400.a(0.3f) else W.white(0.07f), R12)) { Row(verticalAlignment =
      Alignment.CenterVertically) {
      // The current `expanded` value goes to the click handler, which needs it to decide whether
      // this tap opens or closes the card.
      Row(modifier = Modifier.weight(1f).press(!isDisabled, pressedBg = W.white(0.03f), shape = R12,
          onClick = { onToolCardClick(card, tools, expanded) }).padding(horizontal = 10.dp, vertical = 8.dp),
          horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
          // While `busy`, a spinner takes the icon's place; `on` tints both the box and the glyph
          // amber.
          Box(modifier = Modifier.size(32.dp).alpha(if (isDisabled) 0.5f else 1f).clip(R8).background(
              if (card.on) W.amber500.a(0.2f) else W.white(0.06f)), contentAlignment =
              Alignment.Center) { if (card.busy)
          LoaderSpin(16.dp, if (card.on) W.amber300 else W.zinc300) else
          Lucide(card.icon, size = 16.dp, color = if (card.on) W.amber300 else
          W.zinc300) }
          Column(modifier = Modifier.weight(1f)) {
              Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment =
                  Alignment.CenterVertically) {
              T(card.name, 12f,
                  if (isDisabled) W.zinc400 else W.white,
                  Wt.semibold,
                  Modifier.weight(1f, fill = false),
                  maxLines = 1)
              // The badge shows `note` when it is set and falls back to "On".
              if (card.on) Box(
                  modifier = Modifier.clip(R4).background(W.amber500.a(0.2f))
                      .padding(horizontal = 6.dp, vertical = 1.dp)) {
                  T(card.note ?: "On", 9.5f, W.amber200, Wt.semibold, maxLines = 1)
              }
            }
              // When a disabled reason is set, it replaces the description and is drawn in amber
              // so it stands out.
              T(card.disabled ?: card.desc, 10.5f, if
                  (isDisabled) W.amber200.a(0.8f) else W.zinc500, leading = 1.375f)
          }
          if (card.chevron) {
              // The chevron animates over 150 ms from -90° (pointing sideways) when collapsed to
              // 0° (pointing down) when expanded.
              val chevAngle by animateFloatAsState(if (expanded) 0f else -90f, tween(150),
                  label = "chev")
              Lucide("ChevronDown", size = 14.dp, color = W.zinc500,
                  modifier = Modifier.rotate(chevAngle))
          }
      }
        // The local copy lets the null check narrow the type, so `onOff` can be passed as a
        // non-null `onClick`. The "Turn off" button sits outside the header's press area and does
        // not depend on `disabled`.
        val onOff = card.onOff
        if (card.on && onOff != null) Box(modifier = Modifier.padding(end = 8.dp).height(28.dp)
            .surface(W.white(0.04f), W.white(0.1f), R6).press(shape = R6, onClick = onOff)
            .padding(horizontal = 8.dp), contentAlignment = Alignment.Center) {
            T("Turn off", 10.5f, W.zinc300, Wt.semibold, maxLines = 1)
        }
    }
      if (expanded) Column(modifier = Modifier.padding(start = 10.dp, top = 0.dp, end = 10.dp, bottom =
          10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
          card.body?.invoke()
          // Only a message whose id matches this card is shown; `error` picks red, otherwise
          // green.
          tools.message?.takeIf { it.id == card.id }?.let {
              T(it.text, 10.5f, if (it.error) W.red300 else W.emerald300,
                  modifier = Modifier.padding(start = 0.dp, top = 4.dp, end = 0.dp, bottom = 0.dp),
                  leading = 1.5f)
          }
      }
    }
}

/** A tap on a card's header: a card with a body opens (or, [expanded], closes); one without runs. */
internal fun onToolCardClick(card: AiCard, tools: AiTools, expanded: Boolean) {
    // For a body card with id "x", a collapsed tap sets `open` to "x" and an expanded tap sets it
    // to null. A body-less card calls `onRun`, or does nothing if it is null, and leaves `open`
    // unchanged.
    if (card.body != null) tools.open = if (expanded) null else card.id else card.onRun?.invoke()
}
