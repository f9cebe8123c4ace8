package com.rentaro.render.captions.looks.lark

import com.rentaro.render.captions.looks.contract.CleanWord

private const val MAX_HIDDEN = 0.4
private const val CHEST_MID = 0.53
private const val EDGE_U = 0.053
private const val LINE_U = 0.058
private const val LINE_SMILE_U = -1.6
private const val CHEST_CHIN_GAP_U = 0.03
private const val TOTEM_LEAD_U = 0.069
private const val DRIZZLE_BELOW_HAIR_U = 0.10
private const val SHORT_BEAT = 3
private const val STACK_FIT_U = 0.84
private const val STACK_MIN_U = 0.10
private const val STACK_MAX_U = 0.27
private const val PERCH_U = 0.20
private const val PERCH_DROP_U = 0.018
private const val LEAD_WRAP_U = 0.62
private const val LEAD_U = 0.054
private const val TAIL_INDENT_U = 0.13
private const val TAIL_MID_U = 0.10
private const val G_SMALL = 0.019
private const val G_STACK = 0.011
private const val G_LEAD_STACK = 0.041
private const val G_CHEST_LEAD = 0.041
private const val G_CHEST_TAIL = 0.018
private const val G_HALO_LEAD = 0.025
private const val G_HALO_TOP = 0.073
private const val G_TOP_ALONE = 0.034
private const val PUNCH_MID = 0.40
private const val HALO_FIT_U = 0.72
private const val HALO_TOP_FIT_U = 0.64
private const val HALO_TUCK = 0.35
private const val HALO_LEAN = -14.0
private const val RAMP_TOP = 1.2
private const val HALO_MAX_U = 0.22
private const val HALO_UNDER_BASE = 0.115
private const val HALO_UNDER_PER = 0.13
private const val HALO_TOP_U = 0.13
private const val HALO_LEAD_DROP_U = 0.012
private const val LINE_WRAP_U = 0.86
private const val INLINE_BIG = 1.3
private const val ROOM_MID = 0.44
private const val STACK_FIT2_U = 0.66
private const val STACK_TUCK = 0.43
private const val HALO_BEND_U = 1.1
private const val CHEST_BOW_U = 2.1
private const val CHEST_MAX_U = 0.27
private const val CHEST_FIT_U = 0.80

private fun edgeU(a: RoomArgs): Double = a.ctx.style.roomEdge ?: EDGE_U

// The room for a beat, cycling through the style's room list; "chest" when the
// list is empty.
fun roomFor(style: LarkStyle, beatIndex: Int): String {
    val n = style.room.size
    if (n == 0) return "chest"
    // Wraps any index, negative too, into the list: with three rooms, beat -1 gives room 2.
    return style.room[((beatIndex % n) + n) % n]
}

// Which room a plan kind is set in. Anything unnamed keeps the chest.
fun roomOfPlan(kind: String): String = when (kind) {
    "cascade" -> "drizzle"
    "zigzag" -> "perch"
    "pillar" -> "totem"
    "ledger" -> "tower"
    "rise", "crown" -> "halo"
    else -> "chest"
}

private fun piece(
    a: RoomArgs, it: Item, x: Double, y: Double, kind: String, layer: String? = null,
    finish: String? = null, anchor: String? = null, row: String? = null,
    bend: Double? = null, color: String? = null
): Piece {
    val s = a.ctx.style
    val word = it.word
    val p = Piece(
        word.id, it.text, it.tier, it.face, it.px, color ?: it.color, x, y, it.w, 0.0,
        layer = layer ?: "front",
        at = word.start,
        len = Math.max(0.0, word.end - word.start),
        finish = finish ?: if (it.tier == "big") (s.finish[kind] ?: "flat") else "flat",
        arrival = when (it.tier) {
            "big" -> s.arrive.big
            "mid" -> s.arrive.mid
            else -> s.arrive.small
        },
        side = if (anchor == "middle") "right" else a.side,
        anchor = anchor ?: "start",
        row = row ?: word.id,
        drop = 0.0,
        gap = 0.0,
        start = word.start,
        end = word.end,
        style = word.style,
        own = pieceOwn(word)
    )
    // A bend that is null, zero or NaN is skipped, and Indic text is never bent. The bend centre
    // sits `bend` below the word's middle.
    if (bend != null && bend != 0.0 && !bend.isNaN() && !isIndic(it.text)) p.bend =
        Bend(x + it.w / 2, y + bend, bend)
    return p
}

// Where a run of lines ends: straight down the measured tops and bottoms of
// each row, with `gap` between rows.
private fun rowsBottom(rows: List<Row>, top: Double, gap: Double): Double {
    var y = top
    rows.forEachIndexed { i, r ->
        if (i > 0) y += rowBelow(rows[i - 1]) + gap
        y += rowAbove(r)
    }
    return y
}

private fun smallItems(a: RoomArgs, kind: String, words: List<CleanWord>, u0: Double): List<Item> {
    // The small size is u0 stage units, scaled by the args scale and the style's small scale.
    val px = u0 * a.ctx.st.u * a.s * a.ctx.style.smallScale
    return words.map { w -> item(a.ctx, kind, w, "small", px) }
}

// A big word at `px`, shrunk when it is wider than `fit`.
private fun bigFit(a: RoomArgs, kind: String, w: CleanWord, px: Double, fit: Double): Item {
    var it = item(a.ctx, kind, w, "big", px)
    // Width scales with px, so one re-measure fits the word. For example, a word 500 wide at px
    // 200 with a fit of 400 becomes px 160.
    if (it.w > fit) it = item(a.ctx, kind, w, "big", px * fit / it.w)
    return it
}

private fun lay(
    a: RoomArgs, rows: List<Row>, top: Double, kind: String, align: String, gap: Double,
    x0: Double, cx: Double? = null
): List<Piece> {
    if (rows.isEmpty()) return emptyList()
    return placeRows(
        rows, a.chest.copy(x0 = x0, cx = cx ?: a.chest.cx), align, "left", top,
        gaps = { _, _ -> gap }, kind = kind, style = a.ctx.style, at = timing
    )
}

// Shift a set of measured pieces onto the chest: centred at `mid` between the
// chin and the bottom safe line, kept above the bottom and below the chin gap.
private fun placeChest(a: RoomArgs, pieces: List<Piece>, mid: Double = CHEST_MID): List<Piece> {
    if (pieces.isEmpty()) return pieces
    val st = a.ctx.st
    val floor = st.chin + st.u * CHEST_CHIN_GAP_U
    val target = st.chin + mid * (st.bottomSafe - st.chin)
    val band = boundsOf(pieces, tight = true)
    // Centres on the target but never pushes the band past the bottom safe line. The chin floor is
    // applied last, so a band taller than the room keeps its top below the chin and runs over the
    // bottom instead.
    val dy = minOf(target - (band.y0 + band.y1) / 2, st.bottomSafe - band.y1).let { maxOf(it, floor - band.y0) }
    return pieces.map { shiftPiece(it, 0.0, dy) }
}

// Height the chest offers below the chin gap.
private fun chestRoom(a: RoomArgs): Double = a.ctx.st.bottomSafe - (a.ctx.st.chin + a.ctx.st.u * CHEST_CHIN_GAP_U)

// A lead run and a big run stacked against the head, with an optional tail under
// the run; null when the run cannot fit at its smallest size.
private fun topStack(a: RoomArgs, lead: List<CleanWord>, run: List<CleanWord>, kind: String, o: StackOpts = StackOpts()): TopStack? {
    val st = a.ctx.st
    val u = st.u
    val ex = edgeU(a) * u
    val gap = u * G_SMALL * a.s
    val centred = o.centred == true
    val align = if (centred) "center" else "start"
    val leadRows = wrap(smallItems(a, kind, lead, o.leadU ?: LEAD_U), LEAD_WRAP_U * u * a.s, 0.28)
    // Only the zigzag room scatters its lead words.
    if (kind == "zigzag") for (r in leadRows) r.drops = r.items.indices.map { if (it % 2 == 1) u * PERCH_DROP_U * a.s else 0.0 }
    val tailWords = o.tail ?: emptyList()
    val tailItems = tailWords.map {
        if (it.id == o.mid) item(a.ctx, kind, it, "mid", TAIL_MID_U * u * a.s * a.ctx.style.bigScale)
        else smallItems(a, kind, listOf(it), LEAD_U)[0]
    }
    val tailRows = wrap(tailItems, LEAD_WRAP_U * u * a.s, 0.28)
    // The tail's height is the gap above it, its rows, and the last row's depth below the
    // baseline.
    val tailH = if (tailRows.isEmpty()) 0.0
        else u * G_CHEST_TAIL * a.s + rowsBottom(tailRows, 0.0, gap) +
            rowBelow(tailRows[tailRows.size - 1])
    val leadH = if (leadRows.isEmpty()) 0.0 else rowsBottom(leadRows, 0.0, gap)
    val leadGap = u * (if (leadRows.isEmpty()) G_TOP_ALONE else G_LEAD_STACK) * a.s
    val words = run.map { item(a.ctx, kind, it, "big", 100.0) }
    // The run must not be empty, since maxOf throws on an empty list.
    val tallest = words.maxOf { capOf(it.face, it.text) }
    val n = run.size
    val stepGap = u * G_STACK * a.s
    val fit = if (n >= 2) (a.ctx.style.roomStackFit ?: STACK_FIT2_U) else STACK_FIT_U
    val fit0 = fit * u * a.s
    // Words are measured at px 100, so fit0×100/w is the px at which the widest word spans exactly
    // fit0.
    val tall = o.px ?: minOf(words.minOf { fit0 * 100.0 / it.w }, u * STACK_MAX_U * a.s)
    val tuck = (a.ctx.style.roomTuck != false) && st.cutout && o.clear != true && tailRows.isEmpty()
    val base = st.topSafe + u * (a.ctx.style.roomLeadDrop ?: 0.0) * a.s + leadH + leadGap
    // Each attempt lowers the tilt by 0.15. When tucking, the six tries use 0.43, 0.28, 0.13,
    // -0.02, -0.17 and -0.32, so only the first three tuck. Without tucking they run from -0.15 to
    // -0.90.
    var tilt = if (tuck) STACK_TUCK else -0.15
    for (attempt in 0 until 6) {
        val slant = tilt
        tilt -= 0.15
        val stackRoom = st.headTop - base
        val stepsH = (n - 1) * stepGap
        // The stack must fill the space between base and headTop. The last baseline sits slant×cap
        // below headTop, so n caps need only (n - slant) caps of room. With two words and slant
        // 0.43, that is 1.57 cap heights.
        val px = minOf(tall, (stackRoom - stepsH - tailH) / (n - slant) / tallest)
        // The negated test also rejects NaN.
        if (!(px >= u * STACK_MIN_U * a.s)) return null
        val cap = tallest * px
        val tucked = tuck && slant > 0
        val span = n * cap
        val assembly = leadH + leadGap + span + stepsH + tailH
        val midY = st.topSafe + (st.headTop - st.topSafe) * ROOM_MID - assembly / 2.0 + leadH + leadGap
        val soloPlan = centred || (n == 1 && (a.ctx.style.roomSoloMid == true))
        // When tucked, top is chosen so the last baseline lands slant×cap below headTop. Otherwise
        // a solo or centred run sits at the room's mid line but never above base.
        val top = if (tucked) st.headTop + slant * cap - span - stepsH else if (soloPlan) maxOf(base, midY) else base
        var y = top
        val laid = ArrayList<Piece>()
        for (w in run) {
            val it = item(a.ctx, kind, w, "big", px)
            // y is advanced by the cap before the word is placed, so each piece's y is its
            // baseline.
            y += capOf(it.face, it.text) * px
            val x = if (centred) a.chest.cx - it.w / 2.0 else ex + (a.ctx.style.roomStackIndent ?: 0.0) * u * a.s
            laid.add(piece(a, it, x, y, kind, layer = if (st.cutout && tucked) "behind" else "front", anchor = if (centred) "middle" else "start"))
            y += stepGap
        }
        // On a cutout, a word more than 40% hidden by the head forces a retry at the next, lower
        // tilt. After six tries the result is null.
        if (st.cutout && laid.any { hiddenFraction(st, it) > MAX_HIDDEN }) continue
        val leadPieces = lay(a, leadRows, top - leadGap - leadH, kind, align, gap, ex)
        // Grounded by the run's descenders, not its cap tops.
        val runBottom = laid.maxOf { it.y + descOf(it.face, it.text) * it.px * 0.2 }
        val tailPieces = lay(a, tailRows, runBottom + u * G_CHEST_TAIL * a.s, kind, align, gap, ex)
        val tailBottom = if (tailPieces.isEmpty()) runBottom else boundsOf(tailPieces, tight = true).y1
        return TopStack(leadPieces + laid + tailPieces, tucked, tailBottom)
    }
    return null
}

// A towering verse. Small lines flow between the big words; each big word drops a
// step at the edge, and every small line after the first big word is indented.
private fun towerChest(a: RoomArgs, words: List<CleanWord>, big: Set<String>, kind: String, k: Double): List<Piece> {
    val st = a.ctx.st
    val u = st.u * k
    val wrapW = LEAD_WRAP_U * u * a.s
    val out = ArrayList<Piece>()
    var bottom = 0.0
    var curIndent = false
    var curBig = false
    var run: List<CleanWord> = emptyList()
    fun flush() {
        if (run.isEmpty()) return
        val rows = wrap(smallItems(a.copy(s = a.s * k), kind, run, LEAD_U), wrapW, 0.28)
        // After a big word the next small run gets the tighter chest-tail gap; otherwise the small
        // gap applies.
        val top = if (out.isEmpty()) 0.0 else bottom + (if (curBig) G_CHEST_TAIL else G_SMALL) * u * a.s
        val placed = lay(a, rows, top, kind, "start", G_SMALL * u * a.s, edgeU(a) * st.u + (if (curIndent) TAIL_INDENT_U * u * a.s else 0.0))
        out.addAll(placed)
        // The running bottom counts 80% of the descender here, against a fifth under a top stack.
        bottom = placed.maxOf { it.y + descOf(it.face, it.text) * it.px * 0.8 }
        run = emptyList()
        curBig = false
    }
    for (w in words) {
        if (w.id !in big) {
            run = run + w
            continue
        }
        flush()
        val it = bigFit(a, kind, w, CHEST_MAX_U * u * a.s, CHEST_FIT_U * u * a.s)
        val height = capOf(it.face, it.text) * it.px
        val leftGap = st.u * CHEST_BOW_U * a.s
        // y is a baseline: the previous bottom, plus a gap (tighter between two big words), plus
        // this word's cap height.
        val y = (if (out.isEmpty()) 0.0 else bottom + (if (curBig) G_STACK else G_CHEST_LEAD) * u * a.s) + height
        val p = piece(a, it, edgeU(a) * st.u, y, kind, bend = leftGap)
        out.add(p)
        bottom = boundsOf(listOf(p), tight = true).y1
        curIndent = true
        curBig = true
    }
    flush()
    return out
}

// Shared diminuendo: lay `build(1.0)`, and if it spills the room or the column,
// retry smaller. One rule for every chest room.
private fun fitChest(a: RoomArgs, build: (Double) -> List<Piece>, mid: Double = CHEST_MID): List<Piece> {
    var k = 1.0
    var pieces = build(k)
    var tries = 0
    while (tries < 4 && pieces.isNotEmpty()) {
        val band = boundsOf(pieces, tight = true)
        // Scale is limited by height against the chest room and by width from the edge to the
        // stage's right edge less the edge margin. Each is capped at 1, so the layout only
        // shrinks.
        val ratio = minOf(
            1.0,
            chestRoom(a) / maxOf(1.0, band.y1 - band.y0),
            (a.ctx.st.w - 2 * edgeU(a) * a.ctx.st.u) / maxOf(1.0, band.x1 - minOf(band.x0, edgeU(a) * a.ctx.st.u))
        )
        if (ratio >= 0.995) break
        // The extra 2% leaves a margin. A band 500 tall in a room of 400 gives ratio 0.8, so k
        // becomes 0.784. Retries stop after four or once within 0.5%.
        k *= ratio * 0.98
        pieces = build(k)
        tries++
    }
    return placeChest(a, pieces, mid)
}

// Small lead lines and a run of up to two big words stacked above the head. The
// rest of the beat hangs under the stack when it has no big word and the stack is
// not tucked; otherwise it goes to the chest as a tower.
private fun tower(a: RoomArgs): List<Piece>? {
    val words = a.beat.words
    val big = a.bigIds.toHashSet()
    val firstBig = words.indexOfFirst { it.id in big }
    if (firstBig < 0) return null
    var lastBig = firstBig
    // The run holds at most two consecutive big words.
    while (lastBig + 1 < words.size && words[lastBig + 1].id in big && lastBig - firstBig < 1) lastBig++
    val run = words.subList(firstBig, lastBig + 1).toList()
    // A lone big word in a style with a wide solo face is set as "flush"; otherwise "ledger".
    val label = { n: Int -> if (n == 1 && a.ctx.style.roomSoloFace == "wide") "flush" else "ledger" }
    var stackEnd = lastBig
    var stack = topStack(a, words.subList(0, firstBig), run, label(run.size))
    if (stack == null && run.size > 1) {
        val head = run.subList(0, 1)
        stack = topStack(a, words.subList(0, firstBig), head, label(head.size))
        // Only the first big word stands above; the rest of the run joins the tail.
        stackEnd = firstBig
    }
    stack ?: return null
    val tailWords = words.subList(stackEnd + 1, words.size).toList()
    // A tail with no big word hangs under an untucked stack. A tucked stack, or a tail with a big
    // word, sends it to the chest; an empty tail gives no pieces there.
    if (tailWords.none { it.id in big } && tailWords.isNotEmpty() && !stack.tucked) {
        val st = a.ctx.st
        val tail = lay(
            a, wrap(smallItems(a, "ledger", tailWords, LEAD_U), LEAD_WRAP_U * st.u * a.s, 0.28),
            stack.bottom + G_LEAD_STACK * st.u * a.s, "ledger", "start", G_SMALL * st.u * a.s, edgeU(a) * st.u
        )
        return stack.pieces + tail
    }
    val tail = fitChest(a, { k -> towerChest(a, tailWords, big, "ledger", k) })
    return stack.pieces + tail
}

// A big word centred over the head, its baseline bowed into a halo.
private fun bowedOverHead(a: RoomArgs, w: CleanWord, px: Double, baseline: Double): Piece {
    val st = a.ctx.st
    val it = item(a.ctx, "crown", w, "big", px)
    val bow = st.u * HALO_BEND_U * a.s
    val s = a.ctx.style
    val p = piece(
        a, it, st.cx - it.w / 2.0, baseline, "crown",
        layer = if (st.cutout) "behind" else "front",
        finish = s.haloFinish ?: (s.finish["crown"] ?: "flat"),
        anchor = "middle"
    )
    if (!isIndic(it.text)) p.bend = Bend(st.cx, baseline + bow, bow)
    return p
}

// The rest of a verse under the halo: every line centred and drawn down a gentle
// smile. A big word among them is set inline, a little larger, in the crown paint.
private fun chestLine(a: RoomArgs, words: List<CleanWord>, big: Set<String>, k: Double): List<Piece> {
    val st = a.ctx.st
    val u = st.u * k
    val lineW = LINE_WRAP_U * u * a.s
    val s = LINE_U * u * a.s * a.ctx.style.smallScale
    val items = words.map {
        if (it.id in big) item(a.ctx, "flush", it, "big", s * INLINE_BIG).copy(color = a.ctx.paint.crown)
        else item(a.ctx, "crown", it, "small", s)
    }
    val rows = wrap(items, lineW, 0.28).map { r -> r.copy(bend = LINE_SMILE_U * st.u * a.s) }
    return lay(a, rows, 0.0, "crown", "center", u * 0.02 * a.s, edgeU(a) * st.u, cx = st.cx)
}

// A big word bowed over the head as a halo. The lead-in takes small lines above
// it; with two big words the first leans up a ramp at the edge and the second
// bows; the rest of the verse goes to the chest.
private fun halo(a: RoomArgs): List<Piece>? {
    val st = a.ctx.st
    val u = st.u
    // A non-positive roomTop leaves no room above the head, so there is no halo.
    if (st.roomTop <= 0) return null
    val words = a.beat.words
    val big = a.bigIds.toHashSet()
    val bigs = words.filter { it.id in big }
    if (bigs.isEmpty()) return null
    val rampWord = if (bigs.size >= 2) bigs[0] else null
    val archEnd = if (bigs.size >= 2) bigs[1] else bigs[0]
    val firstBigId = words.indexOf(rampWord ?: archEnd)
    val leadRows = wrap(smallItems(a, "crown", words.subList(0, firstBigId), LEAD_U), LEAD_WRAP_U * u * a.s, 0.28)
    val leadTop = st.topSafe + u * HALO_LEAD_DROP_U * a.s
    val gap = G_SMALL * u
    val ex = edgeU(a) * u
    val leadPieces = lay(a, leadRows, leadTop, "crown", "start", gap * a.s, ex)
    // With no lead, leadBottom sits one margin above topSafe, so the ramp or halo starts exactly
    // at topSafe once the margin is added.
    val leadBottom = if (leadRows.isEmpty()) st.topSafe - u * G_HALO_LEAD * a.s
        else rowsBottom(leadRows, leadTop, gap * a.s)

    val roofItem = item(a.ctx, "crown", archEnd, "big", 100.0)
    val rcap = capOf(roofItem.face, roofItem.text)
    val rampItem = rampWord?.let { item(a.ctx, "ledger", it, "big", 100.0) }
    val tcap = if (rampWord != null) capOf(a.ctx.style.faces.tall, rampWord.text) else 0.0

    val tilt = if (st.cutout) HALO_TUCK else -0.15
    val tpx = if (rampItem != null)
        minOf(u * HALO_TOP_U * a.s, HALO_TOP_FIT_U * u * a.s * 100.0 / rampItem.w) else 0.0
    var px = minOf(
        (a.ctx.style.haloFit ?: HALO_FIT_U) * u * a.s * 100.0 / roofItem.w,
        (a.ctx.style.haloMax ?: HALO_MAX_U) * u * a.s
    )
    // The ramp's width in units limits the halo size. A ramp 0.5 wide allows at most (0.5×0.13 +
    // 0.115) = 0.18 units.
    if (rampItem != null) px = minOf(px, (rampItem.w * tpx / 100.0 / (a.s * u) * HALO_UNDER_PER + HALO_UNDER_BASE) * u * a.s)
    val px0 = px
    // The ramp shrinks in proportion with the halo but never grows past tpx.
    val top = { ppx: Double -> tpx * minOf(1.0, ppx / px0) }
    // Roof height is the ramp (cap × 1.2), its gap, and the part of the halo cap above headTop.
    // With tilt 0.35, that part is 65% of the cap.
    val roofH = { ppx: Double ->
        (if (rampWord != null) tcap * RAMP_TOP * top(ppx) + u * G_HALO_TOP * a.s else 0.0) + (1 - tilt) * rcap * ppx
    }
    val headRoom = st.headTop - leadBottom
    val margin = u * G_HALO_LEAD
    var guard = 0
    // Each pass shrinks px to fit the head room but by at most half, for up to six passes.
    while (guard < 6 && roofH(px) > headRoom - margin * a.s) {
        px *= maxOf(0.5, (headRoom - margin * a.s) / roofH(px))
        guard++
    }
    // The negated test also rejects NaN.
    if (!(px >= u * STACK_MIN_U * a.s)) return null

    val out = ArrayList(leadPieces)
    // The arc's baseline sinks tilt×cap below headTop. A negative tilt lifts it above.
    val arcY = st.headTop + tilt * rcap * px

    var y: Double
    if (rampWord != null) {
        val tpx2 = top(px)
        val ramp = item(a.ctx, "ledger", rampWord, "big", tpx2)
        // The style's zigzag lean, if set, overrides the ramp's default lean.
        val foot = ramp.face.copy(skew = (a.ctx.style.lean ?: emptyMap())["zigzag"] ?: HALO_LEAN)
        val ry = leadBottom + margin * a.s + tcap * RAMP_TOP * tpx2
        val rampPiece = piece(a, ramp.copy(face = foot), ex, ry, "ledger", finish = "ramp", color = a.ctx.paint.text)
        rampPiece.light = true
        out.add(rampPiece)
        // The halo baseline is the lower of the arc line and one gap plus a cap below the ramp.
        y = maxOf(arcY, ry + u * G_HALO_TOP * a.s + rcap * px)
    } else {
        y = maxOf(arcY, leadBottom + margin * a.s + rcap * px)
    }

    var roof = bowedOverHead(a, archEnd, px, y)
    // Raise the halo while the head hides too much of it; after three raises it
    // also shrinks.
    var rise = 0
    // Each raise lifts the baseline by 0.15 of the cap. There are at most eight raises, and the
    // last five each take 8% off px.
    while (rise < 8 && st.cutout && hiddenFraction(st, roof) > MAX_HIDDEN) {
        y -= 0.15 * rcap * px
        if (rise >= 3) px *= 0.92
        roof = bowedOverHead(a, archEnd, px, y)
        rise++
    }
    // After raising, up to half may stay hidden; more gives no halo.
    if (st.cutout && hiddenFraction(st, roof) > 0.5) return null

    val roofBand = boundsOf(listOf(roof), tight = true)
    // A halo running off either side of the stage gives no halo.
    if (roofBand.x0 < 0 || roofBand.x1 > st.w) return null
    out.add(roof)
    // The rest of the beat goes to the chest.
    val tailWords = words.filterIndexed { i, w -> i >= firstBigId && w !== rampWord && w !== archEnd }
    // Words are dropped by reference, so only the ramp and arch entries leave the tail. A third
    // big word stays and is set inline.
    if (tailWords.isNotEmpty()) out.addAll(fitChest(a, { k -> chestLine(a, tailWords, big, k) }))
    return out
}

// A pillar centred on the stage: small lead lines, the big run stacked above the
// head and a short tail under it; the rest of the verse goes to the chest.
private fun totem(a0: RoomArgs): List<Piece>? {
    val st = a0.ctx.st
    // The chest box is re-centred on the stage middle for every totem layout.
    val a = a0.copy(chest = a0.chest.copy(cx = st.w / 2.0))
    val words = a.beat.words
    val big = a.bigIds.toHashSet()
    val bigRun = words.filter { it.id in big }
    if (bigRun.isEmpty()) return null
    // A lone big word on a short beat is laid on the chest.
    if (bigRun.size == 1 && words.size <= SHORT_BEAT) return fitChest(a, { k ->
        val u = st.u * k
        val out = ArrayList<Row>()
        var run = emptyList<CleanWord>()
        fun flush() {
            if (run.isEmpty()) return
            out.addAll(wrap(smallItems(a.copy(s = a.s * k), "pillar", run, LINE_U), LINE_WRAP_U * u * a.s, 0.28))
            run = emptyList()
        }
        for (w in words) {
            if (w.id !in big) {
                run = run + w
                continue
            }
            flush()
            out.add(Row(listOf(bigFit(a, "pillar", w, a.s * (CHEST_MAX_U * u), a.s * (CHEST_FIT_U * u))), 0.0, 0.0))
        }
        flush()
        placeRows(
            out, a.chest.copy(cx = a.chest.cx), "center", a.side, 0.0,
            gaps = { _, _ -> u * 0.021 * a.s }, kind = "pillar", style = a.ctx.style, at = timing
        )
    }, PUNCH_MID)
    val firstBig = words.indexOfFirst { it.id in big }
    var lastBig = firstBig
    while (lastBig + 1 < words.size && words[lastBig + 1].id in big && lastBig - firstBig < 1) lastBig++
    val runEnd = lastBig + 1
    // Up to two words after the run join the tail when one of them closes a
    // phrase or a thought.
    var closeAt = lastBig
    var next = runEnd
    // Only the two words right after the run are checked, stopping at a big word. If neither
    // closes, closeAt stays at lastBig and the tail is empty.
    while (next < words.size && next <= lastBig + 2 && words[next].id !in big) {
        if (closesPhrase(words[next].text) || closesThought(words[next].text)) {
            closeAt = next
            break
        }
        next++
    }
    val tailEnd = closeAt + 1
    val stack = topStack(
        a, words.subList(0, firstBig), words.subList(firstBig, runEnd), "pillar",
        StackOpts(
            centred = true,
            tail = words.subList(runEnd, tailEnd),
            mid = pickMid(words.subList(0, tailEnd), words.subList(firstBig, runEnd).map { it.id }),
            leadU = TOTEM_LEAD_U,
            clear = true
        )
    ) ?: return null
    val verse = words.subList(tailEnd, words.size).toList()
    return stack.pieces + chestPlan(a, verse, "pillar", a.side)
}

// The rest of a verse after a stack, laid by the plan layout in the chest box.
private fun chestPlan(a: RoomArgs, words: List<CleanWord>, kind: String, side: String): List<Piece> {
    if (words.isEmpty()) return emptyList()
    val ids = words.map { it.id }.toHashSet()
    val bigHere = a.bigIds.filter { it in ids }
    val beat = a.beat.copy(words = words)
    // With a room edge set, a left-side plan starts just inside that edge.
    val roomEdge = a.ctx.style.roomEdge
    // The plan starts 0.01 units inside the room edge.
    val x0 = if (roomEdge != null && side == "left")
        (roomEdge - 0.01) * a.ctx.st.u
    else a.chest.x0
    return layPlanIn(a.ctx, beat, kind, a.chest.copy(side = side, x0 = x0), bigHere.toHashSet(), pickMid(words, bigHere), side, a.s)
}

// Lead words hop at the head over the first big word; the rest of the beat is
// laid on the chest.
private fun perch(a: RoomArgs): List<Piece>? {
    val words = a.beat.words
    val big = a.bigIds.toHashSet()
    val firstBig = words.indexOfFirst { it.id in big }
    if (firstBig < 0) return null
    val st = a.ctx.st
    val probe = item(a.ctx, "zigzag", words[firstBig], "big", 100.0)
    // The perch word takes the perch size, reduced so that its width fits STACK_FIT_U units.
    val tailPx = minOf(st.u * PERCH_U * a.s * a.ctx.style.bigScale, st.u * STACK_FIT_U * a.s * 100 / probe.w)
    if (a.bigIds.size == 1 && words.size <= SHORT_BEAT) return fitChest(a, { k ->
        val u = st.u * k
        val out = ArrayList<Row>()
        var run = emptyList<CleanWord>()
        fun flush() {
            if (run.isEmpty()) return
            out.addAll(wrap(smallItems(a.copy(s = a.s * k), "zigzag", run, LEAD_U), LEAD_WRAP_U * u * a.s, 0.28))
            run = emptyList()
        }
        for (w in words) {
            if (w.id !in big) {
                run = run + w
                continue
            }
            flush()
            // The big word shrinks with the chest's scale k like the small lines.
            out.add(Row(listOf(item(a.ctx, "zigzag", w, "big", tailPx * k)), 0.0, 0.0))
        }
        flush()
        lay(a, out, 0.0, "zigzag", "start", G_CHEST_TAIL * u * a.s, edgeU(a) * st.u)
    }, 0.4)
    val stack = topStack(a, words.subList(0, firstBig), listOf(words[firstBig]), "zigzag", StackOpts(px = tailPx, clear = true))
    stack ?: return null
    return stack.pieces + chestPlan(a, words.subList(firstBig + 1, words.size).toList(), "zigzag", a.side)
}

// The beat laid as a cascade over the whole strip, from the top safe line down
// to just below the head.
private fun drizzle(a: RoomArgs): List<Piece> {
    val st = a.ctx.st
    val ex = edgeU(a) * st.u
    // The canvas runs from the edge to the mirror edge, and from topSafe to a little below
    // headTop.
    val canvas = WorkBox(
        "chest", "left", ex, st.topSafe,
        st.w - edgeU(a) * st.u, st.headTop + DRIZZLE_BELOW_HAIR_U * st.u, st.w / 2.0
    )
    val big = a.bigIds.toHashSet()
    return layPlanIn(
        a.ctx, a.beat, "cascade", canvas, big, pickMid(a.beat.words, a.bigIds),
        "left", a.s, 0.0
    )
}

// The whole beat as a ledger plan on the right.
private fun mast(a: RoomArgs): List<Piece> {
    return chestPlan(a, a.beat.words, "ledger", "right")
}

fun layRoom(kind: String, a: RoomArgs): List<Piece>? {
    val out = layRoomRaw(kind, a) ?: return null
    return tagEntrances(kind, a, out)
}

// The style declares which entrance each kind of piece in a room uses.
private fun tagEntrances(kind: String, a: RoomArgs, pieces: List<Piece>): List<Piece> {
    val roomIn = a.ctx.style.roomIn ?: return pieces
    val st = a.ctx.st
    // This is the same lone-big-word-on-a-short-beat test that sends perch to the chest.
    val solo = a.bigIds.size == 1 && a.beat.words.size <= SHORT_BEAT
    return pieces.map { p ->
        val key = when {
            p.tier == "small" -> when {
                p.anchor == "middle" -> "centred"
                // A halo's small lines above the chin are its lead.
                kind == "halo" && p.y < st.chin -> "lead"
                else -> "line"
            }
            p.light == true -> "light"
            solo && p.tier == "big" -> "close"
            p.anchor == "middle" -> "bowed"
            else -> "stack"
        }
        val entrance = roomIn.of(key)
        if (entrance == null) p else p.copy(enter = entrance)
    }
}

/**
 * An unknown room kind gives null, which layRoom passes on.
 */
private fun layRoomRaw(kind: String, a: RoomArgs): List<Piece>? = when (kind) {
    "halo" -> halo(a)
    "perch" -> perch(a)
    "drizzle" -> drizzle(a)
    "mast" -> mast(a)
    "tower" -> tower(a)
    "totem" -> totem(a)
    else -> null
}
