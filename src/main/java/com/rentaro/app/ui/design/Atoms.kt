package com.rentaro.app.ui.design

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Atoms.kt — the small, reusable building blocks every screen is composed of
 * (press, surface, AmberButton, Segmented, PillSwitch, IconBtn, Spacer1, HRule),
 * plus the corner-radius vocabulary and the haptic wrapper.
 */

/* ---------------------------------------------------------------------------
 * Corner radii shared by the design system.
 * ------------------------------------------------------------------------ */
val R6: RoundedCornerShape = RoundedCornerShape(6.dp)
val R8: RoundedCornerShape = RoundedCornerShape(8.dp)
val R12: RoundedCornerShape = RoundedCornerShape(12.dp)
val R16: RoundedCornerShape = RoundedCornerShape(16.dp)
val RTop16: RoundedCornerShape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
val RBottom16: RoundedCornerShape = RoundedCornerShape(bottomStart = 16.dp, bottomEnd = 16.dp)
/**
 * A percentage corner of 50 rounds each end by half the shorter side, so any size gets fully round
 * ends.
 */
val Pill: RoundedCornerShape = RoundedCornerShape(50)

// The same radii under the lower-case names most screens import.
@get:JvmName("r6Lower") val r6 get() = R6
@get:JvmName("r8Lower") val r8 get() = R8
@get:JvmName("r12Lower") val r12 get() = R12
@get:JvmName("r16Lower") val r16 get() = R16
@get:JvmName("rTop16Lower") val rTop16 get() = RTop16
@get:JvmName("pillLower") val pill get() = Pill

/** Material-style shape scale used by the text fields. */
object RentaroShapes {
    val small get() = R8
}

/* ---------------------------------------------------------------------------
 * Haptics — a light clock-tick vibration on a fired action.
 * ------------------------------------------------------------------------ */
fun haptic(view: View) {
    // The system may skip the tick, for example when touch feedback is turned off in settings; the
    // returned Boolean is not checked.
    view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
}

/* ---------------------------------------------------------------------------
 * press(): the tap-target recipe every interactive element uses. Press feedback
 * (scale, pressed background, optional tick) is drawn by PressIndication, and a
 * tap fires the click lambda. Disabled elements don't respond.
 *
 * `shape` is applied to the `clip` as well as to the indication so both share
 * one shape.
 * ------------------------------------------------------------------------ */
fun Modifier.press(
    enabled: Boolean = true,
    pressScale: Float = 1f,
    pressedBg: Color = Color.Transparent,
    shape: Shape = R8,
    tick: Boolean = false,
    onClick: () -> Unit,
): Modifier = this.clip(shape).clickable(
    enabled = enabled,
    role = Role.Button,
    indication = PressIndication(pressScale, pressedBg, shape, tick),
    interactionSource = null,
    onClick = onClick,
)

/* ---------------------------------------------------------------------------
 * surface(): a reusable rounded panel (inner card / form box / dropdown sheet).
 * render-only. `border` null = no border line.
 * ------------------------------------------------------------------------ */
fun Modifier.surface(
    bg: Color,
    border: Color? = null,
    shape: Shape = R8,
    borderWidth: Dp = 1.dp,
): Modifier {
    // Clip comes first so later content and the press indication stay inside the rounded shape,
    // not just the fill.
    val m = this.clip(shape).background(bg, shape)
    // The border is drawn over the fill and inside the bounds, so it adds no size.
    return if (border != null) m.border(borderWidth, border, shape) else m
}

/* ---------------------------------------------------------------------------
 * AmberButton — the primary CTA (dark text on amber). Disabled = zinc surface.
 * ------------------------------------------------------------------------ */
@Composable
fun AmberButton(
    label: String,
    modifier: Modifier = Modifier,
    icon: String? = null,
    height: Dp = 44.dp,
    size: Float = 13f,
    shape: Shape = R12,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The disabled fill is near transparent, so the extra border below is what keeps the button's
    // outline visible.
    val bg = if (enabled) W.amber500 else W.white(0.04f)
    val color = if (enabled) W.black else W.zinc600
    // Surface comes before press, so the indication draws over the fill. Padding comes after, so
    // the padded area is still part of the tap target.
    Row(
        modifier = modifier
            .height(height)
            .surface(bg = bg, border = if (enabled) null else W.white(0.07f), shape = shape)
            .press(enabled = enabled, pressScale = 0.97f, shape = shape, onClick = onClick)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        if (icon != null) {
            Lucide(icon, 16.dp, color)
            Box(Modifier.width(8.dp))
        }
        T(label, size, color, Wt.semibold, maxLines = 1)
    }
}

/* ---------------------------------------------------------------------------
 * Segmented — a row of mutually-exclusive chips. The selected segment gets the
 * amber-tinted fill + light amber text; others use `text`, disabled ones zinc-700.
 * ------------------------------------------------------------------------ */
@Composable
fun Segmented(
    options: List<String>,
    selected: Int,
    modifier: Modifier = Modifier,
    selectedBg: Color = W.amber500.a(0.2f),
    selectedText: Color = W.amber300,
    text: Color = W.zinc400,
    minHeight: Dp = 36.dp,
    size: Float = 11f,
    fill: Boolean = false,
    weights: List<Float>? = null,
    enabled: (Int) -> Boolean = { true },
    onSelect: (Int) -> Unit,
) {
    // The 2dp inner padding keeps each segment's highlight 2dp inside the outer border.
    Row(
        modifier = modifier.surface(bg = W.white(0.04f), border = W.white(0.06f), shape = R8).padding(2.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = if (fill) Arrangement.spacedBy(4.dp) else Arrangement.spacedBy(0.dp),
    ) {
        // A `selected` outside the list range, such as -1, highlights no segment.
        options.forEachIndexed { i, it ->
            val active = i == selected
            // `enabled` is called once per segment on every recomposition, so it should be cheap
            // and free of side effects.
            val itemEnabled = enabled(i)
            // When `fill` is false no weight is set, so each segment is only as wide as its label
            // plus padding.
            Box(
                modifier = Modifier
                    .then(
                        if (fill) {
                            // Missing weights fall back to an equal share.
                            val w = weights?.getOrNull(i)
                            if (w != null) Modifier.weight(w) else Modifier.weight(1f)
                        } else Modifier
                    )
                    .defaultMinSize(minHeight = minHeight)
                    .clip(R6)
                    .background(if (active) selectedBg else Color.Transparent)
                    .press(enabled = itemEnabled, shape = R6) { onSelect(i) }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                T(
                    it,
                    size,
                    when {
                        // Disabled wins over active, so a selected segment that is disabled still
                        // shows zinc-700 text on the amber fill.
                        !itemEnabled -> W.zinc700
                        active -> selectedText
                        else -> text
                    },
                    Wt.semibold,
                    maxLines = 1,
                )
            }
        }
    }
}

/* ---------------------------------------------------------------------------
 * PillSwitch — 32×18 toggle with an animated knob slide.
 * ------------------------------------------------------------------------ */
@Composable
fun PillSwitch(
    on: Boolean,
    onColor: Color = W.sky400,
    modifier: Modifier = Modifier,
) {
    // Knob travel is 14dp: a 32dp track, minus 2dp padding on each side, minus a 14dp knob. At 14
    // the knob spans 16..30dp, which leaves the same 2dp gap as on the left.
    val knobX by animateFloatAsState(
        targetValue = if (on) 14f else 0f,
        animationSpec = tween(durationMillis = 150),
        label = "knob",
    )
    // The track colour switches at once while the knob slides over 150ms.
    Box(
        modifier = modifier
            .size(32.dp, 18.dp)
            .clip(Pill)
            .background(if (on) onColor else W.white(0.15f)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Padding comes before offset, so the offset moves the knob together with its 2dp inset.
        // The 14dp knob exactly fills the 18dp height minus 2dp top and bottom.
        Box(
            modifier = Modifier
                .padding(2.dp)
                .offset(x = knobX.dp)
                .size(14.dp)
                .clip(CircleShape)
                .background(W.white),
        )
    }
}

/* ---------------------------------------------------------------------------
 * IconBtn — a bare, unobtrusive icon button. 40×40 touch target by default
 * with press-feedback; the visual is just the Lucide glyph.
 * ------------------------------------------------------------------------ */
@Composable
fun IconBtn(
    icon: String,
    color: Color,
    modifier: Modifier = Modifier,
    hit: Dp = 40.dp,
    iconSize: Dp = 18.dp,
    stroke: Float = 2f,
    enabled: Boolean = true,
    pressedBg: Color = W.white(0.06f),
    onClick: () -> Unit,
) {
    // Size comes before press, so the full `hit` square takes taps and is clipped to the default
    // R8 shape, whatever the glyph size.
    Box(
        modifier = modifier
            .size(hit)
            .press(enabled = enabled, pressScale = 0.94f, pressedBg = pressedBg, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Lucide(icon, iconSize, color, stroke = stroke)
    }
}

/* ---------------------------------------------------------------------------
 * Layout helpers: a flexible row spacer and a 1dp horizontal rule.
 * ------------------------------------------------------------------------ */
@Composable
fun RowScope.Spacer1() = Box(Modifier.weight(1f))

@Composable
fun HRule(color: Color = W.white(0.06f), modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().height(1.dp).background(color))
}

/* ---------------------------------------------------------------------------
 * hairline(): 1dp edge lines drawn INSIDE the view's bounds, on any combination
 * of the top, bottom, left and right edges. Usage:
 *   Modifier.hairline(top = true, color = W.white(0.04f))
 * ------------------------------------------------------------------------ */
fun Modifier.hairline(
    top: Boolean = false,
    bottom: Boolean = false,
    color: Color = W.white(0.06f),
    left: Boolean = false,
    right: Boolean = false,
): Modifier = this.drawBehind {
    // One dp in pixels, for example 2.75px at density 2.75. Edge lines grow with density instead
    // of staying one device pixel.
    val px = 1.dp.toPx()
    // The lines are drawn behind content, so an opaque child background covers them.
    if (top) drawRect(color, topLeft = Offset(0f, 0f), size = Size(size.width, px))
    // Starting at height minus px keeps the line inside the bounds instead of drawing past the
    // bottom edge.
    if (bottom) drawRect(color, topLeft = Offset(0f, size.height - px), size = Size(size.width, px))
    if (left) drawRect(color, topLeft = Offset(0f, 0f), size = Size(px, size.height))
    if (right) drawRect(color, topLeft = Offset(size.width - px, 0f), size = Size(px, size.height))
}
