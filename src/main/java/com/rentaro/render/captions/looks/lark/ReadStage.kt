package com.rentaro.render.captions.looks.lark

import com.rentaro.render.captions.looks.contract.DrawInput
import com.rentaro.render.captions.looks.contract.MaskGrid
import com.rentaro.render.captions.looks.contract.NBox
import com.rentaro.render.captions.looks.contract.PersonSnap
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * The stage and the work-box: frame size, unit, face box, head top and safe lines that
 * caption placement reads from.
 *
 * Pure. No Canvas, no Android.
 */

// ── Safe zones + margins, in units of u unless noted.
private const val MARGIN_U = 0.060 // edge margin
private const val SIDE_ROOM_U = 0.55 // room beside the face needed to open a side box
private const val HAIR_OVER_FACE = 0.37 // crown reach over the face box, as a fraction of face height
const val ROOM_MIN_U = 0.21 // headroom above the head that counts as room above
private const val UNDER_CHIN_U = 0.105 // chest clears the face bottom by this much
private const val MIN_CHEST_U = 0.42 // below this the chest box is lifted (or a side box opens)
private const val FACE_GAP_U = 0.04 // side-box gap between column edge and face box
// Top/bottom safe lines as fractions of frame height, per aspect.
private val SAFE = mapOf("9:16" to doubleArrayOf(0.07, 0.82), "4:5" to doubleArrayOf(0.05, 0.88), "1:1" to doubleArrayOf(0.05, 0.9), "16:9" to doubleArrayOf(0.06, 0.92))
// Face box used when neither the snapshot nor the mask gives one, relative to the video box.
private val DEFAULT_FACE = NBox(0.29, 0.21, 0.42, 0.27)

/**
 * True on a portrait 9:16 or 4:5 frame with at least ROOM_MIN_U of room between the top
 * safe line and the top of the head.
 */
fun hasRoomAbove(st: Stage): Boolean =
  (st.aspect == "9:16" || st.aspect == "4:5") &&
  st.h > st.w && st.roomTop >= st.u * ROOM_MIN_U

private fun rectOf(b: NBox, W: Double, H: Double): Rect = Rect(b.x * W, b.y * H, (b.x + b.w) * W, (b.y + b.h) * H)
private fun validBox(b: NBox?): Boolean = b != null && listOf(b.x, b.y, b.w, b.h).all { it.isFinite() } &&
  b.w > 0.01 && b.h > 0.01 && b.x > -0.5 && b.y > -0.5 && b.x + b.w < 1.5 && b.y + b.h < 1.5

/** A grid is usable when it has at least 2×2 cells, enough alpha values and a positive full value. */
private fun gridOk(g: MaskGrid?): Boolean = g != null && g.cols > 1 && g.rows > 1 && g.alpha.size >= g.cols * g.rows && g.full > 0

/** Person alpha at a frame point (nearest cell), 0 when the value is not finite. */
fun alphaAt(g: MaskGrid, x: Double, y: Double, W: Double, H: Double): Double {
  // Points outside the frame clamp to the nearest edge cell.
  val c = min(g.cols - 1, max(0, floor(x / W * g.cols).toInt()))
  val r = min(g.rows - 1, max(0, floor(y / H * g.rows).toInt()))
  return (g.alpha[r * g.cols + c] / g.full).takeIf { it.isFinite() } ?: 0.0
}

/** Face box estimated from the mask: its width is the person span on the row 18% down the
 *  person's height; null when the mask has no person. */
private fun faceFromGrid(g: MaskGrid, W: Double, H: Double): Rect? {
  var top = -1
  for (r in 0 until g.rows) { if ((0 until g.cols).any { c -> g.alpha[r * g.cols + c] / g.full > 0.5 }) { top = r; break } }
  if (top < 0) return null
  var bot = g.rows - 1
  loop@ for (r in g.rows - 1 downTo 0) { for (c in 0 until g.cols) if (g.alpha[r * g.cols + c] / g.full > 0.5) { bot = r; break@loop } }
  // The sampling row is 18% of the person's row span below the first person row, rounded, at least
  // one row down and never past the last row. With top 2 and bottom 52 it is row 11.
  val band = min(g.rows - 1, max(1, jsRound((bot - top) * 0.18).toInt()) + top)
  var lo = -1; var hi = -1
  // lo and hi are the outermost person cells on the row, so any gaps between them still count as
  // width.
  for (c in 0 until g.cols) if (g.alpha[band * g.cols + c] / g.full > 0.5) { if (lo < 0) lo = c; hi = c }
  if (lo < 0) return null
  val x0 = lo.toDouble() / g.cols * W
  val x1 = (hi + 1).toDouble() / g.cols * W
  val faceW = x1 - x0
  // Face top sits 0.3 face widths below the first person row; the box is 0.75 widths tall,
  // inset by 12% of the width on each side.
  val faceTop = top.toDouble() / g.rows * H + 0.30 * faceW
  val px = faceW * 0.12
  // With faceW = 300 the box sits 90 below the first person row, is inset 36 on each side, and is
  // 228 wide and 225 tall.
  return Rect(x0 + px, faceTop, x1 - px, faceTop + faceW * 0.75)
}

/** Reads the stage geometry from the frame and the person snapshot. */
fun readStage(input: DrawInput, snap: PersonSnap?): Stage {
  // NaN or zero sizes fall back to 1 and negatives are raised to 1, so later divisions by W and H
  // never divide by zero.
  val W = max(1.0, input.frame.width.takeUnless { it.isNaN() || it == 0.0 } ?: 1.0)
  val H = max(1.0, input.frame.height.takeUnless { it.isNaN() || it == 0.0 } ?: 1.0)
  val aspect = when {
    // A known aspect given with the frame wins. Otherwise the width-to-height ratio picks one;
    // 1080×1350 (0.8) gives "4:5".
    input.frame.aspect in listOf("9:16", "16:9", "1:1", "4:5") -> input.frame.aspect
    W >= 1.2 * H -> "16:9"
    W >= 0.9 * H -> "1:1"
    W >= 0.7 * H -> "4:5"
    else -> "9:16"
  }
  // The unit is the frame width, capped at the width a 9:16 frame of this height would have.
  // 1080×1920 gives 1080 and 1920×1080 gives 607.5, so on landscape frames it follows the height.
  val u = min(W, H * 9 / 16)
  val video = input.frame.video
  // An invalid video box means the whole frame is used.
  val fc = if (validBox(video)) rectOf(video!!, W, H) else Rect(0.0, 0.0, W, H)
  val grid = if (gridOk(snap?.grid)) snap!!.grid else null
  // The snapshot face comes first, then the mask estimate. When both are missing, or the mask
  // holds no person, the default box scaled into the video rectangle is used.
  val face = when {
    validBox(snap?.face) -> rectOf(snap!!.face!!, W, H)
    grid != null -> faceFromGrid(grid, W, H)
    else -> null
  } ?: Rect(fc.x0 + DEFAULT_FACE.x * (fc.x1 - fc.x0), fc.y0 + DEFAULT_FACE.y * (fc.y1 - fc.y0), fc.x0 + (DEFAULT_FACE.x + DEFAULT_FACE.w) * (fc.x1 - fc.x0), fc.y0 + (DEFAULT_FACE.y + DEFAULT_FACE.h) * (fc.y1 - fc.y0))
  val faceH = face.y1 - face.y0
  val faceCx = (face.x0 + face.x1) / 2
  // Top of the head: estimated from the face box, refined by the mask when there is one —
  // the first row down the face centre line with >50% person.
  var top = face.y0 - HAIR_OVER_FACE * faceH
  if (grid != null) {
    val rowH = H / grid.rows
    var r = 0
    // Only rows above the face's mid-height are searched. If none is over half person, the
    // estimate from the face box stands.
    while (r * rowH < face.y0 + faceH * 0.5) {
      val a = alphaAt(grid, faceCx, (r + 0.5) * rowH, W, H)
      if (a > 0.5) {
        val prev = if (r > 0) alphaAt(grid, faceCx, (r - 0.5) * rowH, W, H) else 0.0
        // The head starts inside the row above by its partial coverage, or else inside this row.
        top = if (prev > 0.02) r * rowH - prev * rowH else (r + 1) * rowH - a * rowH
        break
      }
      r++
    }
  }
  val s = SAFE.getValue(aspect)
  // The head top is clamped to 0, and roomTop is never negative, even when the head rises above
  // the top safe line.
  return Stage(W, H, u, aspect, fc, face, max(0.0, top), face.y1, faceCx, grid != null, grid, s[0] * H, s[1] * H, MARGIN_U * u, max(0.0, max(0.0, top) - s[0] * H))
}

/** Unit size for columns of a work-box: u for chest boxes; for side boxes the box width
 *  over 0.62, kept between u and 1.6u. */
fun sideUnit(st: Stage, box: WorkBox): Double = if (box.mode != "side") st.u else min(st.u * 1.6, max(st.u, (box.x1 - box.x0) / 0.62))

/** Work-box: a side column beside the face when one side has room and the chest is short or
 *  the frame is wide, else a chest band below the chin. */
fun workBox(st: Stage, want: String): WorkBox {
  var side = want
  val dL = st.face.x0 - st.margin
  val dR = st.w - st.margin - st.face.x1
  val chestTop = max(st.chin + st.u * UNDER_CHIN_U, st.topSafe)
  val chestH = st.bottomSafe - chestTop
  val roomOf = { s: String -> if (s == "left") dL else dR }
  // A side box needs 0.55u beside the face on at least one side (594 px at u = 1080). It also
  // needs either a chest shorter than 0.42u or a frame wider than 0.95 of its height.
  if (max(dL, dR) >= st.u * SIDE_ROOM_U && (chestH < st.u * MIN_CHEST_U || st.w > st.h * 0.95)) {
    // Not enough room on the wanted side: take the other one.
    if (roomOf(want) < st.u * SIDE_ROOM_U) side = if (want != "left") "left" else "right"
    // The box starts 10% of the face height above the face top, never above the top safe line.
    val boxTop = max(st.topSafe, st.face.y0 - (st.face.y1 - st.face.y0) * 0.1)
    // A swap always lands on a side with enough room, since the larger of the two rooms passed the
    // check above.
    if (side == "left") {
      val x1 = st.face.x0 - st.u * FACE_GAP_U
      return WorkBox("side", side, st.margin, boxTop, x1, st.bottomSafe, (st.margin + x1) / 2.0)
    }
    val x0 = st.face.x1 + st.u * FACE_GAP_U
    return WorkBox("side", side, x0, boxTop, st.w - st.margin, st.bottomSafe, (x0 + st.w - st.margin) / 2.0)
  }
  // Chest: lean to the side with clearly more room; a short chest is lifted to MIN_CHEST_U tall.
  if (abs(dL - dR) > st.u * 0.15) side = if (dL > dR) "left" else "right"
  // A lifted chest box ends at bottomSafe and starts 0.42u above it, or at topSafe when that is
  // lower. It may then reach over the chin.
  val chestY0 = if (chestH >= st.u * MIN_CHEST_U) chestTop else max(st.topSafe, st.bottomSafe - st.u * MIN_CHEST_U)
  // The centre follows the face centre, kept at least 0.30u inside each margin.
  return WorkBox("chest", side, st.margin, chestY0, st.w - st.margin, st.bottomSafe, min(st.w - st.margin - st.u * 0.30, max(st.margin + st.u * 0.30, st.cx)))
}
