package com.rentaro.render.captions.looks.finch

import com.rentaro.render.captions.looks.contract.CBox
import com.rentaro.render.captions.looks.contract.DrawInput
import com.rentaro.render.captions.looks.contract.NBox
import com.rentaro.render.captions.looks.contract.PersonSnap
import kotlin.math.max
import kotlin.math.min

// ─── Timing constants, in seconds ───────────────────────────────────────────

const val MIN_SHOW_S = 0.1
const val ENTER_S = 0.12
const val TAIL_S = 0.6
const val STAGGER_S = 0.065
const val FADE_S = 0.1
private const val DENSE_BROW_HOLD_MAX_S = 1.0
private const val DENSE_CHEST_TAIL_S = 0.35
private const val HANDOVER_AFTER_S = 0.24
private const val HANDOVER_UNDER_S = 0.06
private const val PRINT_N = 6

/** Grid step the steady person's boxes are snapped to. */
private const val STEADY_STEP = 0.01

// ─── Whole-talk planner ─────────────────────────────────────────────────────

private fun personFor(input: DrawInput, t: Double): PersonRead? =
    try {
        // A null from personAt, or any exception it throws, falls back to the steady person.
        input.personAt?.invoke(t)?.let { PersonRead(it, false) } ?: steadyPerson(input.person)
    } catch (e: Exception) { steadyPerson(input.person) }

/** Snaps a box to the steady grid; a box with any non-finite value is dropped. */
private fun qBox(b: NBox?): NBox? {
    if (b == null) return null
    if (!listOf(b.x, b.y, b.w, b.h).all { it.isFinite() }) return null
    // Rounds each value to the nearest hundredth, so 0.1234 becomes 0.12. Small jitter then gives
    // the same key.
    return NBox(
        jsRound(b.x / STEADY_STEP) * STEADY_STEP, jsRound(b.y / STEADY_STEP) * STEADY_STEP,
        jsRound(b.w / STEADY_STEP) * STEADY_STEP, jsRound(b.h / STEADY_STEP) * STEADY_STEP,
    )
}

private fun steadyPerson(p: PersonSnap?): PersonRead? {
    if (p == null) return null
    val grid = p.grid != null
    val face = qBox(p.face)
    val body = qBox(p.body)
    // A grid alone keeps the person even with no boxes. Time is fixed at 0.0 so steady snaps
    // compare equal.
    return if (face != null || body != null || grid)
        PersonRead(PersonSnap(0.0, face = face, body = body), grid) else null
}

private fun steadyKey(p: PersonSnap?): String {
    val read = steadyPerson(p) ?: return "-"
    // steadyPerson always sets snap, so this assertion holds.
    val snap = read.snap!!
    return "${snap.face}|${snap.body}|${read.image}"
}

/** Build the whole talk's plan — pure and deterministic. */
fun planTalk(theme: FinchTheme, input: DrawInput): TalkPlan {
    val (opt, ctl) = readInputs(input)
    // An explicit nonzero maxWords is clamped to 1..6 for two lines or 1..4 otherwise, so 9 on two
    // lines gives 6. A zero or missing maxWords gives 5 for two lines and 3 otherwise.
    val cap = if (ctl.maxWords != null && ctl.maxWords != 0) max(1, min(if (ctl.lines == 2) 6 else 4, ctl.maxWords))
              else if (ctl.lines == 2) 5 else 3
    val beats = cutBeats(input, opt, cap)
    // Without a seed, the ids of the first four words make one, so the same words always plan the
    // same way.
    val seed = input.seed ?: input.words.take(4).joinToString("|") { it.id }
    val font = Measurer(theme.face.measure, theme.face.tracking + ctl.tracking)
    val plans = ArrayList<BeatPlan>()
    var anyPerson = false
    var prevSlot: String? = null

    for (beat in beats) {
        val open = beat.open
        val pr = personFor(input, open)
        val stage = readStage(input.frame, pr?.snap, pr?.image == true)
        anyPerson = anyPerson || stage.cutout
        val texts = beat.words.map {
            val up = theme.casing == "upper"
            caseText(it.w.text, up, ctl)
        }
        val last = plans.lastOrNull()
        // A big beat hands its slot to the next beat of the same paragraph.
        val cross = if (last != null && last.beat.para == beat.para && last.beat.big) prevSlot else null
        val own = captionLook(input, beat.words[0].w.id)
        // A big beat right after a midline count of the same paragraph stacks on the count's placement.
        val wouldStack = theme.unitAbove == true && beat.big && last != null
            && last.beat.count == true && last.beat.para == beat.para
            && last.place.slot == "midline"
        val ctlEff = ctl.copy(
            size = if (own.scale != null && own.scale != 0.0) min(2.5, max(0.4, ctl.size * own.scale)) else ctl.size,
            box = own.box ?: ctl.box,
            lines = own.lines ?: ctl.lines,
        )
        val placed = placeBeat(
            beat, texts,
            PlaceCtx(
                stage, input.frame.aspect, ctlEff, opt.place, font, seed, cross,
                theme.sizeK, theme.browClear, theme.chestBow,
                if (wouldStack) last!!.place else null,
                theme.denseChest, theme.leadInMid,
            ),
        )
        val place = placed ?: fallbackPlace(beat, texts, stage, ctl, theme, font, seed, input)
        prevSlot = if (beat.big && place.slot != "midline") place.slot else null
        // A stack on a count inherits the count's follow settings rather than starting its own.
        val stackFollow = wouldStack && placed != null && place.slot == "midline"
        val follows = if (stackFollow) last!!.follows
                      else placed != null && (place.slot != "midline" || ctlEff.box != null)
        val followFrom = if (stackFollow) last!!.followFrom else open
        // Times, close and held are placeholders that the two passes below fill in.
        plans.add(BeatPlan(beat, place, texts, emptyList(), beat.open, beat.open, false,
                           open, follows, followFrom, own, wouldStack))
    }

    // Decide which beats stay on screen into the beat after them.
    for (i in 0 until plans.size - 1) {
        val plan = plans[i]
        val next = plans[i + 1]
        // A big beat off the midline stays while a small beat of its paragraph shows elsewhere.
        if (plan.beat.big && plan.place.slot != "midline"
                && next.beat.para == plan.beat.para
                && next.place.slot != plan.place.slot && !next.beat.big) {
            plan.held = true
        }
        // A count stays under the big beat that follows it in the same paragraph.
        if (plan.beat.count == true && next.beat.big
                && next.beat.para == plan.beat.para
                && (next.place.slot != plan.place.slot || next.stacked == true)) {
            plan.held = true
        }
        // A lead-in stays under a following big brow beat.
        if (plan.place.leadIn == true && next.beat.big && next.place.slot == "brow") {
            plan.held = true
        }
        // A stacked beat stays while the next small beat of its paragraph shows.
        if (plan.stacked == true && next.beat.para == plan.beat.para && !next.beat.big) {
            plan.held = true
        }
    }

    // Tenure, resolved right to left so each beat can read the close of the beats after it.
    for (i in plans.indices.reversed()) {
        val plan = plans[i]
        val b = plan.beat
        val next = plans.getOrNull(i + 1)
        val after = plans.getOrNull(i + 2)
        val denseChestHeld = b.dense == true && plan.stacked != true
        var exit: Double
        if (denseChestHeld) {
            val run = plans.subList(i + 1, plans.size)
            exit = if (plan.place.leadIn == true) {
                // Leave with the first small beat after the next big one.
                val cuePos = run.indexOfFirst { it.beat.big }
                val smallAfter = if (cuePos < 0) -1 else run.subList(cuePos + 1, run.size)
                    .indexOfFirst { !it.beat.big }
                // The first word starts fading exactly at that small beat's open. With three
                // words, exit is open + 0.1 + 0.13.
                if (smallAfter >= 0) run[cuePos + 1 + smallAfter].open + FADE_S + STAGGER_S * (b.words.size - 1)
                else b.lastEnd + TAIL_S + FADE_S
            } else if (plan.place.slot != "brow") {
                // The next unstacked beat in the same slot takes it off.
                val taker = run.firstOrNull { it.place.slot == plan.place.slot && it.stacked != true }
                // Gone at most 0.35 s after the last word ends, and sooner if a taker opens first.
                min(b.lastEnd + DENSE_CHEST_TAIL_S, taker?.open ?: Double.POSITIVE_INFINITY)
            } else {
                // A brow beat hands over to a brow beat that opens soon after it.
                val at = nextBrow(run, 0)
                val nb = if (at >= 0) run[at] else null
                (if (nb == null) b.lastEnd + TAIL_S
                 else if (nb.open - b.lastEnd <= DENSE_BROW_HOLD_MAX_S)
                     max(nb.open + HANDOVER_UNDER_S, b.lastEnd + HANDOVER_AFTER_S)
                 else b.lastEnd + DENSE_BROW_HOLD_MAX_S) + FADE_S
            }
        } else if (plan.held && next != null) {
            exit = next.close
            // A held beat leaves with the next beat, but no later than the one after opens. A
            // stacked one defers to the beat after it, or to its own close.
            if (after != null) exit = min(exit,
                if (after.stacked == true) plans.getOrNull(i + 3)?.open ?: after.close else after.open)
            if (plan.place.leadIn == true) {
                // Skip the run of big brow beats of this paragraph.
                var j = i + 1
                while (j < plans.size && plans[j].beat.big && plans[j].place.slot == "brow"
                        && plans[j].beat.para == b.para) j++
                exit = if (j < plans.size) plans[j].open
                       else plans[j - 1].close
            }
        } else {
            // An unheld beat stays 0.7 s past its last word, cut short by the next beat's open.
            exit = b.lastEnd + TAIL_S + FADE_S
            if (next != null) exit = min(exit, next.open)
        }
        // Words leave staggered ahead of the exit, each shown for at least its minimum.
        val n = b.words.size
        plan.times = b.words.mapIndexed { m, w ->
            val gone = max(exit - FADE_S - STAGGER_S * (n - 1 - m), w.w.start + ENTER_S + MIN_SHOW_S)
            WordTimes(w.w.start, gone, gone + FADE_S)
        }
        // The minimum-show floor can push gone past exit, so close is raised to the latest fade end.
        for (t in plan.times) exit = max(exit, t.gone + FADE_S)
        plan.close = exit
    }

    return TalkPlan(plans, ctl, opt, anyPerson)
}

/** Index of the next brow beat in a plan slice, counted from [from]; -1 if none. */
private fun nextBrow(fx: List<BeatPlan>, from: Int): Int {
    var m = 0
    for (p in fx.subList(from, fx.size)) {
        if (p.place.slot == "brow") return m
        m++
    }
    return -1
}

/** A caption's own look overrides. Anything unreadable falls back to the baseline. */
private fun captionLook(input: DrawInput, id: String): BeatOwn {
    try {
        val hit = (input.captions ?: emptyList()).firstOrNull { id in it.ids }
        val st = hit?.style ?: return BeatOwn()
        val color = okHex(st.textColor)
        val accent = okHex(st.accentColor)
        val scale = st.fontScale?.takeIf { it.isFinite() && it > 0 }
        val box = st.box?.takeIf { listOf(it.xPercent, it.yPercent, it.widthPercent).all(Double::isFinite) }
            ?.let { CBox(min(1.0, max(0.0, it.xPercent / 100)), min(1.0, max(0.0, it.yPercent / 100)), min(1.0, max(0.2, it.widthPercent / 100))) }
        // Any other value leaves lines to the baseline.
        val lines = if (st.captionLines == "double") 2 else if (st.captionLines == "single") 1 else null
        val blur = st.text?.motionBlur?.takeIf { it.isFinite() }?.let { min(2.0, max(0.0, it)) }
        return BeatOwn(color, accent, scale, box, lines, blur)
    } catch (e: Exception) { return BeatOwn() }
}

/** Fallback when a beat does not fit: retry at half size in a fixed midline box,
 *  else lay the words out on one flat row across the stage. */
private fun fallbackPlace(
    beat: Beat, texts: List<String>, stage: Stage, ctl: FinchControls,
    theme: FinchTheme, font: Measurer, seed: String, input: DrawInput,
): Placement {
    val ctl2 = ctl.copy(size = ctl.size * 0.5, box = CBox(0.5, 0.75, 0.92))
    placeBeat(
        beat, texts,
        PlaceCtx(stage, input.frame.aspect, ctl2, "midline", font,
                 seed, null, theme.sizeK),
    )?.let { return it }
    // A single row along a flat QuadPath.
    val size = max(8.0, min(stage.w, stage.h) * 0.04)
    val rowY = stage.h * 0.75
    val rowW = stage.w * 0.9
    val gap = size * 0.3
    var cum = 0.0
    val placed = beat.words.indices.map { m ->
        val adv = size * 0.6 * texts[m].codePointCount(0, texts[m].length)
        val at = adv / 2 + cum
        cum += adv + gap
        PlacedWord(beat.words[m], texts[m], size, adv, at, 0.0, 0.0)
    }
    // Centres the row within rowW. This is negative when the words overflow it.
    val tail = (rowW - (cum - gap)) / 2
    for (pw in placed) pw.at += tail
    val path = QuadPath(
        stage.w * 0.05, rowY, stage.w * 0.5, rowY, stage.w * 0.95, rowY, rowW,
        listOf(
            doubleArrayOf(stage.w * 0.05, rowY), doubleArrayOf(stage.w * 0.95, rowY),
        ),
        doubleArrayOf(0.0, rowW),
    )
    return Placement("midline", listOf(Row(path, placed)), size,
                     null, false, stage.w / 2, rowY)
}

/** A fingerprint of the person track for the cache key: six samples across the
 *  talk, each with the face position to a thousandth. */
private fun personPrint(input: DrawInput): String {
    val at = input.personAt ?: return ""
    val ws = input.words
    if (ws.isEmpty()) return ""
    val t0 = ws.first().start
    val t1 = ws.last().end
    val out = StringBuilder()
    for (i in 0 until PRINT_N) {
        // Samples evenly from the first word's start to the last word's end, both included.
        val snap = try { at(t0 + (t1 - t0) * i / (PRINT_N - 1)) } catch (e: Exception) { null }
        if (snap != null) {
            if (snap.grid != null) out.append('g')
            snap.face?.let { out.append(jsRound(it.x * 1000).toLong()).append(',').append(jsRound(it.y * 1000).toLong()) }
                ?: out.append('n')
            out.append(';')
        } else out.append("-;")
    }
    return out.toString()
}

/** Cached plan, keyed by theme and the person track. */
fun cachedPlan(theme: FinchTheme, input: DrawInput): TalkPlan {
    val key = try {
        // With a live track, personPrint carries the person, so the steady key is left empty.
        val pk = if (input.personAt != null) "" else steadyKey(input.person)
        "finch:plan:${theme.code}:$pk:${personPrint(input)}"
    } catch (e: Exception) { return planTalk(theme, input) }
    return input.memoised(key) { planTalk(theme, input) }!!
}
