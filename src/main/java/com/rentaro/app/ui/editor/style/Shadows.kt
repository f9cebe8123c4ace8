/*
 * Builds the text-shadow section of a caption style editor: preset tiles that each replace every
 * shadow field at once, editors for an ordered stack of drop shadows, and a card for a separate
 * long shadow. All changes go through the caller's `write` callback as a transform of
 * `TextOverrides`. The editors treat `shadow` and `shadowLayers` as one list whose first item is
 * `shadow`. Every edit to that list rebuilds it and `setLayers` splits it back into the two
 * fields, so an edit never touches just one of them.
 */
package com.rentaro.app.ui.editor.style

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentaro.app.ui.design.Fonts
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r6
import com.rentaro.app.ui.design.r8
import com.rentaro.core.model.LongShadowCfg
import com.rentaro.core.model.ShadowCfg
import com.rentaro.core.model.TextOverrides
import com.rentaro.render.captions.style.StyleMath
import kotlin.math.roundToInt
import com.rentaro.core.model.toHex
import androidx.compose.ui.graphics.toArgb

/** Shadow presets; each one replaces all shadow fields. Glow and Retro use the accent colour. */
private fun presets(accent: String): List<Pair<String, (TextOverrides) -> TextOverrides>> = listOf(
  "Template" to { t -> t.copy(shadow = null, shadowLayers = null, longShadow = null, shadowOff = null) },
  "Off" to { t -> t.copy(shadow = null, shadowLayers = null, longShadow = null, shadowOff = true) },
  "Soft" to { t -> t.copy(shadow = ShadowCfg("#000000", 70f, 0f, 2f, 8f), shadowLayers = null, longShadow = null, shadowOff = null) },
  "Hard" to { t -> t.copy(shadow = ShadowCfg("#000000", 100f, 2f, 2f, 0f), shadowLayers = null, longShadow = null, shadowOff = null) },
  "Lifted" to { t ->
    t.copy(
      shadow = ShadowCfg("#000000", 45f, 0f, 2f, 3f), shadowLayers = listOf(ShadowCfg("#000000", 35f, 0f, 8f, 16f)),
      longShadow = null, shadowOff = null,
    )
  },
  "3D" to { t -> t.copy(shadow = null, shadowLayers = null, longShadow = LongShadowCfg("#000000", 85f, 45f, 6f), shadowOff = null) },
  "Glow" to { t ->
    t.copy(
      shadow = ShadowCfg(accent, 90f, 0f, 0f, 6f), shadowLayers = listOf(ShadowCfg(accent, 60f, 0f, 0f, 18f)),
      longShadow = null, shadowOff = null,
    )
  },
  "Retro" to { t ->
    t.copy(
      shadow = ShadowCfg(accent, 100f, 3f, 3f, 0f),
      shadowLayers = listOf(ShadowCfg("#000000", 50f, 3f, 6f, 10f)),
      longShadow = null, shadowOff = null,
    )
  },
)

/**
 * Splits a flat list back into the two fields: the first item goes to `shadow` and the rest to
 * `shadowLayers`, with null instead of an empty list. For example, [A, B, C] gives shadow=A and
 * layers=[B, C], [A] gives shadow=A and layers=null, and [] clears both. It leaves `longShadow`
 * alone but always clears `shadowOff`.
 */
private fun setLayers(write: ((TextOverrides) -> TextOverrides) -> Unit, list: List<ShadowCfg>) {
  write { it.copy(shadow = list.firstOrNull(), shadowLayers = list.drop(1).takeIf { rest -> rest.isNotEmpty() }, shadowOff = null) }
}

/**
 * Replaces only item `i` with `change(item)` and writes the whole list back. If `i` is out of
 * range, the list is rewritten unchanged.
 */
private fun setSh(list: List<ShadowCfg>, i: Int, write: ((TextOverrides) -> TextOverrides) -> Unit, change: (ShadowCfg) -> ShadowCfg) {
  val next = list.mapIndexed { idx, sh -> if (idx == i) change(sh) else sh }
  setLayers(write, next)
}

/**
 * Takes the current overrides and applies every user action by passing a transform to `write`,
 * never by changing `ov` directly. `textColor` is used only in the preset previews, and
 * `accentColor` only feeds the presets that use the accent colour.
 */
@Composable
fun ShadowControls(ov: TextOverrides, textColor: Color, accentColor: Color, write: ((TextOverrides) -> TextOverrides) -> Unit) {
  // Turns the accent into a hex string so it can sit in `ShadowCfg` like the fixed "#000000"
  // colours.
  val accent = toHex(accentColor.toArgb())
  Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    // Preset row
    presets(accent).chunked(4).forEach { row ->
      Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
        row.forEach { (key, patch) ->
          val active = patch(ov).shadowFields() == ov.shadowFields()
          Column(
            modifier = Modifier.weight(1f).clip(r8)
              .background(if (active) W.Amber500.a(.10f) else W.white(.02f))
              .border(1.dp, if (active) W.Amber400.a(.5f) else W.white(.07f), r8)
              .press(shape = r8) { write(patch) }.padding(vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
          ) {
            Box(Modifier.size(44.dp, 28.dp).clip(r6).background(Color(0xFF7D828C)), contentAlignment = Alignment.Center) {
              // Previews the result of applying the preset to the current overrides, not the
              // preset alone. The lambda multiplies each value it is given by 0.75, so 8 becomes
              // 6. A null result is treated as no shadows.
              val sh = StyleMath.textShadows(patch(ov)) { it * 0.75f }
                .orEmpty()
              // multi-layer stack + real offset/blur/colour.
              val density = LocalDensity.current.density
              val base = TextStyle(
                color = textColor,
                fontSize = 17.sp, fontWeight = FontWeight(800), fontFamily = Fonts.geist, lineHeight = 17.sp,
              )
              // A `TextStyle` holds only one `Shadow`, so each layer is drawn as its own "Aa"
              // stacked in the centred Box.
              if (sh.isEmpty()) { Text("Aa", style = base) } else {
                // The list is drawn in reverse, so the first shadow is drawn last and ends up on
                // top. `Shadow` takes pixels, so values are multiplied by density. At density 2, x
                // = 3 becomes a 6px offset.
                sh.asReversed().forEach { ss ->
                  Text("Aa", style = base.copy(shadow = Shadow(
                    color = Color(ss.color), offset = Offset(ss.x * density, ss.y * density), blurRadius = ss.blur * density,
                  )))
                }
              }
            }
            T(key, 9.5f, color = if (active) W.Amber300 else W.Zinc500)
          }
        }
      }
    }

    // While shadows are switched off, only the preset row is shown. Choosing any preset other than
    // "Off" brings the editors back.
    if (ov.shadowOff != true) {
      // Flattens the fields into one ordered list. Index 0 is always `shadow` when it is present.
      val list = listOfNotNull(ov.shadow) + (ov.shadowLayers ?: emptyList())
      list.forEachIndexed { i, sh ->
        LayerCard {
          Row(horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            // With a single shadow the heading has no number; otherwise shadows are numbered from
            // 1.
            SubHead(if (list.size == 1) "Drop shadow" else "Shadow ${i + 1}")
            // Removing item 0 promotes the next item into `shadow` through `setLayers`. Removing
            // the last remaining item clears both fields.
            T("Remove", 10f, W.Zinc600, modifier = Modifier.press { setLayers(write, list.filterIndexed { idx, _ -> idx != i }) })
          }
          ColorField("Color", sh.hex, opacity = sh.opacity, onOpacity = { o -> setSh(list, i, write) { it.copy(opacity = o) } },
            onChange = { h -> setSh(list, i, write) { it.copy(hex = h) } })

          // Converts the x/y offset into a pair of distance (`first`) and angle (`second`). This
          // lets the slider and the dial each change one of them while keeping the other.
          val dist = StyleMath.shadowPolar(sh.x, sh.y)
          // The slider position is capped at its 40 maximum, while the distance itself is still
          // passed to the row uncapped.
          SliderRow("Distance", minOf(40f, dist.first), 0f, 40f, 0.5f, dist.first,
            format = { trimNum(it) }, resettable = false,
            onChange = { d -> val xy = StyleMath.shadowXY(d, dist.second); setSh(list, i, write) { it.copy(x = xy.first, y = xy.second) } })
          // Turning the dial uses a distance of at least 2. Without this, a shadow with x = y = 0
          // would stay at 0,0 for every angle.
          DirectionDial(dist.second, null, onChange = { deg -> val xy = StyleMath.shadowXY(maxOf(dist.first, 2f), deg); setSh(list, i, write) { it.copy(x = xy.first, y = xy.second) } })
          SliderRow("Blur", sh.blur, 0f, 60f, 1f, sh.blur, format = { it.roundToInt().toString() }, resettable = false,
            onChange = { b -> setSh(list, i, write) { it.copy(blur = b) } })
          Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            NumField("X", sh.x, "px", -40f, 40f, 1, onChange = { v -> setSh(list, i, write) { it.copy(x = v) } })
            NumField("Y", sh.y, "px", -40f, 40f, 1, onChange = { v -> setSh(list, i, write) { it.copy(y = v) } })
          }
        }
      }
      // At most 5 shadows can be added. The first one added gets a tighter default than the ones
      // after it.
      if (list.size < 5) {
        OutlineButton(if (list.isEmpty()) "+ Add a drop shadow" else "+ Add another shadow", onClick = {
          setLayers(write, list + if (list.isEmpty()) ShadowCfg("#000000", 80f, 0f, 3f, 8f) else ShadowCfg("#000000", 35f, 0f, 8f, 16f))
        })
      }
      val lsh = ov.longShadow
      // Turning the toggle on always resets the long shadow to the same defaults as the "3D"
      // preset. Turning it off drops the long shadow completely.
      ToggleRow("3D long shadow", lsh != null, onChange = { on ->
        write { it.copy(longShadow = if (on) LongShadowCfg("#000000", 85f, 45f, 6f) else null, shadowOff = null) }
      })
      if (lsh != null) {
        LayerCard {
          // Every edit below copies `lsh` as it was read when this was composed and replaces the
          // whole `longShadow` with that copy.
          ColorField("Color", lsh.hex, opacity = lsh.opacity, onOpacity = { o -> write { it.copy(longShadow = lsh.copy(opacity = o)) } },
            onChange = { h -> write { it.copy(longShadow = lsh.copy(hex = h)) } })
          // The length can be reset to 6, which matches the default set by the toggle.
          SliderRow("Length", lsh.length, 1f, 30f, 0.5f, 6f, format = { trimNum(it) },
            onReset = { write { it.copy(longShadow = lsh.copy(length = 6f)) } },
            onChange = { len -> write { it.copy(longShadow = lsh.copy(length = len)) } })
          DirectionDial(lsh.angle, 45f, onChange = { ang -> write { it.copy(longShadow = lsh.copy(angle = ang)) } })
          // Switching fade off stores null instead of false, so only true is ever written.
          ToggleRow("Fade out", lsh.fade == true, onChange = { f -> write { it.copy(longShadow = lsh.copy(fade = if (f) true else null)) } })
        }
      }
    }
  }
}

/**
 * Lists the four fields that presets replace, so that comparing two lists tells whether a preset's
 * result matches the current state.
 */
private fun TextOverrides.shadowFields(): List<Any?> = listOf(shadow, shadowLayers, longShadow, shadowOff)
