/*
 * Builds the Look inspector's contents: a Basic section of grouped sliders, an HSL band editor, a
 * per-channel tone curve editor and a set of colour wheels. Every panel reads from a LookSettings,
 * with null read as a default LookSettings, and reports each edit as a whole new look through
 * onChange. When a Keyer is present, the shown values come from keyer.value and slider edits go
 * through keyer.change, whose callback writes the base look. Wheel edits on keyed wheels instead
 * build keyframes with Kf.set and hand them to keyer.write. The curve box and the wheel pass their
 * pointer handling to curveBoxGesture and colorWheelGesture, giving them rememberUpdatedState
 * holders.
 */
package com.rentaro.app.ui.editor.inspect

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.R6
import com.rentaro.app.ui.design.R8
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.core.model.Kf
import com.rentaro.core.model.LookKeys
import com.rentaro.core.model.LookSettings
import com.rentaro.core.model.Looks
import com.rentaro.core.model.Wheel
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.round
import kotlin.math.roundToInt
import kotlin.math.sin
import com.rentaro.app.ui.editor.style.SliderRow

/** The per-section content of the Look inspector card. */
@Composable
fun LookPanel(
  look: LookSettings?,
  section: String,
  keyer: Keyer?,
  onChange: (LookSettings?) -> Unit,
) {
  // A null look is read as a default LookSettings, so every panel reads its values from it and
  // builds its edits on top of it.
  val v = look ?: LookSettings()
  // Any section id other than basic, hsl or curves, "wheels" included, falls through to the wheels
  // panel.
  when (section) {
    "basic" -> Column {
      Looks.GROUPS.forEach { (group, keys) ->
        val active = keys.any { abs(v.get(it)) > 0.001f }
        val action: (@Composable () -> Unit)? =
          if (group == "Light" && !v.isEmpty) ({
            T(
              "Reset all",
              10f,
              W.zinc400,
              modifier = Modifier.press { onChange(null) }.padding(4.dp),
            )
          }) else null
        Section(group, trailing = action) {
          Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            keys.forEach { key ->
              val one = key in Looks.ONE_WAY
              val raw = v.get(key)
              // With a keyer, its value for the key replaces the stored one; without a keyer, the
              // stored raw value is shown.
              val value = keyer?.value(key, raw) ?: raw
              KfSlider(
                label = Looks.LABEL.getValue(key),
                value = value,
                min = if (one) 0f else -100f,
                max = 100f,
                step = 1f,
                default = 0f,
                format = { n -> "${n.roundToInt()}" },
                onChange = { n ->
                  if (keyer != null) keyer.change(key, n) { nv -> onChange(v.with(key, nv).orNull()) }
                  else onChange(v.with(key, n).orNull())
                },
                kf = keyer?.state(key, v.get(key)),
              )
            }
          }
        }
      }
    }
    "hsl" -> HslPanel(v, keyer, onChange)
    "curves" -> CurvesPanel(v, keyer, onChange)
    else -> WheelsPanel(v, keyer, onChange)
  }
}

/** Sub-tab ids and labels for the Look section; a dot marks the tabs that hold active edits. */
fun lookSubTabs(l: LookSettings?): List<Pair<String, String>> {
  // A null look leaves all three flags false. A wheel counts as active only when its amt or luma
  // is nonzero, so a hue alone adds no dot.
  val hslActive = l?.hsl?.values?.any { it.any { x -> x != 0f } } == true
  val curvesActive = l?.curves?.isNotEmpty() == true
  val wheelsActive = l?.wheels?.values?.any { it.amt != 0f || it.luma != 0f } == true
  return listOf(
    "basic" to "Basic",
    "hsl" to "HSL${if (hslActive) " •" else ""}",
    "curves" to "Curves${if (curvesActive) " •" else ""}",
    "wheels" to "Color wheel${if (wheelsActive) " •" else ""}",
  )
}

/**
 * Shows one swatch per band to pick the edited band, three gradient rows for that band's hue,
 * saturation and lightness, and reset links.
 */
@Composable
private fun HslPanel(
  l: LookSettings,
  keyer: Keyer?,
  onChange: (LookSettings?) -> Unit,
) {
  // The picked band is saveable, so it survives recomposition and restored state; it starts on
  // red.
  var band by rememberSaveable { mutableStateOf("red") }
  // A band with no stored list reads as three zeros, indexed 0 hue, 1 saturation, 2 lightness.
  val b = l.hsl[band] ?: listOf(0f, 0f, 0f)
  Column(modifier = Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
    Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
      Looks.HSL_BANDS.forEach { id ->
        val sw = Color(Looks.HSL_BAND_COLOR.getValue(id).toLong())
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
          Box(
            modifier =
              Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(sw)
                .border(
                  width = 2.dp,
                  color = if (band == id) W.white else Color.Transparent,
                  shape = CircleShape,
                )
                .press { band = id },
          )
          // The small dot under a swatch marks a band that holds any nonzero channel.
          val dotColor =
            if (l.hsl[id]?.any { x -> x != 0f } == true) W.white else Color.Transparent
          Box(modifier = Modifier.padding(top = 3.dp).size(4.dp).clip(CircleShape).background(dotColor))
        }
      }
    }
    // The hue row's gradient spans the band hue ±40°. For a band hue of 0, the left stop is
    // hsv(-40), which wraps to 320.
    val h = Looks.HSL_BAND_HUE.getValue(band).toFloat()
    val bc = Color(Looks.HSL_BAND_COLOR.getValue(band).toLong())
    GradientRow(
      "Hue",
      keyer?.value(LookKeys.hsl(band, 0), b[0]) ?: b[0],
      listOf(hsv(h - 40f), bc, hsv(h + 40f)),
      keyer?.state(LookKeys.hsl(band, 0), b[0]),
    ) { n -> changeHsl(keyer, band, b, l, onChange, 0, n) }
    GradientRow(
      "Saturation",
      keyer?.value(LookKeys.hsl(band, 1), b[1]) ?: b[1],
      listOf(Color(0xFF7C7C7C), bc),
      keyer?.state(LookKeys.hsl(band, 1), b[1]),
    ) { n -> changeHsl(keyer, band, b, l, onChange, 1, n) }
    GradientRow(
      "Lightness",
      keyer?.value(LookKeys.hsl(band, 2), b[2]) ?: b[2],
      listOf(Color.Black, bc, Color.White),
      keyer?.state(LookKeys.hsl(band, 2), b[2]),
    ) { n -> changeHsl(keyer, band, b, l, onChange, 2, n) }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
      // Reset for the band appears only when that band is actually stored in the look.
      if (l.hsl[band] != null) {
        T(
          "Reset $band",
          10.5f,
          W.zinc400,
          modifier = Modifier.press { onChange(l.copy(hsl = l.hsl - band).orNull()) },
        )
      }
      if (l.hsl.isNotEmpty()) {
        T(
          "Reset all",
          10.5f,
          W.zinc400,
          modifier = Modifier.press { onChange(l.copy(hsl = emptyMap()).orNull()) },
        )
      }
    }
  }
}

/** Routes an HSL channel change through the keyer when there is one, else writes it straight into the look. */
private fun changeHsl(
  keyer: Keyer?,
  band: String,
  b: List<Float>,
  l: LookSettings,
  onChange: (LookSettings?) -> Unit,
  i: Int,
  n: Float,
) {
  // The keyer's callback passes the value on to setHsl, which still uses the band list and look
  // captured when this call was made.
  if (keyer != null) {
    keyer.change(LookKeys.hsl(band, i), n) { v -> setHsl(b, l, onChange, band, i, v) }
    return
  }
  setHsl(b, l, onChange, band, i, n)
}

/** Writes one HSL channel into the band and reports the new look; an all-zero band is dropped. */
private fun setHsl(
  b: List<Float>,
  l: LookSettings,
  onChange: (LookSettings?) -> Unit,
  band: String,
  i: Int,
  n: Float,
) {
  // Works on a copy so the stored list is not changed in place. For example, b=[0,20,0] with i=1
  // and n=0 gives all zeros, so the band is removed from the map instead of being stored.
  val v = b.toMutableList().also { it[i] = n }
  val hsl = if (v.any { it != 0f }) l.hsl + (band to v) else l.hsl - band
  onChange(l.copy(hsl = hsl).orNull())
}

/**
 * Builds a gradient stop for a hue at fixed saturation 0.85 and value 0.95.
 */
private fun hsv(h: Float): Color {
  // The double modulo wraps any hue into 0..360: -40 % 360 is -40, plus 360 gives 320; 400 gives
  // 40.
  val hue = ((h % 360f) + 360f) % 360f
  return Color.hsv(hue, 0.85f, 0.95f)
}

/**
 * One labelled row with a -100..100 track painted with the given stops, an integer readout and,
 * when a keyframe state is given, keyframe buttons.
 */
@Composable
private fun GradientRow(
  label: String,
  value: Float,
  stops: List<Color>,
  kf: KfState? = null,
  onChange: (Float) -> Unit,
) {
  Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
    T(label, 11f, W.zinc400, modifier = Modifier.width(74.dp), maxLines = 1)
    // Track values are rounded to whole numbers before they reach onChange.
    RangeTrack(
      value = value,
      min = -100f,
      max = 100f,
      onChange = { onChange(it.roundToInt().toFloat()) },
      modifier = Modifier.weight(1f),
      color = W.white,
      colors = stops,
    )
    ValuePill("${value.roundToInt()}", width = 40.dp)
    if (kf != null) KfButtons(kf, label, null)
  }
}

/**
 * Edits a tone curve for the RGB, red, green or blue channel, plus a strength slider and reset
 * links.
 */
@Composable
private fun CurvesPanel(
  l: LookSettings,
  keyer: Keyer?,
  onChange: (LookSettings?) -> Unit,
) {
  // The index picks from both chans and cols, so it must stay within 0..3.
  var channel by rememberSaveable { mutableIntStateOf(0) }
  val chans = listOf("all", "r", "g", "b")
  val ch = chans[channel]
  val cols = listOf(W.white, Color(0xFFF87171), Color(0xFF4ADE80), Color(0xFF60A5FA))
  // A channel with no stored curve is drawn as the identity line from (0,0) to (1,1).
  val curve = l.curves[ch] ?: listOf(listOf(0f, 0f), listOf(1f, 1f))
  // Kept as updated state so CurveBox always calls the lambda holding the current look and
  // channel. A curve is stored, sorted by x, only if it has at least two points and one lies 0.004
  // or more off the diagonal. For example, [[0,0],[0.5,0.502],[1,1]] differs by only 0.002, so the
  // channel is removed.
  val setCurve by rememberUpdatedState({ pts: List<List<Float>> ->
    val custom = pts.size >= 2 && pts.any { abs(it[0] - it[1]) >= 0.004f }
    onChange(
      l.copy(curves = if (custom) l.curves + (ch to pts.sortedBy { it[0] }) else l.curves - ch).orNull(),
    )
  })
  Column(modifier = Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    // The channel labels get a dot when that channel has a stored curve.
    SegSm(chans.mapIndexed { i, key -> listOf("RGB", "Red", "Green", "Blue")[i] + (if (key in l.curves) " •" else "") }, channel) { channel = it }
    CurveBox(curve, cols[channel]) { setCurve(it) }
    Row(verticalAlignment = Alignment.CenterVertically) {
      Help("Tap or click to add a point, drag it, tap it twice to remove it.", modifier = Modifier.weight(1f))
      T(
        "Reset",
        10f,
        W.zinc400,
        modifier = Modifier.press { onChange(l.copy(curves = l.curves - ch).orNull()) }.padding(4.dp),
      )
    }
    // Strength is offered only once at least one curve exists, either keyed through cv_amt or
    // written straight into the look.
    if (l.curves.isNotEmpty()) {
      if (keyer != null) {
        KfSlider(
          label = "Strength",
          value = keyer.value("cv_amt", l.curvesAmt),
          min = 0f,
          max = 100f,
          step = 1f,
          default = 100f,
          format = { v -> "${v.roundToInt()}%" },
          onChange = { v: Float -> keyer.change("cv_amt", v) { nv -> onChange(l.copy(curvesAmt = nv)) } },
          kf = keyer.state("cv_amt", l.curvesAmt),
        )
      } else {
        SliderRow(
          "Strength",
          l.curvesAmt,
          0f,
          100f,
          step = 1f,
          default = 100f,
          format = { v -> "${v.roundToInt()}%" },
          onChange = { onChange(l.copy(curvesAmt = it)) },
        )
      }
      // Clears every channel's curve and puts strength back to 100.
      T(
        "Reset the curves",
        10.5f,
        W.zinc400,
        modifier = Modifier.press { onChange(l.copy(curves = emptyMap(), curvesAmt = 100f).orNull()) },
      )
    }
  }
}

/**
 * Draws an editable square curve plot; taps and drags are read by curveBoxGesture, which gets the
 * points and callback through state holders.
 */
@Composable
private fun CurveBox(
  points: List<List<Float>>,
  color: Color,
  onPoints: (List<List<Float>>) -> Unit,
) {
  // pointerInput(Unit) never restarts, so the gesture code reads the latest points and callback
  // through these holders.
  val ptsState = rememberUpdatedState(points)
  val setState = rememberUpdatedState(onPoints)
  // Tap bookkeeping kept across gestures, so a second tap on a point can be told apart.
  val tapCycle = remember { LongArray(2) { if (it == 1) -1L else 0L } }
  val input =
    Modifier
      .fillMaxWidth()
      .aspectRatio(1f)
      .surface(
        bg = W.black(0.5f),
        border = W.white(0.08f),
        shape = R8,
      )
      .pointerInput(Unit) { awaitEachGesture { curveBoxGesture(tapCycle, ptsState, setState) } }
  // Draws in order a 4×4 grid, the dashed identity diagonal, the sampled curve and a dot per
  // control point.
  Canvas(
    modifier = input,
    onDraw = {
      val s = size.width
      for (k in 1..3) {
        // Grid lines fall at quarters of the side; with s=400 they sit at 100, 200 and 300.
        val p = s * k / 4f
        drawLine(W.white(0.06f), Offset(p, 0f), Offset(p, s), strokeWidth = 1f)
        drawLine(W.white(0.06f), Offset(0f, p), Offset(s, p), strokeWidth = 1f)
      }
      drawLine(
        W.white(0.12f),
        Offset(0f, s),
        Offset(s, 0f),
        strokeWidth = 1f,
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f)),
      )
      val path = Path()
      for (i in 0..100) {
        // The curve is sampled at 101 evenly spaced x values. y is flipped because canvas y grows
        // downward, so y=1 lands at the top.
        val u = i / 100.0
        val y = Looks.curveAt(points, u)
        val px = u * s
        val py = (1 - y) * s
        if (i == 0) path.moveTo(px.toFloat(), py.toFloat()) else path.lineTo(px.toFloat(), py.toFloat())
      }
      drawPath(
        path = path,
        color = color,
        style = Stroke(width = 2.dp.toPx()),
      )
      points.forEach { pt ->
        drawCircle(
          color = color,
          radius = 5.5.dp.toPx(),
          center = Offset((pt[0] * s), (1 - pt[1]) * s),
        )
      }
    },
  )
}

/**
 * Lays the wheels out two per row. Each wheel column has a header with keyframe buttons, the
 * wheel, a luma track, a text readout and a Reset button.
 */
@Composable
private fun WheelsPanel(
  l: LookSettings,
  keyer: Keyer?,
  onChange: (LookSettings?) -> Unit,
) {
  val names =
    mapOf("shadows" to "Shadows", "midtones" to "Midtones", "highlights" to "Highlights", "offset" to "Offset")
  Column(modifier = Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
    // Wheels go in rows of two; an odd count leaves the last row with one wheel.
    Looks.WHEELS.chunked(2).forEach { pair ->
      Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        pair.forEach { s ->
          val w = l.wheels[s] ?: Wheel()
          val wkeys = listOf("hue", "amt", "luma").map { LookKeys.wheel(s, it) }
          // A wheel counts as keyed only when a keyer exists and keyer.has is true for any of its
          // three keys.
          val keyed = keyer != null && wkeys.any { keyer.has(it) }
          val base = w
          // With a keyer, every channel is read through it even when the wheel is not keyed,
          // falling back to the stored channel values.
          val resolved: Wheel =
            if (keyer == null) {
              w
            } else {
              Wheel(
                hue = keyer.value(wkeys[0], w.hue),
                amt = keyer.value(wkeys[1], w.amt),
                luma = keyer.value(wkeys[2], w.luma),
              )
            }
          // The hue is wrapped into 0..360 for the wheel, the readout and the change checks;
          // resolved keeps the unwrapped value.
          val rw =
            resolved.copy(hue = ((resolved.hue % 360f) + 360f) % 360f)

          // A keyed wheel gets keyframes for the channels that changed (the hue unwrapped next to the
          // resolved hue); otherwise the wheel goes into the look itself.
          fun setWheel(nw: Wheel) {
            if (keyed && keyer != null) {
              val kf = keyer.kf
              // Moves the new hue by whole turns toward the resolved hue so keyframes don't jump
              // around the circle. With a resolved hue of 710 and a new hue of 10, (700/360)
              // rounds to 2, giving 730.
              val hue = nw.hue + round((resolved.hue - nw.hue) / 360f) * 360f
              // Only channels that differ from the wrapped values get a keyframe at keyer.t;
              // unchanged channels keep their keyframes.
              val withHue = if (nw.hue != rw.hue) Kf.set(kf, wkeys[0], keyer.t, hue) else kf
              val withAmt = if (nw.amt != rw.amt) Kf.set(withHue, wkeys[1], keyer.t, nw.amt) else withHue
              (if (nw.luma != rw.luma) Kf.set(withAmt, wkeys[2], keyer.t, nw.luma) else withAmt)?.let { keyer.write(it) }
              return
            }
            // Unkeyed wheels are written straight into the look.
            setWheelBase(onChange, l, s, nw)
          }

          // Each column: the label row, the wheel, the luma track, the readout, then Reset.
          Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
          ) {
            Row(
              modifier = Modifier.fillMaxWidth(),
              verticalAlignment = Alignment.CenterVertically,
              horizontalArrangement = Arrangement.Start,
            ) {
              T(names.getValue(s), 11f, W.zinc300, modifier = Modifier.weight(1f))
              if (keyer != null) {
                // The keyframe buttons cover all three wheel keys, using the stored wheel's values
                // as the base for each.
                KfButtons(
                  keyer.state(wkeys) { p ->
                    when (p) {
                      wkeys[0] -> base.hue
                      wkeys[1] -> base.amt
                      else -> base.luma
                    }
                  },
                  names.getValue(s),
                  null,
                )
              }
            }
            // The wheel receives the wrapped hue, and its edits go through setWheel, so keyed and
            // unkeyed wheels are handled alike.
            ColorWheel(rw) { nw -> setWheel(nw) }
            Box(modifier = Modifier.width(104.dp), contentAlignment = Alignment.TopStart) {
              // Luma edits are rounded to whole numbers and keep the wheel's current hue and
              // amount.
              RangeTrack(
                rw.luma,
                -100f,
                100f,
                onChange = { n -> setWheel(rw.copy(luma = n.roundToInt().toFloat())) },
                color = W.white,
                colors = listOf(Color.Black, Color.White),
              )
            }
            // The readout shows "neutral" when the amount rounds to 0, else "hue° amount"; a
            // nonzero rounded luma is added with its sign. For example, hue 212.4, amt 35.6 and
            // luma -12 read "212° 36 · -12".
            T(
              "${if (rw.amt.roundToInt() == 0) "neutral" else "${rw.hue.roundToInt()}° ${rw.amt.roundToInt()}"}${if (rw.luma.roundToInt() != 0) " · ${if (rw.luma > 0) "+" else ""}${rw.luma.roundToInt()}" else ""}",
              10f,
              W.zinc500,
              mono = true,
            )
            // Reset appears only while amount or luma is nonzero. It goes through setWheel, so a
            // keyed wheel gets keyframes for the default values.
            if (rw.amt != 0f || rw.luma != 0f) {
              Box(
                modifier =
                  Modifier
                    .height(32.dp)
                    .surface(
                      bg = W.white(0.06f),
                      border = W.white(0.08f),
                      shape = R6,
                    )
                    .press { setWheel(Wheel()) }
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center,
              ) { T("Reset", 11f, W.zinc200, Wt.semibold) }
            }
          }
        }
      }
    }
  }
}

/** Stores a wheel in the look; a neutral wheel is removed. */
private fun setWheelBase(
  onChange: (LookSettings?) -> Unit,
  l: LookSettings,
  s: String,
  nw: Wheel,
) {
  // A wheel with zero amount and zero luma is removed whatever its hue.
  val wheel = if (nw.amt == 0f && nw.luma == 0f) l.wheels - s else l.wheels + (s to nw)
  onChange(l.copy(wheels = wheel).orNull())
}

/**
 * Draws a hue disc with a handle placed by the wheel's hue and amount; drags are read by
 * colorWheelGesture through state holders.
 */
@Composable
private fun ColorWheel(
  w: Wheel,
  onChange: (Wheel) -> Unit,
) {
  // As in CurveBox, these holders let the never-restarted pointer coroutine see the current wheel
  // and callback.
  val setState = rememberUpdatedState(onChange)
  val wState = rememberUpdatedState(w)
  val input =
    Modifier
      .size(104.dp)
      .pointerInput(Unit) { awaitEachGesture { colorWheelGesture(setState, wState) } }
  // A sweep of hues is covered by a radial fade from grey at the centre to a zero-alpha grey at
  // the rim. The handle sits at the hue angle, counter-clockwise because y is subtracted, and
  // amt/100 of the radius out. With hue 90, amt 50 and r=52, it is drawn at (52, 26).
  Canvas(
    modifier = input,
    onDraw = {
      val r = size.width / 2f
      drawCircle(
        brush =
          Brush.sweepGradient(
            colors =
              listOf(
                Color.Red,
                Color.Magenta,
                Color.Blue,
                Color.Cyan,
                Color.Green,
                Color.Yellow,
                Color.Red,
              ),
            center = Offset(r, r),
          ),
        radius = r,
      )
      drawCircle(
        brush = Brush.radialGradient(listOf(Color(0xFF888888), Color(0x888888)), center = Offset(r, r), radius = r),
        radius = r,
      )
      val rad = Math.toRadians(w.hue.toDouble())
      val pr = w.amt / 100f * r
      val x = r + (cos(rad) * pr).toFloat()
      val y = r - (sin(rad) * pr).toFloat()
      drawCircle(
        color = W.white,
        radius = 6.dp.toPx(),
        center = Offset(x, y),
        style = Stroke(width = 2.dp.toPx()),
      )
    },
  )
}
