package com.rentaro.app.ui.design

import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Trim.None keeps the extra leading above the first line and below the last, with glyphs centred
 * in it, so a one-line T of size 14 at leading 1.5 is a full 21sp tall.
 */
private val trimNone = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.None,
)

/**
 * Text primitive: renders [text] with Geist (or Geist Mono with tabular numbers when [mono]),
 * a line height of `size * leading` and no line-height trimming.
 */
@Composable
fun T(
    text: String,
    size: Float,
    color: Color = W.White,
    weight: FontWeight = Wt.Normal,
    modifier: Modifier = Modifier,
    mono: Boolean = false,
    /** Line-height multiplier, applied as `(size * leading).sp`. */
    leading: Float = 1.5f,
    tracking: TextUnit = TextUnit.Unspecified,
    align: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    ellipsis: Boolean = maxLines != Int.MAX_VALUE,
    upper: Boolean = false,
) {
    val content = if (upper) text.uppercase() else text
    // Wrapping is turned off only when maxLines is 1, so single-line text is cut at the width
    // instead of wrapping.
    BasicText(
        text = content,
        modifier = modifier,
        style = TextStyle(
            color = color,
            fontSize = size.sp,
            fontWeight = weight,
            fontFamily = if (mono) Fonts.GeistMono else Fonts.Geist,
            fontFeatureSettings = if (mono) "tnum" else null,
            letterSpacing = tracking,
            textAlign = align ?: TextAlign.Unspecified,
            lineHeight = (size * leading).sp,
            lineHeightStyle = trimNone,
        ),
        overflow = if (ellipsis) TextOverflow.Ellipsis else TextOverflow.Clip,
        softWrap = maxLines != 1,
        maxLines = maxLines,
    )
}

/** Uppercase section label: 10sp, semibold, wider tracking, zinc-500 by default. */
@Composable
fun Label(
    text: String,
    modifier: Modifier = Modifier,
    size: Float = 10f,
    color: Color = W.Zinc500,
    tracking: TextUnit = Track.Wider,
) {
    T(
        text = text,
        size = size,
        color = color,
        weight = Wt.Semibold,
        modifier = modifier,
        leading = 1.5f,
        tracking = tracking,
        upper = true,
    )
}

/**
 * Renders [content] at font scale 1, with white Geist as the default text style.
 */
@Composable
fun FixedFontScale(content: @Composable () -> Unit) {
    // Keeps the device density but pins fontScale to 1, so sp sizes inside no longer grow with the
    // system font-size setting: 10sp draws as 10dp even at scale 1.3.
    val density = LocalDensity.current
    CompositionLocalProvider(
        LocalDensity provides Density(density.density, fontScale = 1f),
        LocalTextStyle provides TextStyle(
            color = W.White,
            fontFamily = Fonts.Geist,
        ),
        content = content,
    )
}

/** Monospaced face for timecodes and chip labels; the platform's monospace family. */
val AsapMono: FontFamily = FontFamily.Monospace

/** Small monospaced status label, e.g. "Reading your media". */
@Composable
fun MonoLabel(text: String, modifier: Modifier = Modifier, color: Color = W.Zinc500) {
    BasicText(
        text = text,
        modifier = modifier,
        style = TextStyle(color = color, fontSize = 10.sp, fontFamily = AsapMono, letterSpacing = 1.2.sp),
        maxLines = 1,
    )
}

/** [T] with the line-height multiplier named lineHeight. */
@Composable
fun styledText(text: String, size: Float, color: Color, weight: FontWeight = Wt.Normal, lineHeight: Float = 1.5f) =
    T(text, size, color, weight, leading = lineHeight)

/** Outlined text field colours on the dark palette: zinc text, amber focus, hairline borders. */
@Composable
fun rentaroOutlinedTextFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = W.Zinc200,
    unfocusedTextColor = W.Zinc200,
    focusedBorderColor = W.Amber400,
    unfocusedBorderColor = W.white(0.08f),
    cursorColor = W.Amber400,
    focusedContainerColor = W.white(0.04f),
    unfocusedContainerColor = W.white(0.04f),
)
