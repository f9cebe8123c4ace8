package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.contract.DrawInput
import com.rentaro.render.captions.looks.contract.FrameInfo
import com.rentaro.render.captions.looks.contract.MaskGrid
import com.rentaro.render.captions.looks.contract.NBox
import com.rentaro.render.captions.looks.contract.PersonSnap
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/*
 * Find where the person is — the face, the body, and the empty rooms around them.
 *
 * The person is read from the snapshot the app streams to the renderer
 * (`input.personAt(t)`, falling back to `input.person`). A malformed or
 * missing grid yields a guess inside the video box instead of a crash.
 */
private const val ALPHA_ON: Double = 0.5
private const val WIDE_FACE_H: Double = 0.1
private const val CLOSE_FACE_H: Double = 0.22
private const val BAND_W: Double = 0.8
private const val BAND_H: Double = 0.2
private const val EYES_AT: Double = 0.4
private const val MOUTH_AT: Double = 0.75
/**
 * This is half of BAND_H, so each band is centred on its dy. For the eyes, it spans 0.3 to 0.5 of
 * the face height.
 */
private const val OFF_CENTRE: Double = 0.1
private const val HEAD_UP: Double = 0.4
private const val HEAD_SIDE: Double = 0.25
private const val GUESS_SHOULDER: Double = 0.58
/**
 * These guesses are video-relative and are mapped into the frame by toFrame.
 */
private val GUESS_FACE: NBox = NBox(0.32, 0.19, 0.45, 0.33)
private val GUESS_BODY: NBox = NBox(0.04, 0.11, 0.92, 0.89)

/**
 * Convert a video-relative box into frame space (0-1) using the video box.
 */
private fun toFrame(b: NBox, v: NBox): NBox =
    NBox(x = v.x + b.x * v.w, y = v.y + b.y * v.h, w = b.w * v.w, h = b.h * v.h)

/**
 * Grow a box outward: `side`, `up` and `down` are fractions of its own size,
 * and the result is clamped to the frame. Used to widen a detected face out
 * to the head.
 */
public fun growBox(b: NBox, side: Double, up: Double, down: Double = 0.0): NBox {
    // Clamping happens before the width is taken, so the grown box shrinks at frame edges. For
    // example, x 0.4, w 0.2 and side 0.25 give 0.35 to 0.65.
    val x0: Double = clamp(b.x - b.w * side)
    val x1: Double = clamp(b.x + b.w * (1 + side))
    val y0: Double = clamp(b.y - b.h * up)
    val y1: Double = clamp(b.y + b.h * (1 + down))
    return NBox(x = x0, y = y0, w = x1 - x0, h = y1 - y0)
}

/**
 * How much of [box] is covered by the person's cutout (0-1): the fraction of
 * grid cells under the box whose alpha is at least half of full.
 *
 * @param box The frame-space rect to measure.
 * @param grid The person-cutout grid, or null when unknown.
 * @return The covered fraction, 0.0 when the box or grid is missing/empty.
 */
public fun coverOf(box: NBox, grid: MaskGrid?): Double {
    val g = grid ?: return 0.0
    if (box.w <= 0.0 || box.h <= 0.0) return 0.0
    // NaN fails every comparison, so the size check above lets it through. Without this check,
    // floor/ceil of NaN would turn into index 0 and sample the wrong cells.
    if (box.x.isNaN() || box.y.isNaN() || box.w.isNaN() || box.h.isNaN()) return 0.0
    val g0: Double = g.cols.toDouble()
    val g1: Double = g.rows.toDouble()
    val alpha = g.alpha
    val full: Double = g.full.toDouble()
    val c0: Int = max(0.0, floor(box.x * g0)).toInt()
    // The upper edge uses ceil(...) - 1, so a box that ends exactly on a cell border stops before
    // the next cell. For example, with 10 cols, x 0.2 and w 0.3 give cells 2..4.
    val c1: Int = min(g0 - 1, ceil((box.x + box.w) * g0) - 1).toInt()
    val r0: Int = max(0.0, floor(box.y * g1)).toInt()
    val r1: Int = min(g1 - 1, ceil((box.y + box.h) * g1) - 1).toInt()
    // The box lies wholly off the grid after clamping to the grid bounds.
    if (c1 < c0 || r1 < r0) return 0.0
    var on: Int = 0
    var total: Int = 0

    var r: Int = r0
    while (r <= r1) {
        var c: Int = c0
        while (c <= c1) {
            total += 1
            // Alpha is row-major with a stride of cols. A cell counts once its alpha reaches half
            // of full.
            if (alpha[r * g0.toInt() + c] / full >= ALPHA_ON) on += 1
            c += 1
        }
        r += 1
    }
    if (total <= 0) return 0.0
    return on.toDouble() / total
}

/**
 * Read where the person is from an alpha grid.
 *
 * Walks every row of the grid; a cell counts as "person" when its alpha is
 * at least half of full. For each row the left-most and right-most person cell
 * give that row's extent; the body box is the bounding box of all such rows.
 * Rows without a person cell get an empty extent (left 1, right 0).
 *
 * @param grid A person-cutout alpha grid.
 * @return The body box plus the per-row extents, or null when no cell is person.
 */
private fun readGrid(grid: MaskGrid): PersonGridRead? {
    val cols: Int = grid.cols
    val rows: Int = grid.rows
    val alpha = grid.alpha
    val full: Double = grid.full.toDouble()
    val prows = ArrayList<PersonRow>(rows)
    var minX: Double = 1.0
    var minY: Double = 1.0
    var maxX: Double = 0.0
    var maxY: Double = 0.0

    var r: Int = 0
    while (r < rows) {
        var left: Int = -1
        var right: Int = -1
        var c: Int = 0
        while (c < cols) {
            if (alpha[r * cols + c] / full >= ALPHA_ON) {
                if (left < 0) left = c
                right = c
            }
            c += 1
        }
        val cy: Double = ((r + 0.5) / rows)
        if (left >= 0) {
            val lx: Double = left.toDouble() / cols
            // The right edge is the far side of the last person cell. With 10 cols and cells 3..6,
            // the extent is 0.3 to 0.7.
            val rx: Double = (right + 1).toDouble() / cols
            prows.add(PersonRow(y = cy, left = lx, right = rx))
            minX = min(minX, lx)
            maxX = max(maxX, rx)
            val ry0: Double = r.toDouble() / rows
            val ry1: Double = (r + 1).toDouble() / rows
            minY = min(minY, ry0)
            maxY = max(maxY, ry1)
        } else {
            // Every grid row gets an entry, so freeAt can index rows by y * rows.size. Left 1 and
            // right 0 fail every right > left test.
            prows.add(PersonRow(y = cy, left = 1.0, right = 0.0))
        }
        r += 1
    }
    // With no person cell, minX stays 1 and maxX stays 0, so this returns null.
    if (maxX <= minX || maxY <= minY) return null
    return PersonGridRead(body = NBox(x = minX, y = minY, w = maxX - minX, h = maxY - minY), rows = prows)
}

/**
 * Find the face and the shoulder line in a person's silhouette rows.
 *
 * Below the top of the silhouette, the narrowest row seen so far tracks the
 * neck; the shoulders are the first row wider than 1.6 times that. The face
 * box is taken from the extents of the rows above the shoulders. With no
 * row that has width, the body box itself is the face and the shoulders
 * sit at its middle.
 *
 * @param rows Per-row person extents, top to bottom.
 * @param body The body box, in frame space.
 * @return The estimated face and shoulder level.
 */
private fun faceFromRows(rows: List<PersonRow>, body: NBox): PersonFaceEstimate {
    val with = ArrayList<PersonRow>()
    for (r in rows) {
        if (r.right > r.left) with.add(r)
    }
    if (with.isEmpty()) return PersonFaceEstimate(face = body, shoulderY = body.y + body.h * 0.5)
    val top: Double = with[0].y

    var shoulderY: Double = body.y + body.h * 0.5
    // Starting at infinity makes the first row past the crown set headW. Since 1.6 * infinity is
    // infinity, no shoulder can be found on that row.
    var headW: Double = Double.POSITIVE_INFINITY
    for (i in 0 until with.size) {
        val row = with[i]
        val w: Double = row.right - row.left
        // Rows within 8% of body height below the top are skipped, so the narrow crown is not
        // taken as the neck.
        if (row.y > top + body.h * 0.08) {
            if (w < headW) {
                headW = w
            } else if (w > 1.6 * headW) {
                // If no row is ever 1.6 times the narrowest, shoulderY keeps the body-middle
                // default.
                shoulderY = row.y
                break
            }
        }
    }

    val sub = ArrayList<PersonRow>()
    for (sb in with) {
        if (sb.y < shoulderY) sub.add(sb)
    }
    var hl: Double = Double.POSITIVE_INFINITY
    var hr: Double = Double.NEGATIVE_INFINITY
    for (q in sub) {
        hl = min(hl, q.left)
        hr = max(hr, q.right)
    }
    val depth: Double = shoulderY - top
    val width: Double = hr - hl
    // The face is the middle 70% of the head width and 20%-90% of the depth from top to shoulders.
    // For example, hl 0.4, hr 0.6, top 0.1 and shoulder 0.4 give x 0.43, w 0.14, y 0.16 and h
    // 0.21.
    val face: NBox = NBox(x = hl + width * 0.15, y = top + depth * 0.2, w = width * 0.7, h = depth * 0.7)
    return PersonFaceEstimate(face = face, shoulderY = shoulderY)
}

/**
 * Build a [PersonFrame] from the app's person-cutout read (and the face rect)
 * plus the frame box.
 *
 * Uses the cutout grid when it is usable, else the face rect, else a guess
 * placed inside the video box with `basis = "guess"`; nothing thrown is
 * allowed to reach the caller.
 *
 * @param snap The app-provided person snapshot, or null when none has been streamed.
 * @param frame The frame info carrying the video rect in frame coords.
 * @return A complete person read, never null.
 */
public fun readPerson(snap: PersonSnap?, frame: FrameInfo): PersonFrame {
    // With no video rect, the guesses are placed across the whole frame.
    val v: NBox = frame.video ?: NBox(x = 0.0, y = 0.0, w = 1.0, h = 1.0)
    var basis: String = "guess"
    var body: NBox = toFrame(GUESS_BODY, v)
    var face: NBox = toFrame(GUESS_FACE, v)
    var shoulderY: Double = v.y + v.h * GUESS_SHOULDER
    var rows: List<PersonRow> = emptyList()
    var read: PersonGridRead? = null
    var failed: Boolean = false
    try {
        var grid: MaskGrid? = snap?.grid
        if (grid != null) {
            // The grid is used only when alpha holds at least cols * rows cells. Otherwise it is
            // treated as absent.
            if (grid.cols > 0 && grid.rows > 0 && grid.alpha.size >= grid.cols * grid.rows) {
                Unit
            } else {
                grid = null
            }
        }
        read = if (grid != null) readGrid(grid) else null
    } catch (e: Exception) {
        failed = true
    }
    if (read != null) {
        basis = "mask"
        // A failure part-way keeps what was already read.
        try {
            // A body or face supplied in the snapshot wins over the one read from the grid. The
            // grid still supplies rows and the shoulder line.
            body = snap?.body ?: read.body
            rows = read.rows
            val f: PersonFaceEstimate = faceFromRows(rows, body)
            face = snap?.face ?: f.face
            shoulderY = f.shoulderY
        } catch (e: Exception) {
        }
    } else if (!failed && snap?.face != null) {
        basis = "face"
        // A failure part-way keeps what was already read.
        try {
            face = snap.face
            // Without a body, one is built from the face. It starts 0.9 face widths to the left,
            // is 2.8 face widths wide (capped at 1), and runs from above the head to the frame
            // bottom.
            body = snap.body
                ?: NBox(
                    x = clamp(face.x - face.w * 0.9),
                    y = clamp(face.y - face.h * HEAD_UP),
                    w = min(1.0, face.w * 2.8),
                    h = 1 - clamp(face.y - face.h * HEAD_UP),
                )
            // The shoulders are placed 1.25 face heights below the face top.
            shoulderY = clamp(face.y + face.h * 1.25)
        } catch (e: Exception) {
        }
    }
    val detected: Boolean = basis != "guess"
    // The head is the face widened by a quarter of its width on each side and raised by 0.4 of its
    // height.
    val head: NBox = growBox(face, HEAD_SIDE, HEAD_UP)
    val cx: Double = face.x + face.w / 2.0
    val side: String = if (cx < 0.40) "left" else if (cx > 0.60) "right" else "center"
    // A face taller than 0.22 of the frame is "close", and one shorter than 0.1 is "wide".
    val size: String = if (face.h > CLOSE_FACE_H) "close" else if (face.h < WIDE_FACE_H) "wide" else "medium"
    // The grid is passed on only when the read came from it.
    val maskGrid: MaskGrid? = if (basis == "mask" && snap != null) snap.grid else null
    return PersonFrame(
        present = detected,
        source = basis,
        body = body,
        face = face,
        head = head,
        eyes = personBand(face, EYES_AT),
        mouth = personBand(face, MOUTH_AT),
        shoulderY = shoulderY,
        centerX = cx,
        side = side,
        framing = size,
        rows = rows,
        grid = maskGrid,
    )
}

/**
 * Horizontal band across the face, centred at vertical fraction `dy`
 * (0.4 for the eyes, 0.75 for the mouth); the band spans 0.8 x 0.2 of the
 * face box and is centred horizontally.
 */
private fun personBand(b: NBox, dy: Double): NBox =
    NBox(
        x = b.x + b.w * (1 - BAND_W) / 2.0,
        y = b.y + b.h * (dy - OFF_CENTRE),
        w = BAND_W * b.w,
        h = BAND_H * b.h,
    )

/**
 * Measure the person for a span whose picture opens at [openT] (renderer
 * time).
 *
 * Asks [DrawInput.personAt] for the snapshot streamed for that moment
 * and falls back to [DrawInput.person], then to a guess.
 */
public fun personForSpan(input: DrawInput, openT: Double): PersonFrame {
    var snap: PersonSnap? = null
    try {
        // personAt may be absent or may throw. Either way the code falls back to input.person.
        snap = input.personAt?.invoke(openT)
    } catch (e: Exception) {
        snap = null
    }
    return readPerson(snap ?: input.person, input.frame)
}

/**
 * Does [a] overlap [b] at all — the test that keeps a picture off the
 * head? Exclusive edges, so two units sharing only a border do not count
 * as a clash.
 *
 * @param a First rect in the same fraction frame as [b].
 * @param b Second rect.
 * @return True when the two rects share any area.
 */
public fun boxesOverlap(a: NBox, b: NBox): Boolean =
    (a.x < b.x + b.w) && (b.x < a.x + a.w) && (a.y < b.y + b.h) && (b.y < a.y + a.h)

/**
 * Would a picture at [box] cover the eyes or the mouth band?
 *
 * @param box The candidate picture rect to test.
 * @param pf The person read.
 * @return True when the picture touches the eye or mouth band.
 */
public fun coversFace(box: NBox, pf: PersonFrame): Boolean =
    boxesOverlap(box, pf.eyes) || boxesOverlap(box, pf.mouth)

/**
 * The empty rooms around the person, largest first.
 *
 * Only rooms wider and taller than 0.02 are offered. Order is area
 * descending so a beat that must be placed gets the best room first.
 */
public fun roomsAround(pf: PersonFrame, safe: SafeArea): List<Room> {
    val h: NBox = pf.head
    val rooms = ArrayList<Room>()
    run { val l = safe.left; val tp = safe.top; val r = safe.right; val bo = h.y; addRoom(safe, rooms, "above", l, tp, r, bo) }
    run { val l = safe.left; val tp = h.y; val r = h.x; val bo = pf.shoulderY; addRoom(safe, rooms, "left", l, tp, r, bo) }
    run { val l = h.x + h.w; val tp = h.y; val r = safe.right; val bo = pf.shoulderY; addRoom(safe, rooms, "right", l, tp, r, bo) }
    run { val l = safe.left; val tp = pf.face.y + pf.face.h; val r = safe.right; val bo = min(safe.bottom, pf.body.y + pf.body.h); addRoom(safe, rooms, "chest", l, tp, r, bo) }
    run { val l = safe.left; val tp = pf.body.y + pf.body.h; val r = safe.right; val bo = safe.bottom; addRoom(safe, rooms, "below", l, tp, r, bo) }
    // sortedWith is stable, so rooms of equal area keep the order above, left, right, chest,
    // below. Rooms can overlap: chest shares height with left and right.
    return rooms.sortedWith(compareByDescending { it.area })
}

/**
 * Intersect a raw rect with the safe area and append it as a [Room] if the
 * covered part is wider and taller than 0.02; a no-op otherwise.
 */
private fun addRoom(
    safe: SafeArea,
    rooms: ArrayList<Room>,
    name: String,
    rawL: Double,
    rawT: Double,
    rawR: Double,
    rawB: Double,
) {
    val l: Double = max(safe.left, rawL)
    val r: Double = min(safe.right, rawR)
    val t: Double = max(safe.top, rawT)
    val b: Double = min(safe.bottom, rawB)
    val w: Double = r - l
    // Both sides must exceed 0.02. A room exactly 0.02 wide is dropped.
    if (w <= 0.02) return
    val h: Double = b - t
    if (h <= 0.02) return
    rooms.add(Room(where = name, box = NBox(x = l, y = t, w = w, h = h), area = w * h))
}

/**
 * Find room for a beat: the person, the safe area, and the free rooms,
 * in one call.
 */
public fun stageFor(input: DrawInput, openT: Double): StageForResult {
    val pf: PersonFrame = personForSpan(input, openT)
    val safe: SafeArea = safeArea(input.frame.aspect)
    val rs: List<Room> = roomsAround(pf, safe)
    return StageForResult(person = pf, safe = safe, rooms = rs)
}

/**
 * The free horizontal spans left and right of the person at height [y]:
 * from the safe area's left edge to the person's left edge on that row, and
 * from the person's right edge to the safe area's right edge. Without rows
 * the body box is used; a row with no person splits at the middle.
 *
 * @param pf The person read.
 * @param y Fractional height of the row to measure.
 * @param safe The safe area bounding both spans.
 * @return The free spans on either side of that row.
 */
public fun freeAt(pf: PersonFrame, y: Double, safe: SafeArea): FreeAtResult {
    var l: Double = pf.body.x
    var r: Double = pf.body.x + pf.body.w
    if (pf.rows.isNotEmpty()) {
        // The row index is floor(y * n) clamped to 0..n-1. With 100 rows, y 0.345 reads row 34.
        val i: Int = min((pf.rows.size - 1).toDouble(), max(0.0, floor(y * pf.rows.size))).toInt()
        val row = pf.rows[i]
        if (row.right > row.left) {
            l = row.left
            r = row.right
        } else {
            // A row with no person splits the free space at 0.5, so the two spans meet in the
            // middle.
            l = 0.5
            r = 0.5
        }
    }
    // Clamping to the safe edges gives a zero-width span, never a reversed one, when the person
    // reaches past an edge.
    return FreeAtResult(left = Pair(safe.left, max(safe.left, l)), right = Pair(min(safe.right, r), safe.right))
}
