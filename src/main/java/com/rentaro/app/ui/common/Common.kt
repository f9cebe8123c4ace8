/*
 * Shared Compose building blocks for screens: two text helpers, a drawn logo tile and a
 * four-colored G mark, an avatar that loads a remote image or falls back to initials, progress
 * bars and spinners, an animated alert box, a styled text field, a dashed-border modifier and a
 * primary submit button. TA, ClashTitle and FormField share one line-height style that centers
 * text without trimming, so each line takes the full size × leading. The only shared mutable state
 * is the avatar cache, keyed by URL and guarded by synchronizing on the map itself. Avatar reads
 * it during composition and writes it after a background load. The logo and the G mark scale their
 * canvas so shapes can be given in fixed design units, 24 for the logo and 18 for the G mark.
 */
package com.rentaro.app.ui.common

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rentaro.app.ui.design.Ease
import com.rentaro.app.ui.design.Fonts
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r12
import com.rentaro.app.ui.design.surface

import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.math.max
import kotlin.math.round

/* ─── Text styles ────────────────────────────────────────────────────── */

private val trimNone = LineHeightStyle(
  alignment = LineHeightStyle.Alignment.Center,
  trim = LineHeightStyle.Trim.None,
)

/**
 * Renders styled AnnotatedString text in the Geist family, with font size and line height both
 * derived from size; with size 14 and the default leading of 1.5 the line height is 21sp.
 */
@Composable
fun TA(
  text: AnnotatedString,
  size: Float,
  color: Color = W.white,
  weight: FontWeight = Wt.normal,
  modifier: Modifier = Modifier,
  leading: Float = 1.5f,
  align: TextAlign? = null,
  tracking: TextUnit = TextUnit.Unspecified,
  maxLines: Int = Int.MAX_VALUE,
) {
  // Ellipsis is used only when the caller limits maxLines; with the default Int.MAX_VALUE,
  // overflow clips, which never shows because text is never cut short.
  Text(
    text = text,
    modifier = modifier,
    maxLines = maxLines,
    overflow = if (maxLines != Int.MAX_VALUE) TextOverflow.Ellipsis else TextOverflow.Clip,
    style = TextStyle(
      color = color,
      fontFamily = Fonts.geist,
      fontSize = size.sp,
      fontWeight = weight,
      letterSpacing = tracking,
      lineHeight = (size * leading).sp,
      lineHeightStyle = trimNone,
      textAlign = align ?: TextAlign.Unspecified,
    ),
  )
}

/**
 * Heading text in the Clash family at Black weight, capped at two lines; with no overflow set, a
 * third line is clipped rather than ellipsized.
 */
@Composable
fun ClashTitle(
  text: String,
  size: Float,
  modifier: Modifier = Modifier,
  color: Color = W.white,
  leading: Float = 1.5f,
) {
  // Tracking scales with the font size: at size 32 the letter spacing is -0.8sp and the line
  // height is 48sp.
  Text(
    text = text,
    modifier = modifier,
    maxLines = 2,
    style = TextStyle(
      color = color,
      fontFamily = Fonts.clash,
      fontSize = size.sp,
      fontWeight = FontWeight.Black,
      letterSpacing = (-0.025).sp * size,
      lineHeight = (size * leading).sp,
      lineHeightStyle = trimNone,
    ),
  )
}

/* ─── Logo mark ──────────────────────────────────────────────────────── */

private val logoGradient = Brush.linearGradient(
  colors = listOf(Color(0xFFFCD34D), Color(0xFFF59E0B)),
  start = Offset(3.4f, 6.1f),
  end = Offset(13.8f, 11.5f),
)

/**
 * Draws the logo as a rounded tile holding four rounded bars, one filled with the amber gradient
 * and three with translucent white.
 */
@Composable
fun LogoMark(size: Dp, modifier: Modifier = Modifier) {
  // Corner radius is 30% of the size, rounded to whole dp: a 40dp mark gets 12dp corners and a
  // 14dp shadow elevation.
  val radius = RoundedCornerShape(round(size.value * 0.3f).dp)
  Box(
    modifier = modifier
      .size(size)
      .shadow(
        elevation = (size.value * 0.35f).dp,
        shape = radius,
        ambientColor = W.amber500.a(0.15f),
        spotColor = W.amber500.a(0.15f),
      )
      .surface(SW.logoTile, W.white(0.09f), radius),
    contentAlignment = androidx.compose.ui.Alignment.Center,
  ) {
    // The canvas covers 78% of the tile and is centered by the Box, so a margin of about 11% is
    // left on each side.
    Canvas(Modifier.size((size.value * 0.78f).dp)) {
      // k maps a 24-unit grid onto the canvas, so every coordinate below is in grid units. The
      // gradient's start and end points are in the same units and line up with the first bar
      // because the brush is applied after scaling.
      val k = this.size.minDimension / 24f
      withTransform({ scale(k, k, pivot = Offset.Zero) }) {
        // The four bars sit between x 3.4 and 20.6 and between y 6.1 and 19.0 on the 24-unit grid,
        // in two rows 5.4 units tall.
        drawRoundRect(
          logoGradient,
          topLeft = Offset(3.4f, 6.1f),
          size = Size(10.4f, 5.4f),
          cornerRadius = CornerRadius(2.7f),
        )
        drawRoundRect(
          Color.White.copy(alpha = 0.34f),
          topLeft = Offset(15.8f, 6.1f),
          size = Size(4.8f, 5.4f),
          cornerRadius = CornerRadius(2.4f),
        )
        drawRoundRect(
          Color.White.copy(alpha = 0.34f),
          topLeft = Offset(3.4f, 13.6f),
          size = Size(6.6f, 5.4f),
          cornerRadius = CornerRadius(2.7f),
        )
        drawRoundRect(
          Color.White.copy(alpha = 0.16f),
          topLeft = Offset(12f, 13.6f),
          size = Size(8.6f, 5.4f),
          cornerRadius = CornerRadius(2.7f),
        )
      }
    }
  }
}

/* ─── Google G mark ──────────────────────────────────────────────────── */

private val gPaths = listOf(
  "M17.64 9.2c0-.637-.057-1.251-.164-1.84H9v3.481h4.844a4.14 4.14 0 01-1.796 2.716v2.259h2.908c1.702-1.567 2.684-3.875 2.684-6.615z" to Color(0xFF4285F4),
  "M9 18c2.43 0 4.467-.806 5.956-2.18l-2.908-2.259c-.806.54-1.837.86-3.048.86-2.344 0-4.328-1.584-5.036-3.711H.957v2.332A8.997 8.997 0 009 18z" to Color(0xFF34A853),
  "M3.964 10.71A5.41 5.41 0 013.682 9c0-.593.102-1.17.282-1.71V4.958H.957A8.996 8.996 0 000 9c0 1.452.348 2.827.957 4.042l3.007-2.332z" to Color(0xFFFBBC05),
  "M9 3.58c1.321 0 2.508.454 3.44 1.345l2.582-2.58C13.463.891 11.426 0 9 0A8.997 8.997 0 00.957 4.958L3.964 6.29C4.672 4.163 6.656 3.58 9 3.58z" to Color(0xFFEA4335),
)

/**
 * Draws the G mark from four path strings, each filled with its paired color in list order, so
 * later paths paint over earlier ones where they overlap.
 */
@Composable
fun GoogleG(size: Dp = 18.dp) {
  // The path strings are parsed only once per composable instance, because remember has no keys.
  // Later changes to size only rescale the stored paths.
  val parsed = remember { gPaths.map { (d, c) -> PathParser().parsePathString(d).toPath() to c } }
  Canvas(modifier = Modifier.size(size)) {
    // The path data is laid out on an 18-unit square, so k stretches it to the smaller side of the
    // canvas; an 18dp mark at 2x density gives k = 2.
    val k = this.size.minDimension / 18f
    withTransform({ scale(k, k, pivot = Offset.Zero) }) {
      parsed.forEach { (path, color) -> drawPath(path, color) }
    }
  }
}

/* ─── Avatar ─────────────────────────────────────────────────────────── */

private val avatarCache = HashMap<String, ImageBitmap?>()

/**
 * Shows a circular avatar image loaded from url, or circular initials when there is no image. The
 * loaded bitmap is stored in the shared cache, so other avatars with the same URL show it on their
 * first frame.
 */
@Composable
fun Avatar(url: String?, name: String?, email: String?, size: Dp) {
  // The cache is read synchronously during composition, so an already loaded URL shows its bitmap
  // immediately, without a placeholder frame.
  val cached = url?.let { synchronized(avatarCache) { avatarCache[it] } }
  // produceState restarts its producer whenever url changes; cached is only the starting value.
  val image by produceState(cached, url) {
    // The effect restarts when url changes. It first shows the cache entry for the current url, and
    // stops there when there is no URL or when the cache already supplied a bitmap.
    value = cached
    // No network load when there is no URL or the cache already held a bitmap.
    if (url == null || cached != null) return@produceState
    val bm = withContext(Dispatchers.IO) {
      runCatching {
        // A URL without '?' gets "?s=96" appended before opening; a URL that already has a query
        // string is used unchanged.
        val px = 96
        val raw = URL(if (url.contains("?")) url else "$url?s=$px").openStream().use { BitmapFactory.decodeStream(it) }
        // Center-crop to a square at decode time.
        val s = minOf(raw.width, raw.height)
        // Crops the middle square of the bitmap: a 120×80 image gives s = 80 and a crop starting
        // at x = 20, y = 0. Any failure in opening, decoding or cropping is caught by runCatching
        // and becomes null.
        Bitmap.createBitmap(raw, (raw.width - s) / 2, (raw.height - s) / 2, s, s).asImageBitmap()
      }.getOrNull()
    }
    // A null result is stored as well, but it reads back the same as a missing entry, so the next
    // composition with that URL tries the load again.
    synchronized(avatarCache) { avatarCache[url] = bm }
    value = bm
  }
  val img = image
  if (img != null) {
    Image(
      bitmap = img,
      contentDescription = null,
      contentScale = ContentScale.Crop,
      modifier = Modifier.size(size).clip(CircleShape),
    )
    return
  }
  // Takes the first letter of each space-separated word, keeps at most two and uppercases them:
  // "ab cd ef" gives "AC". Empty parts from repeated spaces have no first letter and are dropped.
  // With no name, the first letter of the email is used, and with neither, "?".
  val initials = name?.split(' ')?.mapNotNull { it.firstOrNull()?.toString() }?.joinToString("")?.take(2)?.uppercase()
    ?: email?.firstOrNull()?.uppercase() ?: "?"
  Box(
    modifier = Modifier
      .size(size)
      .clip(CircleShape)
      .background(W.amber500.a(0.2f))
      .border(1.dp, W.amber500.a(0.3f), CircleShape),
    contentAlignment = androidx.compose.ui.Alignment.Center,
  ) {
    // Initials scale with the avatar but never go below 8: a 32dp avatar gives round(11.52) = 12,
    // while a 16dp avatar gives 5.76, which is raised to 8.
    T(initials, max(8f, round(size.value * 0.36f)), W.amber300, Wt.bold, leading = 1f)
  }
}

/* ─── Progress bar ───────────────────────────────────────────────────── */

@Composable
fun ProgressBar(
  value: Float?, // null = indeterminate
  modifier: Modifier = Modifier,
  height: Dp = 4.dp,
  color: Color = W.brandAmber,
  sheen: Boolean = false, // moving highlight while value is under 100
  tickMs: (() -> Long)? = null, // when non-null, drive the sheen from this clock (1.4s loop) instead of animateFloat
) {
  // A pill-shaped track that fills the width. BoxWithConstraints supplies maxWidth, which sets the
  // width of the fill, the sheen and the indeterminate segment.
  BoxWithConstraints(
    modifier = modifier
      .fillMaxWidth()
      .height(height)
      .clip(CircleShape)
      .background(W.white(0.07f)),
  ) {
    // A non-null value is a percentage clamped to 0..100, so 150 fills the track and -5 leaves it
    // empty.
    if (value != null) {
      // With an external clock, the fill jumps straight to the new width. Without one, the else
      // branch animates it.
      if (tickMs != null) {
        Box(
          Modifier
            .width(maxWidth * (value.coerceIn(0f, 100f) / 100f))
            .fillMaxHeight()
            .clip(CircleShape)
            .background(color),
          contentAlignment = androidx.compose.ui.Alignment.TopStart,
        ) {
          if (sheen && value < 100f) {
            BoxWithConstraints(Modifier.fillMaxSize()) {
              Box(
                Modifier.width(maxWidth * 0.4f).fillMaxHeight()
                  .graphicsLayer {
                    // x is the position within a 1400 ms loop, running from 0 up to just under 1.
                    // The clock is read inside the layer block rather than during composition.
                    val x = (tickMs() % 1400L) / 1400f
                    // Shifts the sheen by 0.4 of the fill width times (eased × 3.6 − 1). With an
                    // easing that maps 0 to 0 and 1 to 1, this runs from −0.4 to +1.04 of the
                    // width, the same span as the animated branch below, and is snapped to whole
                    // pixels.
                    translationX = (maxWidth.toPx() * 0.4f * (Ease.inOut.transform(x) * 3.6f - 1f)).toInt().toFloat()
                  }
                  .background(Brush.horizontalGradient(listOf(Color.Transparent, W.white(0.38f), Color.Transparent))),
              )
            }
          }
        }
      } else {
        // Changes in value slide the fill width over 500 ms, and a new value retargets the running
        // animation.
        val animatedPct by animateFloatAsState(
          targetValue = value.coerceIn(0f, 100f),
          animationSpec = tween(500, easing = Ease.out),
          label = "bar",
        )
        Box(
          Modifier
            .width(maxWidth * (animatedPct / 100f))
            .fillMaxHeight()
            .clip(CircleShape)
            .background(color),
          contentAlignment = androidx.compose.ui.Alignment.TopStart,
        ) {
          if (sheen && value < 100f) {
            // x runs from −1 to 2.6 in units of the sheen width w, which is 0.4 of the fill. The
            // highlight therefore starts fully off the left edge and ends just past the right (2.6
            // × 0.4 = 1.04 of the fill), and the fill's clip hides the overflow.
            val x by rememberInfiniteTransition(label = "sheen").animateFloat(
              initialValue = -1f,
              targetValue = 2.6f,
              animationSpec = infiniteRepeatable(tween(1400, easing = Ease.inOut)),
              label = "x",
            )
            BoxWithConstraints(Modifier.fillMaxSize()) {
              val w = maxWidth * 0.4f
              Box(
                modifier = Modifier
                  .width(w)
                  .fillMaxHeight()
                  .offset(x = w * x)
                  .background(
                    Brush.horizontalGradient(
                      listOf(Color.Transparent, W.white(0.38f), Color.Transparent),
                    ),
                  ),
              )
            }
          }
        }
      }
    } else {
      // Indeterminate loading bar (1.2s translateX -33% → 100%).
      val x by rememberInfiniteTransition(label = "indet").animateFloat(
        initialValue = -0.3333f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1200, easing = FastOutSlowInEasing), RepeatMode.Restart),
        label = "x",
      )
      // A segment one third of the width moves from −1/3 of the width, just off the left edge, to
      // a full width, just off the right, then restarts. The outer clip hides the part outside the
      // track.
      Box(
        modifier = Modifier
          .width(maxWidth / 3f)
          .fillMaxHeight()
          .offset(x = maxWidth * x)
          .clip(CircleShape)
          .background(color),
      )
    }
  }
}

/* ─── Spinners ───────────────────────────────────────────────────────── */

@Composable
fun RingSpinner(size: Dp, track: Color, head: Color, stroke: Dp = 2.dp, modifier: Modifier = Modifier) {
  // Turns once per second at a constant rate by rotating the layer; the arcs themselves are drawn
  // in a fixed position.
  val r by rememberInfiniteTransition(label = "ring").animateFloat(
    0f,
    360f,
    infiniteRepeatable(tween(1000, easing = LinearEasing)),
    label = "r",
  )
  Canvas(modifier.size(size).graphicsLayer { rotationZ = r }) {
    val sw = stroke.toPx()
    // The arcs are inset by half the stroke so the stroke stays inside the canvas: at 2 px the arc
    // box starts at (1, 1) and is 2 px smaller than the canvas.
    drawArc(track, 0f, 360f, false, Offset(sw / 2, sw / 2), Size(this.size.width - sw, this.size.height - sw), style = Stroke(sw))
    // The head is a 90° arc from −135° to −45°, centered at the top of the ring before rotation,
    // and drawn over the full-circle track.
    drawArc(head, -135f, 90f, false, Offset(sw / 2, sw / 2), Size(this.size.width - sw, this.size.height - sw), style = Stroke(sw))
  }
}

@Composable
fun LoaderSpin(size: Dp, color: Color, modifier: Modifier = Modifier) {
  // Same one-second linear rotation as RingSpinner, applied to the icon's layer instead of a drawn
  // arc.
  val r by rememberInfiniteTransition(label = "spin").animateFloat(
    0f,
    360f,
    infiniteRepeatable(tween(1000, easing = LinearEasing)),
    label = "r",
  )
  Lucide("Loader2", size, color, modifier.graphicsLayer { rotationZ = r })
}

/* ─── Alert box (fade + slide in) ────────────────────────────────────── */

@Composable
fun AlertBox(
  text: String?,
  error: Boolean,
  icon: String? = if (error) "AlertCircle" else null,
  modifier: Modifier = Modifier,
) {
  // Visibility follows text: a non-null text fades and slides in from one eighth of its height
  // above, and null fades it out over 200 ms.
  AnimatedVisibility(
    visible = text != null,
    modifier = modifier,
    enter = fadeIn(tween(300)) + slideInVertically(tween(300)) { -it / 8 },
    exit = fadeOut(tween(200)),
  ) {
    // error picks both the red or emerald tint of the box and its text color; without an error the
    // default icon is null, so no icon shows.
    val color = if (error) W.red500 else SW.emerald500
    val textColor = if (error) W.red300 else SW.emerald300
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .surface(color.a(0.1f), color.a(0.2f), r12)
        .padding(horizontal = 12.dp, vertical = 10.dp),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = androidx.compose.ui.Alignment.Top,
    ) {
      if (icon != null) {
        Lucide(icon, 14.dp, textColor, Modifier.padding(top = 2.dp))
      }
      // The content still composes while fading out after text turns null, so the fallback keeps T
      // from receiving null.
      T(text ?: "", 12f, textColor)
    }
  }
}

/* ─── Form field (leading icon, eye toggle, focus ring) ──────────────── */

@Composable
fun FormField(
  value: String,
  onChange: (String) -> Unit,
  placeholder: String,
  modifier: Modifier = Modifier,
  leading: String? = null,
  password: Boolean = false,
  shown: Boolean = false,
  onToggleShown: (() -> Unit)? = null,
  // true: 40dp tap target at a -2.dp inset; false: a plain 16dp icon at -14.dp.
  eyeBox: Boolean = false,
  padV: Dp = 12.dp,
  padEnd: Dp = 16.dp,
  keyboardType: KeyboardType = KeyboardType.Text,
  imeAction: ImeAction = ImeAction.Next,
  onDone: (() -> Unit)? = null, // runs on the Done, Go and Send keyboard actions
  size: Float = 13f,
  mono: Boolean = false,
  radius: Dp = 12.dp,
  focusBorder: Color = W.amber500.a(0.4f),
  focusBg: Color = W.white(0.06f),
  bg: Color = W.white(0.04f),
  border: Color = W.white(0.08f),
  placeholderColor: Color = W.zinc600Site,
  tracking: TextUnit = TextUnit.Unspecified,
  singleLine: Boolean = true,
  enabled: Boolean = true,
) {
  // The field's own interaction source feeds focus state to the decoration, which swaps background
  // and border colors while focused.
  val interaction = remember { MutableInteractionSource() }
  val focused by interaction.collectIsFocusedAsState()
  val shape = RoundedCornerShape(radius)
  // password forces KeyboardType.Password whatever keyboardType says, and text is masked unless
  // shown is true.
  BasicTextField(
    value = value,
    onValueChange = onChange,
    enabled = enabled,
    singleLine = singleLine,
    modifier = modifier.fillMaxWidth(),
    interactionSource = interaction,
    textStyle = TextStyle(
      fontFamily = if (mono) Fonts.geistMono else Fonts.geist,
      fontSize = size.sp,
      letterSpacing = tracking,
      color = W.white,
      lineHeight = (size * 1.5f).sp,
      lineHeightStyle = trimNone,
    ),
    visualTransformation = if (password && !shown) PasswordVisualTransformation() else VisualTransformation.None,
    keyboardOptions = KeyboardOptions(
      keyboardType = if (password) KeyboardType.Password else keyboardType,
      imeAction = imeAction,
    ),
    keyboardActions = KeyboardActions(
      onDone = { onDone?.invoke() },
      onGo = { onDone?.invoke() },
      onSend = { onDone?.invoke() },
    ),
    cursorBrush = SolidColor(W.amber400),
    decorationBox = { inner ->
      Box(
        modifier = Modifier
          .fillMaxWidth()
          .clip(shape)
          .background(if (focused) focusBg else bg, shape)
          .border(1.dp, if (focused) focusBorder else border, shape),
      ) {
        // Start padding of 40dp leaves room for the leading icon, 16dp wide at a 14dp inset. The
        // 44dp end padding for passwords leaves room for the eye button, whose 40dp box at a 2dp
        // inset reaches 42dp from the end.
        Box(
          Modifier.fillMaxWidth().padding(
            start = if (leading != null) 40.dp else 14.dp,
            end = if (password) 44.dp else padEnd,
            top = padV,
            bottom = padV,
          ),
          contentAlignment = androidx.compose.ui.Alignment.CenterStart,
        ) {
          // The placeholder is drawn under the inner text field in the same box, and only while
          // value is empty.
          if (value.isEmpty()) {
            T(placeholder, size, placeholderColor, maxLines = 1)
          }
          inner()
        }
        if (leading != null) {
          // The leading icon is placed on the outer box, so it does not move with the text
          // padding.
          Lucide(leading, 16.dp, placeholderColor, Modifier.align(androidx.compose.ui.Alignment.CenterStart).offset(14.dp))
        }
        // The eye toggle appears only for password fields that also have a toggle callback; shown
        // alone just sets the masking.
        if (password && onToggleShown != null) {
          Box(
            modifier = Modifier
              .align(androidx.compose.ui.Alignment.CenterEnd)
              .then(if (eyeBox) Modifier.offset((-2).dp).size(40.dp) else Modifier.offset((-14).dp).size(16.dp))
              .press(onClick = onToggleShown),
            contentAlignment = androidx.compose.ui.Alignment.Center,
          ) {
            Lucide(if (shown) "EyeOff" else "Eye", 16.dp, placeholderColor)
          }
        }
      }
    },
  )
}

/* ─── Dashed border ──────────────────────────────────────────────────── */

fun Modifier.dashedBorder(width: Dp, color: Color, radius: Dp, dash: Dp, gap: Dp): Modifier =
  drawBehind {
    // The stroke is centered on the outline, so the rectangle is inset by half its width to keep
    // the whole line inside the bounds.
    val w = width.toPx()
    // The corner radius shrinks by half the stroke so the outer edge of the line keeps the
    // requested radius: a 2 px stroke with a 24 px radius uses 23 px. dash and gap set the on and
    // off lengths that repeat along the outline.
    drawRoundRect(
      color = color,
      topLeft = Offset(w / 2, w / 2),
      size = Size(size.width - w, size.height - w),
      cornerRadius = CornerRadius(radius.toPx() - w / 2),
      style = Stroke(
        width = w,
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash.toPx(), gap.toPx())),
      ),
    )
  }

/* ─── Submit button (spinner / trailing icon) ────────────────────────── */

@Composable
fun SubmitButton(
  label: String,
  enabled: Boolean,
  busy: Boolean,
  modifier: Modifier = Modifier,
  trailing: String? = null,
  padV: Dp = 12.dp,
  size: Float = 13f,
  textColor: Color = W.white,
  busyLabel: String? = null, // spinner-only unless set, then spinner + label next to it
  shape: Shape = r12,
  onClick: () -> Unit,
) {
  // The same enabled && !busy condition sets both the half alpha and the first argument passed to
  // press, so a busy button looks the same as a disabled one.
  Row(
    modifier = modifier
      .shadow(
        elevation = 6.dp,
        shape = shape,
        ambientColor = W.amber400.a(0.15f),
        spotColor = W.amber400.a(0.15f),
      )
      .graphicsLayer { alpha = if (enabled && !busy) 1f else 0.5f }
      .surface(W.amber500, null, shape)
      .press(enabled && !busy, 0.97f, shape = shape, onClick = onClick)
      .padding(horizontal = 16.dp, vertical = padV),
    horizontalArrangement = Arrangement.spacedBy(8.dp, androidx.compose.ui.Alignment.CenterHorizontally),
    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
  ) {
    // While busy, the label and trailing icon are replaced by a spinner, followed by busyLabel
    // when one is given.
    if (busy) {
      // The spinner is 14dp when shown beside busyLabel and 16dp when it stands alone.
      RingSpinner(if (busyLabel != null) 14.dp else 16.dp, W.white(0.3f), W.white)
      if (busyLabel != null) {
        T(busyLabel, size, textColor, Wt.bold, maxLines = 1)
      }
    } else {
      T(label, size, textColor, Wt.bold, maxLines = 1)
      if (trailing != null) {
        Lucide(trailing, 14.dp, textColor)
      }
    }
  }
}
