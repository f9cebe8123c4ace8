/*
 * Provides the editor's cutout-fix mode: a full-frame layer that warps a mask-space tint bitmap
 * onto the video frame and draws a brush ring, and a control panel. The layer rebuilds the tint
 * whenever the playback position changes, by running FixCutoutTintUpdate, and it sends each touch
 * gesture to trackFixDrag along with the ring state that its Canvas reads. The frame-to-mask
 * matrix from fix.outToMask is inverted with invert, and the unit-square corners are then mapped
 * through apply to place the tint. The panel reads and writes fields of ctl.matteFix (keep, size,
 * untilShot, outside) and calls its undo, exit, reset and nextSpot actions.
 */
package com.rentaro.app.ui.editor.matte

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.inspect.RangeTrack
import com.rentaro.render.matte.MaskPack
import kotlinx.coroutines.flow.collectLatest
import kotlin.math.abs
import kotlin.math.roundToInt

/** Maps (x, y) through the column-major 3x3 [m]; null when the point falls at or
 *  behind the projection plane. */
internal fun apply(m: FloatArray, x: Float, y: Float): Pair<Float, Float>? {
    // Because the array is column-major, the entry for row r and column c sits at index c*3+r, so
    // nx, ny and w are the three rows times (x, y, 1).
    val nx = m[0] * x + m[3] * y + m[6]
    val ny = m[1] * x + m[4] * y + m[7]
    val w = m[2] * x + m[5] * y + m[8]
    // w must be above 1e-6 so that the divide neither flips the sign nor blows up. For example,
    // the identity with m[8]=2 maps (1, 1) to (0.5, 0.5).
    return if (w > 1e-6f) nx / w to ny / w else null
}

/** The inverse of a column-major 3x3, or null when it is singular. */
private fun invert(m: FloatArray): FloatArray? {
    // Copies the column-major entries into row-major letters, so a, b, c form the first row.
    val a = m[0]; val b = m[3]; val c = m[6]
    val d = m[1]; val e = m[4]; val f = m[7]
    val g = m[2]; val h = m[5]; val i = m[8]
    // A, B and C are the cofactors of the first row, so det below is the expansion along that row.
    val A = e * i - f * h;  val B = -(d * i - f * g);  val C = d * h - e * g
    val det = a * A + b * B + c * C
    // A near-singular matrix returns null, and FixCutoutLayer then skips drawing the tint for that
    // frame.
    if (abs(det) < 1e-12f) return null
    // Each entry is an adjugate term divided by det. For example, diag(2, 4, 1) gives det 8, and
    // the inverse is diag(0.5, 0.25, 1).
    val inv = floatArrayOf(
        A / det, -(b * i - c * h) / det,  (b * f - c * e) / det,
        B / det,  (a * i - c * g) / det, -(a * f - c * d) / det,
        C / det, -(a * h - b * g) / det,  (a * e - b * d) / det
    )
    // transpose: the inverse above is laid out row-major, the result goes back column-major
    return floatArrayOf(
        inv[0], inv[3], inv[6],
        inv[1], inv[4], inv[7],
        inv[2], inv[5], inv[8]
    )
}

/** The "Fix the cutout" overlay. While the fixer is inside a caption set behind the
 *  speaker, the current mask region is tinted sky blue over the frame, and a ring
 *  shows the brush while painting on the frame. */
@Composable
fun FixCutoutLayer(ctl: EditorController, pack: MaskPack, modifier: Modifier) {
    // The same fix object is read and written by both the layer and FixCutoutPanel.
    val fix = ctl.matteFix
    // Holds the most recently built tint bitmap. While it is null, the Canvas draws no tint.
    val tint = remember { mutableStateOf<Bitmap?>(null) }
    // The brush center in canvas pixels, or null while nothing is being painted.
    val ring = remember { mutableStateOf<Offset?>(null) }

    // These values are read during composition so they can serve as LaunchedEffect keys; a changed
    // value cancels the running collector and starts a new one.
    val strokes = ctl.project.cutoutFixes
    val frozenPack = fix.live
    val shouldKeep = fix.keep
    // Restarts whenever the mask pack, the strokes, the frozen pack or the mode change. collectLatest
    // drops a tint still being built for an older position once playback moves on.
    LaunchedEffect(pack, strokes, frozenPack, shouldKeep) {
        // snapshotFlow emits the current position as soon as collection starts, so each restart
        // builds a tint right away without waiting for playback to move.
        snapshotFlow { ctl.positionMs }.collectLatest {
            // It is handed the same tint state that the Canvas below draws from.
            FixCutoutTintUpdate(fix, pack, frozenPack, shouldKeep, strokes, tint).run()
        }
    }
    // With Unit as the key, this effect is set up once and disposed only when the layer leaves
    // composition.
    DisposableEffect(Unit) { FixCutoutDisposable(fix) }

    Box(modifier) {
        Canvas(Modifier.fillMaxSize()) {
            // Rounds to whole pixels with a minimum of 1, so outToMask is never given a zero
            // dimension.
            val w = size.width.roundToInt().coerceAtLeast(1)
            val h = size.height.roundToInt().coerceAtLeast(1)
            // A tint that is still held is drawn only while insideBehind() is true; in any other
            // case it stays hidden.
            tint.value?.takeIf { fix.insideBehind() }?.let { bmp ->
                val m = invert(fix.outToMask(w, h, pack.aspect).first)
                // The inverse maps mask coordinates back to canvas pixels, which places the
                // corners of the unit square on the frame.
                if (m != null) {
                    // warp the tint bitmap onto the frame through its four mapped corners
                    val corners = listOf(apply(m, 0f, 0f), apply(m, 1f, 0f), apply(m, 1f, 1f), apply(m, 0f, 1f))
                    // A corner at or behind the projection plane leaves no usable quad, so the
                    // tint is skipped.
                    if (corners.none { it == null }) {
                        // These are the bitmap's own corners, in the same order as corners
                        // (top-left, top-right, bottom-right, bottom-left), and they are passed as
                        // the source points of setPolyToPoly.
                        val dst = floatArrayOf(
                            0f, 0f, bmp.width.toFloat(), 0f,
                            bmp.width.toFloat(), bmp.height.toFloat(), 0f, bmp.height.toFloat()
                        )
                        // These are the mapped canvas corners, used as destination points.
                        // filterNotNull drops nothing here because every corner was checked as
                        // non-null.
                        val src = corners.filterNotNull().flatMap { listOf(it.first, it.second) }
                            .toFloatArray()
                        val transform = android.graphics.Matrix().apply {
                            // With four point pairs, setPolyToPoly builds a perspective transform,
                            // so a tilted mask quad is warped rather than only scaled.
                            setPolyToPoly(dst, 0, src, 0, 4)
                        }
                        val paint = android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG).apply {
                            // SRC_IN replaces the bitmap's color with this color while keeping the
                            // bitmap's alpha, so only pixels with mask coverage are tinted, and
                            // the color's own alpha scales them further.
                            colorFilter = android.graphics.PorterDuffColorFilter(
                                android.graphics.Color.argb(107, 56, 189, 248),
                                android.graphics.PorterDuff.Mode.SRC_IN
                            )
                        }
                        // Drawn through the platform canvas, because both the transform and the
                        // paint are android.graphics objects.
                        drawContext.canvas.nativeCanvas.drawBitmap(bmp, transform, paint)
                    }
                }
            }
            // The radius is a fraction of the canvas width; for example, size 0.05 on a
            // 1080-pixel-wide canvas gives a radius of 54 px.
            ring.value?.let { c ->
                val r = fix.size * w
                val sky = 0xFF38BDF8
                // dark rim first, then the colored ring
                drawCircle(
                    Color.Black.copy(alpha = 0.55f), radius = r + 1.dp.toPx(), center = c,
                    style = Stroke(width = 1.dp.toPx())
                )
                // keep = protect the person (sky); erase = paint over (rose)
                drawCircle(
                    Color(if (fix.keep) sky else 0xFFFB7185), radius = r, center = c,
                    style = Stroke(width = 1.5f.dp.toPx())
                )
            }
        }

        // the paint surface sits over the frame
        Box(
            Modifier.fillMaxSize().pointerInput(pack) {
                // Keying on pack restarts the gesture handler when the pack changes. This box is
                // declared after the Canvas, so it lies on top and receives the touches.
                awaitEachGesture { trackFixDrag(fix, pack, ring) }
            }
        )
    }
}

/**
 * Lays out the controls for fix mode. Every control writes directly to fix or ctl, and the panel
 * recomposes from those values.
 */
@Composable
fun FixCutoutPanel(ctl: EditorController, pack: MaskPack, modifier: Modifier) {
    val fix = ctl.matteFix
    Column(
        modifier
            .padding(8.dp)
            .fillMaxWidth()
            .shadow(12.dp, RoundedCornerShape(12.dp))
            .surface(Color(0xF209090B), W.white(0.1f), RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            itemVerticalAlignment = Alignment.CenterVertically
        ) {
            // Index 0 sets keep to true and index 1 sets it to false, which matches the sky and
            // rose ring colors in the layer.
            Seg(
                options = listOf(
                    "Person" to Color(0xFF0EA5E9),
                    "Not person" to Color(0xFFF43F5E)
                ),
                selected = if (fix.keep) 0 else 1,
                onSelect = { fix.keep = it == 0 }
            )

            // Worked snap: a raw 0.0531 gives 0.0531 / 0.002 = 26.55, which rounds to 27 and
            // yields 0.054; a raw 0.2 is clamped to 0.12.
            Row(
                Modifier.widthIn(min = 140.dp).weight(1f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                T("Size", 12f, W.zinc200)
                // snapped to 0.002 steps and clamped to the track's range
                RangeTrack(
                    fix.size,
                    0.008f,
                    0.12f,
                    { fix.size = ((it / 0.002f).roundToInt() * 0.002f).coerceIn(0.008f, 0.12f) },
                    Modifier.weight(1f),
                    W.sky400,
                    compact = true
                )
            }

            // Undo is enabled only while the project holds at least one fix stroke. When disabled,
            // the button is dimmed to 0.3 alpha and ignores presses.
            val canUndo = ctl.project.cutoutFixes.isNotEmpty()
            Box(
                Modifier
                    .alpha(if (canUndo) 1f else 0.3f)
                    .press(
                        enabled = canUndo,
                        shape = RoundedCornerShape(6.dp),
                        onClick = { fix.undo() }
                    )
                    .padding(8.dp)
            ) {
                Lucide("Undo2", 16.dp, W.zinc200)
            }

            Box(
                Modifier
                    .surface(Color.White, null, RoundedCornerShape(8.dp))
                    .press(pressScale = 0.97f, shape = RoundedCornerShape(8.dp), onClick = { fix.exit() })
                    .padding(horizontal = 14.dp, vertical = 6.dp)
            ) {
                T("Done", 12f, W.zinc900, Wt.semibold)
            }

            // Index 0 sets untilShot to true. The selected fill matches the unselected background,
            // so only the text color marks the choice.
            Seg(
                options = listOf("Until the shot changes" to W.white(0.15f),
                    "This frame" to W.white(0.15f)),
                selected = if (fix.untilShot) 0 else 1,
                selectedText = W.zinc100,
                onSelect = { fix.untilShot = it == 0 }
            )

            // remaining problem spots; a tap jumps to the next one
            val problems = remember(pack) { fix.problems(pack) }
            // The count shown is the size of the list remembered for the current pack, and the
            // link is hidden when that list is empty.
            if (problems.isNotEmpty()) {
                T(
                    "Next spot (${problems.size})", 12f, W.amber300,
                    modifier = Modifier.press(onClick = { fix.nextSpot(pack) }).padding(vertical = 4.dp)
                )
            }

            T(
                "Reset", 12f, W.zinc200,
                modifier = Modifier.press(onClick = { fix.reset() }).padding(vertical = 4.dp)
            )
        }

        // outside a behind caption: offer to put the front caption behind the speaker
        val front = remember { derivedStateOf { fix.frontLineAt() } }
        // derivedStateOf re-evaluates frontLineAt whenever the state it reads changes. The row
        // appears only when fix is outside and a front caption exists.
        if (fix.outside && front.value != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The tap reads front again at click time and toggles only that caption; clearing
                // outside then hides this row.
                Box(
                    Modifier
                        .surface(W.emerald500, null, RoundedCornerShape(8.dp))
                        .press(
                            shape = RoundedCornerShape(8.dp),
                            onClick = {
                                front.value?.let { ctl.toggleBehind(listOf(it)) }
                                fix.outside = false
                            }
                        )
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                ) {
                    T(
                        "Put this caption behind the speaker", 12f, W.black,
                        Wt.semibold
                    )
                }
                T("then paint where the cutout is wrong", 12f, W.zinc400)
            }
        }

        // The message is chosen in order: outside with a front caption, outside alone, then keep
        // versus erase. For example, outside with no front caption shows the message asking to
        // move to a caption that sits behind the speaker.
        T(
            if (fix.outside && front.value != null)
                "This caption is in front of the speaker, so there is no cutout to fix here."
            else if (fix.outside)
                "Move to a caption that sits behind the speaker to fix its cutout."
            else if (fix.keep) "Person: paint over the person where the cutout missed them. " +
                    "The text goes behind there, and follows them as they move."
            else "Not person: paint over what is not the person. " +
                    "The text shows in front there, and stays where you paint it.",
            11.5f, W.zinc500, leading = 1.375f
        )
    }
}

/** A segmented choice; the selected option is filled with its own color. */
@Composable
private fun Seg(
    options: List<Pair<String, Color>>,
    selected: Int,
    selectedText: Color = W.white,
    onSelect: (Int) -> Unit
) {
    // Keeps no state of its own: the selection comes from the caller, and onSelect receives the
    // tapped index, even when that index is already selected.
    Row(
        Modifier
            .surface(W.white(0.06f), null, RoundedCornerShape(8.dp))
            .padding(2.dp)
    ) {
        // Unselected options are transparent and show zinc400 text, so only the selected option
        // shows its fill.
        options.forEachIndexed { index, (label, fill) ->
            val isSelected = index == selected
            Box(
                Modifier
                    .background(if (isSelected) fill else Color.Transparent, RoundedCornerShape(6.dp))
                    .press(shape = RoundedCornerShape(6.dp), onClick = { onSelect(index) })
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            ) {
                T(label, 12f, if (isSelected) selectedText else W.zinc400, Wt.semibold, maxLines = 1)
            }
        }
    }
}
