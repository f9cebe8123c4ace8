/*
 * Supplies a small bordered icon button and helpers for editing a Light and coloring previews.
 * prop and withProp let a field be read or written by string key, while hex turns color strings
 * into Colors that swatch combines into a brush.
 */
package com.rentaro.app.ui.editor.inspect.ai

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R6
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.core.model.Light

/**
 * A 28dp square with a transparent fill and faint white border, centering a 14dp icon; press is
 * given the same R6 shape as surface.
 */
@Composable
internal fun SquareIcon(icon: String, onClick: () -> Unit) {
    Box(
        Modifier
            .size(28.dp)
            .surface(Color.Transparent, W.white(0.08f), R6)
            .press(shape = R6, onClick = onClick),
        contentAlignment = Alignment.Center
    ) { Lucide(icon, 14.dp, W.Zinc300) }
}

// ── Schema helpers ───────────────────────────────────────────────────────────

// Unknown keys fall back to blink.
internal fun Light.prop(key: String): Float = when (key) {
    "radius" -> radius; "x" -> x; "y" -> y; "move" -> move; "distance" -> distance
    "highlights" -> highlights; "intensity" -> intensity; "colorSpeed" -> colorSpeed
    else -> blink
}

// Unknown keys write to blink.
internal fun Light.withProp(key: String, v: Float): Light = when (key) {
    "radius" -> copy(radius = v)
    "x" -> copy(x = v.coerceIn(-0.5f, 1.5f))
    "y" -> copy(y = v.coerceIn(-0.5f, 1.5f))
    "move" -> copy(move = v); "distance" -> copy(distance = v)
    "highlights" -> copy(highlights = v); "intensity" -> copy(intensity = v)
    "colorSpeed" -> copy(colorSpeed = v)
    else -> copy(blink = v)
}

/** Parses "#rrggbb" (the '#' is optional) as an opaque color, white if it can't be parsed. */
fun hex(h: String): Color {
    val s = h.removePrefix("#")
    // OR-ing in 0xFF000000 forces full alpha, so "#ff8800" becomes 0xFFFF8800 and an alpha byte in
    // an 8-digit input is overridden; non-hex text throws inside runCatching, giving white.
    return runCatching { Color(s.toLong(16) or 0xFF000000) }.getOrDefault(Color.White)
}

/** Flat single-color brush for one color, else a linear gradient across all of them. */
internal fun swatch(colors: List<String>): Brush = if (colors.size == 1) {
    // Repeating the one color gives the gradient two equal stops, so it paints a flat fill.
    Brush.linearGradient(listOf(hex(colors[0]), hex(colors[0])))
} else {
    val stops = colors.map(::hex)
    // Infinite end coordinates let Compose stretch the gradient from top-left to the bottom-right
    // of whatever area it fills.
    Brush.linearGradient(
        stops,
        start = Offset.Zero,
        end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
    )
}
