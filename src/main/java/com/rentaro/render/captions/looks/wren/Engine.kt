/*
 * Turns a talk's timed words into captions that are planned, laid out around a detected person and
 * drawn one frame at a time. drawWren takes the plan from planTalk, which memoises makePlan and
 * assignZones on a hash of the input. For each paragraph open at time t it calls layoutParagraph,
 * then draws every placed stack with drawStack, which draws each word with drawWord. Planning
 * writes exit times, zones and joins into PlanPara objects, and layout later changes exitAt, out
 * and layer on its PlacedStack objects, so these steps must run in that order. Filter definitions
 * from all words go into one shared list that is mounted once in the front layer. makeWrenLook
 * binds a theme and falls back to plainCaptions when drawing throws.
 */
package com.rentaro.render.captions.looks.wren

import com.rentaro.render.captions.looks.kit.Px
import com.rentaro.render.captions.looks.contract.CleanLook
import com.rentaro.render.captions.looks.contract.DrawInput
import com.rentaro.render.captions.looks.contract.FontNeed
import com.rentaro.render.captions.looks.contract.LineOverride
import com.rentaro.render.captions.looks.contract.LookColours
import com.rentaro.render.captions.looks.contract.LookFrame
import com.rentaro.render.captions.looks.contract.PersonSnap
import com.rentaro.render.captions.looks.contract.ShownGroup
import com.rentaro.render.captions.looks.dom.Node
import com.rentaro.render.captions.looks.dom.css
import com.rentaro.render.captions.looks.dom.fixed
import com.rentaro.render.captions.looks.dom.h
import com.rentaro.render.captions.looks.dom.jsNumber
import com.rentaro.render.captions.looks.dom.plus
import com.rentaro.render.captions.looks.dom.toFixed
import com.rentaro.render.captions.looks.kit.AttrSource
import com.rentaro.render.captions.looks.kit.BlurAwayOpts
import com.rentaro.render.captions.looks.kit.FollowKeep
import com.rentaro.render.captions.looks.kit.FollowOptions
import com.rentaro.render.captions.looks.kit.FollowShift
import com.rentaro.render.captions.looks.kit.PxBox
import com.rentaro.render.captions.looks.kit.Stage3d
import com.rentaro.render.captions.looks.kit.StageBlock
import com.rentaro.render.captions.looks.kit.StagePlaceOpts
import com.rentaro.render.captions.looks.kit.StageView
import com.rentaro.render.captions.looks.kit.TravelBlurOpts
import com.rentaro.render.captions.looks.kit.TravelPose
import com.rentaro.render.captions.looks.kit.WH
import com.rentaro.render.captions.looks.kit.XY
import com.rentaro.render.captions.looks.kit.WordRow
import com.rentaro.render.captions.looks.kit.WordSpan
import com.rentaro.render.captions.looks.kit.plainCaptions
import com.rentaro.render.captions.looks.kit.speakerShift
import com.rentaro.render.captions.looks.kit.fontStack
import com.rentaro.render.captions.looks.kit.Held
import com.rentaro.render.captions.looks.kit.safeArea
import com.rentaro.render.captions.looks.kit.stage3dFor
import com.rentaro.render.captions.looks.kit.shiftView
import com.rentaro.render.captions.looks.kit.insideShift
import com.rentaro.render.captions.looks.kit.travelBlurAt
import com.rentaro.render.captions.looks.kit.blurAwayAt
import com.rentaro.render.captions.looks.kit.BLUR_AWAY_STACK

import java.util.HashMap
import java.util.LinkedHashMap

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * Wren: plans a talk into paragraphs and stacks, places the stacks around the
 * person and draws them frame by frame.
 */

// Padding around a word's gradient fill, in em.
private const val FILL_PAD_TOP = 0.4
/**
 * fillStyle applies these pads both as padding and as an equal negative margin, so the fill area
 * grows around the glyphs while the word's layout box keeps its size.
 */
private const val FILL_PAD_SIDE = 0.1
private const val FILL_PAD_BOTTOM = 0.3

// Share of the frame width kept clear at the edges of the follow area.
const val FOLLOW_EDGE_W = 0.03

// How long a paragraph stays after its last word ends.
const val HOLD_S = 0.8

// Most words joined stacks may hold together in one crown run.
private const val JOIN_MAX_WORDS = 7

// Sampling step when checking a 3D stack over its life.
private const val LIFE_STEP_S = 1.0 / 15.0

// Gap between a stack and the one hung under it, in em of its first line.
private const val LINE_TOP_OVER_INK = 0.1

// Shortest time a paragraph stays after its last word starts.
const val MIN_SEEN_S = 0.12
/**
 * Used instead of HOLD_S when makePlan computes the natural end of a lone paragraph.
 */
private const val LONE_HOLD_S = 0.6
/**
 * Exit length of a lone paragraph or wave, and the floor of every out time, so a fade never lasts
 * zero seconds and q in drawStack never divides by zero.
 */
private const val LONE_CUT_S = 0.001

/**
 * Base length of a user caption entry in drawStack, divided by style.speed.
 */
private const val STACK_IN_S = 0.25
/**
 * In drawStack, a stack's latest-starting word is kept on screen during the fade when it started
 * no more than this long before exitAt.
 */
private const val STILL_READ_S = 0.25
/**
 * Default top of a lone word in face heights from the face bottom, used when theme.loneTop is
 * unset. The negative value lifts it into the lower part of the face box.
 */
private const val LONE_GAP_FACE = -0.09
/**
 * Share of frame width that a lone word's largest em is scaled to in layoutParagraph. buildLines
 * also receives this width as a size.
 */
private const val LONE_EM_W = 0.13

// Highest share of a stack the person may cover for it to go behind.
private const val MAX_TUCK = 0.25

/**
 * One frame at 30 fps. It is the shortest time a paragraph or wave must stay after its last word
 * starts when the next one arrives.
 */
private const val MIN_FRAME_S = 1.0 / 30.0

/**
 * Share of the exit progress over which letters fade during a streak exit: opacity is 1 - q/0.55,
 * so they are gone once q reaches 0.55.
 */
private const val STREAK_OUT_LETTERS = 0.55
/**
 * Blur strength given to the travel blur that follows a sliding exit.
 */
private const val STREAK_OUT_SMEAR = 7.0
/**
 * Share of frame width a streak exit slides at q = 1. The slide grows as q squared, so on a 1080
 * px frame it is 8.1 px at q = 0.5 and 32.4 px at the end.
 */
private const val STREAK_OUT_SLIDE_W = 0.03

/**
 * Upper bound on the ratio of past smear to current sweep used as the whip-in blur strength.
 */
private const val WHIP_STRENGTH_MAX = 12.0

/**
 * Matches text that ends in . , ! ? ; or : followed by any closing quotes, parentheses or
 * brackets, such as "end." or "said,\")". makePlan uses it to decide the metronome flag.
 */
private val PUNCT_END = Regex("[.,!?;:][\"')\\]]*\\z")
/**
 * Accepts # followed by exactly three or six hex digits in either case. wordOwn only takes colours
 * that pass this test.
 */
private val HEXRE = Regex("^#([0-9a-f]{3}|[0-9a-f]{6})$", RegexOption.IGNORE_CASE)

// FNV-1a step.
private fun planKeyMix(h: Int, i: Int): Int = (h xor i) * 0x01000193

/**
 * Truncates the double to a Long and then to an Int before mixing. Non-finite values mix as 0, so
 * NaN and infinities all give the same key.
 */
private fun planKeyMixD(h: Int, d: Double): Int = planKeyMix(h, if (d.isFinite()) d.toLong().toInt() else 0)

/** Cache key of a plan: the saved key, words per caption and a hash of the words and captions. */
private fun planKey(input: DrawInput, savedKey: String): String {
    // Uses the same starting value and step as hash01, so the key is a 32-bit FNV-1a style hash
    // over every field that follows.
    var h = 0x811c9dc5.toInt()
    // Word id, text length, text, times, marks and speaker-name length all feed the hash, so
    // changing any of them gives a new plan key.
    for (w in input.words) {
        for (c in w.id) h = planKeyMix(h, c.code)
        h = planKeyMix(h, w.text.length)
        for (c in w.text) h = planKeyMix(h, c.code)
        // Times enter as jsRound of milliseconds with NaN counted as 0, so only changes at the
        // millisecond scale alter the key.
        h = planKeyMixD(h, jsRound((if (w.start.isNaN()) 0.0 else w.start) * 1000))
        h = planKeyMixD(h, jsRound((if (w.end.isNaN()) 0.0 else w.end) * 1000))
        // Packs the marks into one int: userMark*4 + keyMark, plus 16 when the word is emphasised.
        // For example userMark 1, keyMark 2 and emphasis give 22.
        h = planKeyMix(h, w.userMark * 4 + w.keyMark + (if (w.style?.emph == true) 16 else 0))
        // Only the length of the speaker name enters the hash, not its characters.
        h = planKeyMix(h, (w.speaker ?: "").length)
    }
    val caps = input.captions
    if (caps != null) {
        for (c in caps) {
            // Each caption adds its own flag (7 or 3), its id count and every character of its
            // ids.
            h = planKeyMix(h, if (c.own) 7 else 3)
            h = planKeyMix(h, c.ids.size)
            for (id in c.ids) for (ch in id) h = planKeyMix(h, ch.code)
        }
    }
    val wpc = input.dress.wordsPerCaption
    // Reads the signed hash as an unsigned 32-bit value so the key text is never negative; a hash
    // of -1 becomes 4294967295.
    val u = h.toLong() and 0xffffffffL
    // Key form is "savedKey|wordsPerCaption|hash". The middle part is empty when wordsPerCaption
    // is null.
    return "$savedKey|${wpc?.let { jsNumber(it.toDouble()) } ?: ""}|$u"
}

/**
 * Gives every stack of every paragraph a zone from the rhythm and marks which
 * stacks join the one before them.
 */
private fun assignZones(paras: List<PlanPara>, rhythm: WrenRhythm) {
    // With an empty rhythm zone list every zoned stack falls back to "chest".
    val zones = if (rhythm.zones.isNotEmpty()) rhythm.zones else listOf("chest")
    var zi = 0
    var quiet = 0  // paragraphs with big runs so far
    for (para in paras) {
        // The lists are attached to the paragraph before they are filled, so the paragraph sees
        // every zone and join appended below.
        val paraZones = emptyArray<String>().toMutableList()
        val joins = emptyArray<Boolean>().toMutableList()
        para.zones = paraZones
        para.joins = joins
        // A paragraph without big runs neither counts toward quiet nor advances zi.
        val hasBig = para.bigRuns > 0
        val crownStacks = para.crownStacks ?: para.stacks
        // Spreading needs big runs, spreadOdd on, an odd count of earlier big-run paragraphs and
        // more than one stack. With spreadOdd on, the 2nd, 4th and later even-numbered big-run
        // paragraphs spread. quiet is read before the increment below.
        var spread = hasBig && rhythm.spreadOdd == true && quiet % 2 == 1 && crownStacks.size > 1
        var joinedWords = 0
        if (hasBig) quiet++
        for (g in crownStacks.indices) {
            // n is the stack's word count, used to cap how many words a joined crown run may hold.
            val n = crownStacks[g].words.size
            // In a paragraph without big runs every stack gets chest and none is joined.
            if (!hasBig) { paraZones.add("chest"); joins.add(false) }
            else if (spread) {
                // every other paragraph with big runs spreads its stacks in a row
                paraZones.add("crownSpread"); joins.add(g > 0)
            } else if (rhythm.join == true && g > 0
                    && paraZones[g - 1] == "crown"
                    && joinedWords + n <= JOIN_MAX_WORDS) {
                // Joining copies the previous crown zone and adds its words to the run. With
                // JOIN_MAX_WORDS at 7, stacks of 3 and 4 words join, and a following 1-word stack
                // starts a new zone.
                paraZones.add(paraZones[g - 1]); joins.add(true)
                joinedWords += n
            } else {
                // zi is shared across paragraphs, so the zone cycle continues where the previous
                // paragraph left off rather than restarting.
                val z = zones[zi % zones.size]; zi++
                paraZones.add(z); joins.add(false)
                // once a spread row starts, the rest of the paragraph follows it
                spread = z == "crownSpread"
                // A stack that starts a new zone begins a new run count with its own words.
                joinedWords = n
            }
        }
    }
}

/** Plans the talk into paragraphs and stacks; memoised on the input. */
fun planTalk(input: DrawInput, popts: PlanOptions = PlanOptions()): Plan {
    // The saved big and small lists and the camera come from the input's saved data. Both the key
    // and the plan depend on them.
    val saved = readSaved(input.saved)
    val rhythm = popts.rhythm
    // The rhythm key encodes every rhythm field planning reads. For example, zones crown and chest
    // with join on and stackMax 3 give "crown.chest+3".
    val rhythmKey = if (rhythm != null)
        rhythm.zones.joinToString(".") +
            (if (rhythm.join == true) "+" else "") +
            (if (rhythm.runEnds == true) "e" else "") +
            (if (rhythm.spreadOdd == true) "s" else "") +
            (rhythm.stackMax?.let { jsNumber(it) } ?: "")
    else ""
    // The saved big and small lists, the plain-grouping flag and the rhythm key form the saved
    // part that planKey prefixes to the word hash.
    val key = "${saved.big.joinToString(",")}/${saved.small.joinToString(",")}/${if (popts.plainGrouping == true) "p" else ""}/${rhythmKey}"
    // memoised returns a nullable value; the assertion relies on makePlan always returning a Plan.
    return input.memoised("wren:plan:${planKey(input, key)}") { makePlan(input, popts, saved) }!!
}

private fun makePlan(input: DrawInput, popts: PlanOptions, saved: WrenSaved): Plan {
    // Words are cleaned with the saved big list, and every later step works on the cleaned words.
    val words = cleanWords(input.words, saved.big)
    // A wordsPerCaption below 1 is treated as unset.
    val perCap = input.dress.wordsPerCaption?.takeIf { it >= 1 }
    // Metronome is true only when there are words, none has a mark, none is Indic and at least one
    // ends in punctuation. pickBigRuns receives it.
    val metronome = words.isNotEmpty()
        && words.none { it.mark > 0 }
        && words.none { isIndic(it.text) }
        && words.any { PUNCT_END.containsMatchIn(it.text) }
    // cutParagraphs receives the caption list and the per-caption count as a Double, or null when
    // unset.
    val paras = cutParagraphs(words, input.captions, CutOptions(perCap?.toDouble()))
    val drawn = mutableListOf<PlanPara>()
    var g0 = 0
    for (pr in paras) {
        val big = pickBigRuns(pr, BigPickOptions(saved.small, popts.plainGrouping, metronome))
        // At most five words a stack, and never more than the words per caption.
        val maxWords = min(5, perCap ?: 5)
        // The first cut always exists; drawWren and layout use it unless a crown layout switches
        // to crownStacks.
        val stacks = cutStacks(pr, big, maxWords.toDouble(), popts.plainGrouping)
        // With run ends on, a second cut limits runs to the rhythm's stack maximum.
        val crownStacks = popts.rhythm?.let {
            if (it.runEnds == true)
                // The trailing true and stackMax turn on the run-end cut that only crown layouts
                // use.
                cutStacks(pr, big, maxWords.toDouble(), popts.plainGrouping, true, it.stackMax)
            else null
        }
        // open is the first word's start; lastStart below is the latest start in the paragraph,
        // which need not be the last word's.
        val open = pr.words[0].start
        drawn.add(PlanPara(
            k = pr.k, words = pr.words, stacks = stacks, crownStacks = crownStacks, g0 = g0,
            bigRuns = big.size,
            open = open,
            lastStart = pr.words.maxOf { it.start },
            exitAt = 0.0,
            lone = big.isEmpty() && stacks.size > 1 && stacks.all { it.words.size == 1 },
            out = 0.15,
            close = 0.0,
        ))
        // g0 counts stacks across the whole talk, so tilt signs and stack directions keep
        // alternating from one paragraph to the next.
        g0 += stacks.size
    }
    // The second pass needs each paragraph's successor, which only exists after the first pass.
    for ((pi, para) in drawn.withIndex()) {
        val next = drawn.getOrNull(pi + 1)
        val natural = para.words.maxOf { it.end } + (if (para.lone) LONE_HOLD_S else HOLD_S)
        // Unless the paragraph is lone, the exit is pulled back to leave 0.15 s before the next
        // paragraph opens.
        val withRoom = if (next != null) min(natural, next.open - (if (para.lone) 0.0 else 0.15)) else natural
        // Example: last end 2.0 gives natural 2.8; the next opens at 2.5, so withRoom is 2.35.
        // With lastStart 2.3 the floor raises it to 2.42, and min(2.42, max(2.5, 2.333)) keeps
        // 2.42.
        val exitAt = max(withRoom, para.lastStart + MIN_SEEN_S).let { if (next != null) min(it, max(next.open, para.lastStart + MIN_FRAME_S)) else it }
        para.exitAt = exitAt
        if (para.lone) {
            // Lone words cut straight away.
            para.out = LONE_CUT_S
            // A lone paragraph closes LONE_CUT_S after it exits.
            para.close = para.exitAt + para.out
            continue
        }
        // Continuing the example: out = max(0.001, min(0.15, 2.5 - 2.42)) = 0.08, so close is
        // exactly 2.5, when the next paragraph opens. The last paragraph always gets 0.15.
        val out = if (next != null) max(LONE_CUT_S, min(0.15, next.open - para.exitAt)) else 0.15
        para.out = out
        para.close = para.exitAt + para.out
    }
    // Without a rhythm, zones and joins stay null, and layoutParagraph then never builds crown
    // slots.
    if (popts.rhythm != null) assignZones(drawn, popts.rhythm)
    return Plan(drawn, saved)
}

/**
 * Maps a string to a stable value in [0, 1) in steps of 0.00001, taking the unsigned 32-bit FNV-1a
 * hash modulo 100000. Tilt and phase use it so they stay the same on every frame.
 */
fun hash01(s: String): Double {
    var h = 0x811c9dc5.toInt()
    for (c in s) h = (h xor c.code) * 0x01000193
    return (h.toLong() and 0xffffffffL) % 100000 / 100000.0
}

private fun tiltOf(g: Int, id: String, seed: String): Double {
    // The magnitude lies in degrees from 5 up to just under 8, fixed by seed and stack id. Even
    // global stack indexes tilt positive and odd ones negative.
    val mag = 5 + 3 * hash01("$seed:$id")
    return if (g % 2 == 0) mag else -mag
}

/**
 * Indic text is measured without tracking. The space width is measured once without tracking and
 * passed as the second argument.
 */
private fun measurer(style: WrenStyle): Measurer = Measurer(
    { text, _ ->
        measureEm(text, style.latinKey, style.indicKey, if (isIndic(text)) 0.0 else style.tracking)
    },
    measureEm(" ", style.latinKey, style.indicKey, 0.0),
)

/** Half-extent of a w x h box rotated by deg: just how much room a tilt takes. */
private fun turnedHalf(w: Double, h: Double, deg: Double): DoubleArray {
    // Returns [half width, half height] of the axis-aligned box around the turned rectangle; the
    // sign of deg has no effect. Example: w 100, h 40 at 90 degrees gives [20, 50].
    val r = abs(deg) * PI / 180
    return doubleArrayOf((cos(r) * w + sin(r) * h) / 2, (w * sin(r) + h * cos(r)) / 2)
}

/** Shrink an already-measured stack proportionally rather than re-measure. */
private fun scaleLines(lines: List<LineBox>, k: Double): List<LineBox> {
    // Lines are restacked from y = 0 using their scaled heights, so each line's top equals the sum
    // of the scaled heights above it.
    var y = 0.0
    return lines.map { line ->
        val second = line.copy(
            words = line.words.map { it.copy(em = it.em * k, width = it.width * k, x = it.x * k) },
            em = line.em * k,
            width = line.width * k,
            height = line.height * k,
            y = y)
        y += second.height
        second
    }
}

/** Places one paragraph's stacks in the frame around the person. */
fun layoutParagraph(pp: PlanPara, ctx: LayoutCtx): List<PlacedStack> {
    val input = ctx.input; val style = ctx.style; val fr = ctx.fr; val seed = ctx.seed
    // The person is read at the paragraph's open time; when personAt has nothing or throws,
    // input.person is used.
    val snap = personAtSafe(input, pp.open)
    val person = readPerson(snap ?: input.person, fr.w, fr.h, fr.video)
    // The dress box wins over the title box; a non-null box keeps crown and ring layouts off.
    val box = input.dress.box ?: input.dress.titleBox
    // chooseArrangement gives the arrangement this code branches on: "over", "beside" or "box".
    val side = chooseArrangement(person, fr, box)
    // Crown slots only for zoned paragraphs laid over the person without a box.
    val crown = if (side.arrangement == "over" && box == null && style.layoutMode != "center"
        && ctx.theme.rhythm != null && pp.zones != null && pp.joins != null) crownSlots(person, fr) else null
    // Ring layout needs no crown, the over arrangement, no box, a non-centre layout mode, the
    // theme ring flag, more than one stack, at least one big run and ringRoom reporting space.
    val ring = crown == null && side.arrangement == "over" && box == null
        && style.layoutMode != "center"
        && ctx.theme.ring == true
        && pp.stacks.size > 1 && pp.bigRuns > 0 && ringRoom(person, fr)
    // firstBig is the index of the first word in the first stack that is in that stack's big set,
    // or -1 when none is.
    val firstBig = pp.stacks[0].words.indexOfFirst { it.id in pp.stacks[0].big }
    // Besides ring, tight holds only for an over, non-centred, uncrowned paragraph with several
    // stacks, at most one big run, and a big word among the first three words of its first stack.
    val tight = ring || (!(crown != null || side.arrangement != "over"
        || ctx.theme.layout == "centre"
        || style.layoutMode == "center"
        || pp.stacks.size <= 1
        || pp.bigRuns > 1
        || firstBig < 0 || firstBig > 2))
    // The flush side alternates with paragraph index plus wave, so ring waves switch sides.
    val flushAt = { i: Int -> if ((pp.k + i) % 2 == 0) "left" else "right" }
    // Ring layout asks slotsFor for non-tight slots, since ring slots come from ringSlots instead.
    val slots = slotsFor(side, person, fr, tight && !ring, box)
    // Outside ring layout every wave reuses the same slot list.
    val slotsAt = { i: Int ->
        if (ring) ringSlots(person, fr, flushAt(i))
        else slots
    }
    val never = ctx.never
    // A crown layout uses the run-end cut when planning made one.
    var stacks = if (crown == null) pp.stacks else (pp.crownStacks ?: pp.stacks)
    // Only loose over or box layouts, ring layouts and crown layouts get a big word added to
    // stacks that have none.
    if ((!tight && side.arrangement != "beside") || ring || crown != null) {
        // A stack without a big word takes its best one; a crown stack with none
        // marks its first content word instead.
        stacks = stacks.mapIndexed { i, sw0 ->
            if (sw0.big.isNotEmpty()) return@mapIndexed sw0
            // bestBigOf picks the candidate with the never list, which comes from the plan's saved
            // small list.
            val keep = bestBigOf(sw0.words, never)?.id
            if (keep != null) return@mapIndexed StackWords(sw0.words, setOf(keep))
            if (crown == null || pp.zones?.getOrNull(i) != "crown") return@mapIndexed sw0
            // The first word that is not a function word and not in never goes in as the third
            // StackWords argument, with the big set left empty.
            val leg = sw0.words.firstOrNull { !isFunctionWord(it.text) && it.id !in never }
            if (leg == null) sw0 else StackWords(sw0.words, emptySet(), setOf(leg.id))
        }
    }
    val onStage = stacks
    val measurerD = measurer(style)
    fun styleFor(id: String): WrenStyle = ctx.styleFor?.invoke(id) ?: style
    // A stack takes the style of its first word that has one of its own.
    fun styleOf(sw0: StackWords): String =
        sw0.words.firstOrNull { ctx.styledIds?.contains(it.id) == true }?.id ?: sw0.words[0].id
    // unit is 2.6% of the shorter side, for example 28.08 px on 1080x1920, and is passed to line
    // building.
    val unit = min(fr.w, fr.h) * 0.026
    val longSide = max(fr.w, fr.h)
    val face = person.face
    val faceBottom = face.y + face.h
    // Each edge takes the tighter of the frame margin and the safe area's side for this aspect.
    val area = safeArea(input.frame.aspect)
    val leftEdge = max(fr.margin, area.left * fr.w)
    val rightEdge = min(fr.w - fr.margin, area.right * fr.w)

    // Beside the person all stacks share one column; shrink them together when
    // they don't fit its height, down to 0.6.
    var fitScale = 1.0
    if (side.arrangement == "beside" && onStage.size > 1) {
        val slot = slots[0]
        var need = 0.0
        onStage.forEachIndexed { i, sw0 ->
            val ea = tiltOf(pp.g0 + i, sw0.words[0].id, seed) + styleFor(styleOf(sw0)).rotate
            val m = layoutParagraphFit(side, faceBottom, face, fr, ::styleFor, ::styleOf, rightEdge, leftEdge, style, measurerD, fitScale, tight, ctx, longSide, unit, sw0, slot, ea)
            // Each stack needs its turned height plus 0.2 em of its last line as the gap under it,
            // sized with fitScale still at 1.
            need += 2 * turnedHalf(m.width, m.height, ea)[1] + (m.lines.lastOrNull()?.em ?: 0.0) * 0.2
        }
        val room = slot.bottom - slot.top
        // Example: room 600 and need 800 give 0.75; need 1200 would give 0.5, which is raised to
        // 0.6.
        if (need > room) fitScale = max(0.6, room / need)
    }

    // A stack's tilt: none in the crown, else alternating, plus its style's rotate.
    val tiltAt = { i: Int ->
        (if (crown != null && pp.zones!![i] == "crown") 0.0
         else tiltOf(pp.g0 + i, onStage[i].words[0].id, seed)) +
            styleFor(styleOf(onStage[i])).rotate
    }

    // wave, curSlot and free carry over between stacks, so each branch below depends on the state
    // the earlier stacks left.
    val placed = mutableListOf<PlacedStack>()
    var curSlot = slotsAt(0)
    var wave = 0
    var free = 0  // the next unused slot of the current wave
    // Gap above a joined part: LINE_TOP_OVER_INK times its first line's em.
    fun gapOf(part: CrownPart): Double = (part.lines.firstOrNull()?.em ?: 0.0) * LINE_TOP_OVER_INK

    // Each run of joined crown stacks is laid out together from the slot bottom
    // up, shrunk as a whole when it outgrows the slot.
    val crownFits = HashMap<Int, Fit>()
    // This pre-pass fills crownFits before the main loop, which then reads them by stack index.
    if (crown != null) {
        val zs = pp.zones!!; val js = pp.joins!!
        var i0 = 0
        while (i0 < onStage.size) {
            // Only a crown stack that is not joined to a crown stack before it starts a run; the
            // others are skipped here because their run already covers them.
            if (zs[i0] != "crown" || (js[i0] && i0 > 0 && zs[i0 - 1] == "crown")) { i0++; continue }
            var i1 = i0
            // The run grows while the next stack is joined and also in the crown zone.
            while (i1 + 1 < onStage.size && js[i1 + 1] && zs[i1 + 1] == "crown") i1++
            val run = crown.one
            val parts = mutableListOf<CrownPart>()
            for (i in i0..i1) {
                val tilt = tiltAt(i)
                // Parts are built at full size without fitting, so the run can be shrunk as a
                // whole.
                val b0 = layoutParagraphBuild(::styleFor, ::styleOf, rightEdge, leftEdge, style, measurerD, fr, fitScale, tight, side, ctx, longSide, unit, onStage[i], run)
                parts.add(CrownPart(i, tilt, b0.first, b0.second, b0.third))
            }
            val room = run.bottom - run.ceiling
            // Total turned height of the run with the gaps between parts. The gap comes from each
            // part's first line, so it shrinks along with the lines.
            fun pack(): Double {
                var total = 0.0
                for ((k, p) in parts.withIndex()) {
                    total = total + 2 * turnedHalf(p.width, p.height, p.angle)[1] + (if (k != 0) gapOf(p) else 0.0)
                }
                return total
            }
            var used = pack()
            if (used > room) {
                // Example: room 300 and used 500 give a factor of 0.6, with 0.3 as the floor. pack
                // runs again because widths, heights and gaps all changed.
                val k = max(0.3, room / used)
                for (p in parts) {
                    p.lines = scaleLines(p.lines, k)
                    val size = stackSize(p.lines)
                    p.width = size.width
                    p.height = size.height
                }
                used = pack()
            }
            // The run sits on the slot bottom; when it is still taller than the room, it starts at
            // the ceiling and overhangs below.
            var y = run.bottom - min(room, used)
            for ((k, p) in parts.withIndex()) {
                val half = turnedHalf(p.width, p.height, p.angle)[1]
                if (k != 0) y += gapOf(p)
                val cx0 = layoutParagraphPlaceX(fr, leftEdge, rightEdge, p.width, p.height, p.angle, run)
                // y is the top of the turned box; adding half and subtracting height/2 converts it
                // to the unturned top that Fit stores.
                crownFits[p.i] = Fit(p.lines, p.width, p.height, y + half - p.height / 2, cx0)
                y += half * 2
            }
            i0 = i1 + 1
        }
    }
    for (g in onStage.indices) {
        val sw0 = onStage[g]
        val gi = pp.g0 + g
        val id = sw0.words[0].id
        // Lone paragraphs skip the alternating tilt and keep only the style's rotate.
        val ynat = if (pp.lone) styleFor(styleOf(sw0)).rotate else tiltAt(g)
        var slot = slots[0]
        val zone = if (crown != null) pp.zones!![g] else null
        // Tight layouts and spread rows use the wave packing branch below.
        val beside = tight || zone == "crownSpread"
        // A new spread row starts a new wave in the spread slots.
        if (zone == "crownSpread" && !(g > 0 && pp.zones!![g - 1] == "crownSpread")) {
            // The first stack placed stays in wave 0; later spread rows open a new wave and reset
            // the slot cursor.
            if (placed.isNotEmpty()) wave++
            curSlot = crown!!.spread; free = 0
        }
        var m: Fit
        if (zone == "crown") {
            val only = crown!!.one
            slot = only
            val prevCrown = g > 0 && pp.zones!![g - 1] == "crown"
            // A crown stack starts a new wave unless it is joined to a crown stack before it.
            if (!(pp.joins!![g] && prevCrown) && placed.isNotEmpty()) wave++
            m = crownFits[g] ?: layoutParagraphFit(side, faceBottom, face, fr, ::styleFor, ::styleOf, rightEdge, leftEdge, style, measurerD, fitScale, tight, ctx, longSide, unit, sw0, slot, ynat)
        } else if (zone == "chest") {
            // A joined chest stack hangs under the one before it in the same slot and wave.
            slot = slots[0]
            val shoulder = placed.lastOrNull()
            m = layoutParagraphFit(side, faceBottom, face, fr, ::styleFor, ::styleOf, rightEdge, leftEdge, style, measurerD, fitScale, tight, ctx, longSide, unit, sw0, slot, ynat)
            // Hanging requires the join flag and a previous stack in the same slot and wave;
            // otherwise a new wave starts.
            if (pp.joins!![g] && shoulder != null && shoulder.slot == slot.name && shoulder.wave == wave) {
                val b = aabb(shoulder.cx, shoulder.top, shoulder.width, shoulder.height, shoulder.angle)
                // sub is the bottom of the previous turned box plus a gap of this stack's first
                // line em times LINE_TOP_OVER_INK.
                val sub = b.y + b.h + (m.lines.firstOrNull()?.em ?: 0.0) * LINE_TOP_OVER_INK
                // guess converts that turned top into the unturned top that layoutParagraphFit
                // takes as fixedTop.
                val guess = sub - m.height / 2 + turnedHalf(m.width, m.height, ynat)[1]
                val under = layoutParagraphFit(side, faceBottom, face, fr, ::styleFor, ::styleOf, rightEdge, leftEdge, style, measurerD, fitScale, tight, ctx, longSide, unit, sw0, slot, ynat, guess)
                // If the fit moved above the guess, overflowed the slot bottom by more than 0.5 px
                // or shrank, the stack keeps its free fit m in a new wave.
                if (under.top < guess - 0.5 || under.top + under.height > slot.bottom + 0.5 || under.height < m.height * 0.999) wave++
                else m = under
            } else if (placed.isNotEmpty()) wave++
        } else if (beside) {
            // Try to hang the stack under the current wave in its remaining slots;
            // when none takes it, start a new wave.
            val col = placed.filter { it.wave == wave }
            fun tryFit(sl: Slot): Fit? {
                val b = aabb(col[0].cx, col[0].top, col[0].width, col[0].height, col[0].angle)
                var bottom = b.y + b.h
                for (c in col.drop(1)) {
                    val bc = aabb(c.cx, c.top, c.width, c.height, c.angle)
                    bottom = max(bottom, bc.y + bc.h)
                }
                val below = layoutParagraphFit(side, faceBottom, face, fr, ::styleFor, ::styleOf, rightEdge, leftEdge, style, measurerD, fitScale, tight, ctx, longSide, unit, sw0, sl, ynat)
                // Rising or bottom-anchored slots already place the stack; it only
                // needs moving when it would overlap the wave above.
                val hangable = sl.rise != null || sl.anchor == "bottom"
                val base = if (hangable) below.top else sl.top
                // The ceiling is below the wave's lowest turned bottom plus the gap, converted to
                // an unturned top, and never above base.
                val ceiling = max(base, bottom +
                    (below.lines.firstOrNull()?.em ?: 0.0) * LINE_TOP_OVER_INK -
                    below.height / 2 + turnedHalf(below.width, below.height, ynat)[1])
                // A rising or bottom-anchored placement that already clears the wave within 0.5 px
                // is used unchanged.
                if (hangable && ceiling <= below.top + 0.5) return below
                val hung = layoutParagraphFit(side, faceBottom, face, fr, ::styleFor, ::styleOf, rightEdge, leftEdge, style, measurerD, fitScale, tight, ctx, longSide, unit, sw0, sl, ynat, ceiling)
                val shrunk = hung.top < ceiling - 0.5 || hung.height < below.height * 0.999
                // A fit that moved up, shrank or overflows the slot bottom counts as no fit, so
                // the caller tries the next slot.
                return if (shrunk || hung.top + hung.height > sl.bottom + 0.5) null else hung
            }
            var at: Fit? = null
            // Remaining slots are tried in order. free advances even on success, so the next stack
            // of this wave starts at the following slot.
            while (col.isNotEmpty() && free < curSlot.size && at == null) {
                at = tryFit(curSlot[free])
                if (at != null) slot = curSlot[free]
                free++
            }
            if (at != null) { m = at }
            else {
                // With no room in the wave, a new wave starts; ring layout then takes fresh slots
                // flushed to the other side.
                if (col.isNotEmpty()) wave++
                if (ring) curSlot = slotsAt(wave)
                // free is 1 because this stack takes slot 0 of the new wave.
                free = 1; slot = curSlot[0]
                m = layoutParagraphFit(side, faceBottom, face, fr, ::styleFor, ::styleOf, rightEdge, leftEdge, style, measurerD, fitScale, tight, ctx, longSide, unit, sw0, slot, ynat)
            }
        } else if (side.arrangement == "beside") {
            // In the side column a stack hangs under the previous one of its wave;
            // when it doesn't fit there it starts a new wave.
            val shoulder = placed.lastOrNull()
            if (shoulder != null && shoulder.wave == wave) {
                val b = aabb(shoulder.cx, shoulder.top, shoulder.width, shoulder.height, shoulder.angle)
                // Here the gap uses the previous stack's last line em times 0.2, the same gap the
                // fitScale estimate counted.
                val sub = b.y + b.h + (shoulder.lines.lastOrNull()?.em ?: 0.0) * 0.2
                // A first fit at sub gives the stack's size, from which guess converts the wanted
                // turned top to an unturned top.
                val atSub = layoutParagraphFit(side, faceBottom, face, fr, ::styleFor, ::styleOf, rightEdge, leftEdge, style, measurerD, fitScale, tight, ctx, longSide, unit, sw0, slot, ynat, sub)
                val guess = sub - atSub.height / 2 + turnedHalf(atSub.width, atSub.height, ynat)[1]
                val under = layoutParagraphFit(side, faceBottom, face, fr, ::styleFor, ::styleOf, rightEdge, leftEdge, style, measurerD, fitScale, tight, ctx, longSide, unit, sw0, slot, ynat, guess)
                val oneLine = layoutParagraphFit(side, faceBottom, face, fr, ::styleFor, ::styleOf, rightEdge, leftEdge, style, measurerD, fitScale, tight, ctx, longSide, unit, sw0, slot, ynat)
                // oneLine is the free fit; if hanging moved the stack up, overflowed the slot
                // bottom or shrank it, the stack takes oneLine in a new wave.
                if (under.top < guess - 0.5 || under.top + under.height > slot.bottom || under.height < oneLine.height * 0.999) { wave++; m = oneLine }
                else m = under
            } else {
                m = layoutParagraphFit(side, faceBottom, face, fr, ::styleFor, ::styleOf, rightEdge, leftEdge, style, measurerD, fitScale, tight, ctx, longSide, unit, sw0, slot, ynat)
            }
        } else {
            // Over: every stack after the first is a new wave.
            if (g > 0) wave++
            m = layoutParagraphFit(side, faceBottom, face, fr, ::styleFor, ::styleOf, rightEdge, leftEdge, style, measurerD, fitScale, tight, ctx, longSide, unit, sw0, slot, ynat)
        }
        if (pp.lone && box == null && side.arrangement == "over") {
            // A lone word is scaled to a share of the frame width and set just
            // below the face, centred on it within the margins.
            val rawEm = m.lines.maxOfOrNull { it.em } ?: 0.0
            // loneEm is a scale factor, not a size. On a 1080 px frame with style scale 1 the
            // target is 140.4 px, so a raw em of 70 gives a factor of about 2.006.
            val loneEm = ((fr.w * LONE_EM_W * styleFor(styleOf(sw0)).scale) / max(rawEm, 1e-6))
            val lines = scaleLines(m.lines, loneEm)
            val size = stackSize(lines)
            val loneTop = ctx.theme.loneTop ?: LONE_GAP_FACE
            val loneY = faceBottom + loneTop * face.h
            val first = lines.firstOrNull()?.em ?: 0.0
            // The word is centred on the face, clamped so it stays within the frame margins on
            // both sides.
            val center = min(fr.w - fr.margin - size.width / 2, max(fr.margin + size.width / 2, face.x + face.w / 2))
            // The stored top is raised by LINE_TOP_OVER_INK of the first line's em above loneY.
            m = Fit(lines, size.width, size.height, loneY - first * LINE_TOP_OVER_INK, center)
        }
        // Every stack starts in front. Indic stacks are centred, the direction is 1 for an even
        // global index and -1 for an odd one, the phase lies in 0 to 2π, and the last argument is
        // false only in the box arrangement.
        placed.add(PlacedStack(
            "${pp.k}:$id",
            sw0.words,
            m.lines,
            m.cx,
            m.top,
            m.width,
            m.height,
            ynat,
            "front",
            slot.name,
            if (sw0.words.any { isIndic(it.text) }) "center" else slot.align ?: "center",
            wave,
            sw0.words[0].start,
            pp.exitAt,
            pp.out,
            if (gi % 2 == 0) 1 else -1,
            hash01("$seed:phase:$id") * PI * 2,
            pp.lone,
            (ctx.theme.exitStreak == true) && !pp.lone,
            styleFor(styleOf(sw0)),
            side.arrangement != "box",
        ))
    }
    // A wave leaves when the next wave enters, but not before its last word has been seen.
    val maxW = placed.lastOrNull()?.wave ?: 0
    // Every wave except the last is retimed against the first stack of the wave after it.
    for (w0 in 0 until maxW) {
        val waveStacks = placed.filter { it.wave == w0 }
        val next = placed.firstOrNull { it.wave == w0 + 1 } ?: continue
        if (waveStacks.isEmpty()) continue
        val lastStart = waveStacks.flatMap { it.words }.maxOf { it.start }
        if (pp.lone) {
            // A lone wave is cut when the next enters, or MIN_SEEN_S after its last start if that
            // is later.
            val cut = max(next.enter, lastStart + MIN_SEEN_S)
            for (s in waveStacks) { s.exitAt = cut; s.out = LONE_CUT_S }
            continue
        }
        // Example: next enters at 3.0 and the last start is 2.0, so the cut is 2.85 and out 0.15.
        // With the last start at 2.9, the cut is min(3.02, 3.0) = 3.0 and out is 0.001.
        val cut = min(max(next.enter - 0.15, lastStart + MIN_SEEN_S), max(next.enter, lastStart + MIN_FRAME_S))
        val newOut = max(LONE_CUT_S, min(0.15, next.enter - cut))
        // Retiming only moves exits earlier than the paragraph exit.
        for (s in waveStacks) if (cut < s.exitAt) { s.exitAt = cut; s.out = newOut }
    }
    // Beside the person, a stack goes behind when the person's mask covers at
    // most MAX_TUCK of it at its entrance, middle and exit.
    if (side.arrangement == "beside") for (stack in placed) {
        // Coverage is measured on the turned bounding box.
        val b = aabb(stack.cx, stack.top, stack.width, stack.height, stack.angle)
        var held = false
        var worst = 0.0
        // The stack is sampled at its entrance, its midpoint and its exit.
        for (tt in listOf(stack.enter, (stack.enter + stack.exitAt) / 2, stack.exitAt)) {
            // Samples with no person snapshot or no mask grid are skipped and do not count.
            val ms = personAtSafe(input, tt) ?: input.person ?: continue
            val mg = ms.grid ?: continue
            held = true
            // A following stack is tested where the follow would move it at that time.
            val pos = if (stack.follow) followOf(input, pp.open, tt, b, fr) else null
            val shifted = if (pos != null) Px(b.x + pos.dx, b.y + pos.dy, b.w, b.h) else b
            worst = max(worst, coverOf(mg, shifted, fr.w, fr.h))
        }
        // A stack goes behind only when at least one sample had a mask and the worst coverage was
        // at most MAX_TUCK.
        stack.layer = if (held && worst <= MAX_TUCK) "behind" else "front"
    }
    return placed
}

/** Builds a stack's lines for a slot and measures them. */
private fun layoutParagraphBuild(
    styleFor: (String) -> WrenStyle,
    styleOf: (StackWords) -> String,
    rightEdge: Double, leftEdge: Double, style: WrenStyle,
    measurerD: Measurer, fr: Frame, fitScale: Double, tight: Boolean, side: SideRead,
    ctx: LayoutCtx, longSide: Double, unit: Double,
    sw0: StackWords, slot: Slot,
): Triple<List<LineBox>, Double, Double> {
    val s = styleFor(styleOf(sw0))
    // Lines may use 92% of the span between the safe edges.
    val usable = (rightEdge - leftEdge) * 0.92
    // The shared default measurer is reused only when the stack's style is the same instance as
    // the paragraph style.
    val m2 = if (s === style) measurerD else measurer(s)
    // Landscape means wider than 1.2 times the height; the loose flag is set when the layout is
    // neither tight nor beside.
    val lines = buildLines(sw0, slot, m2, LineOptions(s.lines, s.scale, longSide,
        fr.w > fr.h * 1.2,
        fitScale,
        !tight && side.arrangement != "beside",
        ctx.theme.lightAloneSmall,
        s.titleScale,
        s.casing,
        unit, usable,
        fr.w * LONE_EM_W))
    val size = stackSize(lines)
    return Triple(lines, size.width, size.height)
}

/** Horizontal centre of a turned stack in its slot, kept within the edges. */
private fun layoutParagraphPlaceX(
    fr: Frame,
    leftEdge: Double, rightEdge: Double,
    w: Double, h: Double, angle: Double, slot: Slot,
): Double {
    // cx is the half width of the turned box.
    val cx = turnedHalf(w, h, angle)[0]
    // Free and flush slots may reach the frame margin instead of the safe edges.
    val hugs = slot.free == true || slot.flush != null
    val lo = if (hugs) fr.margin else leftEdge
    val hi = if (hugs) fr.w - fr.margin else rightEdge
    // When the turned box is wider than the allowed span it is centred in the frame. For example,
    // a half width of 300 between 40 and 580 gives fr.w / 2.
    return if (lo + cx > hi - cx) fr.w / 2
    else if (slot.flush == "left") lo + cx
    else if (slot.flush == "right") hi - cx
    else min(hi - cx, max(lo + cx, slot.cx))
}

/** Fits a stack into a slot, at fixedTop when given, shrinking it when it doesn't fit. */
private fun layoutParagraphFit(
    side: SideRead,
    faceBottom: Double, face: Px, fr: Frame,
    styleFor: (String) -> WrenStyle,
    styleOf: (StackWords) -> String,
    rightEdge: Double, leftEdge: Double, style: WrenStyle,
    measurerD: Measurer, fitScale: Double, tight: Boolean,
    ctx: LayoutCtx, longSide: Double, unit: Double,
    sw0: StackWords, slot: Slot, angle: Double, fixedTop: Double? = null,
): Fit {
    val b = layoutParagraphBuild(styleFor, styleOf, rightEdge, leftEdge, style, measurerD, fr, fitScale, tight, side, ctx, longSide, unit, sw0, slot)
    var lines = b.first; var w = b.second; var h = b.third

    // Over the person the ceiling stays just below the face.
    val ceil0 = if (side.arrangement == "over" && slot.free != true) {
        // Over the person, a non-free slot's ceiling is at least 4% of a face height below the
        // face.
        max(slot.ceiling, faceBottom + face.h * 0.04)
    } else slot.ceiling
    // top starts at the ceiling and only moves down or is clamped below.
    var top = ceil0
    // Keep at least a sixth of the frame height between ceiling and slot bottom.
    if (slot.bottom - top < fr.h / 6) top = min(top, slot.bottom - fr.h / 6)

    if (slot.anchor == "bottom" && fixedTop == null) {
        // Bottom-anchored slots hang the stack from the slot bottom, shrinking
        // it when it is taller than the room above.
        var half = turnedHalf(w, h, angle)[1]
        // Example: room 200 and a turned height of 400 scale by 0.5, with 0.3 as the floor.
        if (2 * half > slot.bottom - top) {
            lines = scaleLines(lines, max(0.3, (slot.bottom - top) / (2 * half)))
            val ns = stackSize(lines)
            w = ns.width; h = ns.height
            half = turnedHalf(w, h, angle)[1]
        }
        // The turned box's bottom sits on the slot bottom: top = bottom - h/2 - turned half
        // height.
        val y = slot.bottom - h / 2 - half
        val cx = layoutParagraphPlaceX(fr, leftEdge, rightEdge, w, h, angle, slot)
        return Fit(lines = lines, width = w, height = h, top = y, cx = cx)
    }

    // A box arrangement centres the stack on slot.top by taking half its height off.
    var t = fixedTop ?: (slot.top - (if (side.arrangement == "box") h / 2 else 0.0))
    // A stack that overflows is pushed up to end at the slot bottom, but not above the ceiling.
    if (t + h > slot.bottom) t = max(top, slot.bottom - h)
    // top becomes t unless t is above the ceiling, so a fixedTop above the ceiling is not
    // honoured.
    if (!(t < top)) top = t
    // Still too tall for the slot: shrink the whole stack.
    if (top + h > slot.bottom) {
        // After a shrink of at most 0.3, a stack still too tall is moved up to end at the slot
        // bottom, but never above 0.
        lines = scaleLines(lines, max(0.3, (slot.bottom - top) / h))
        val ns = stackSize(lines)
        w = ns.width; h = ns.height
        if (top + h > slot.bottom) top = max(0.0, slot.bottom - h)
    }

    val cx = layoutParagraphPlaceX(fr, leftEdge, rightEdge, w, h, angle, slot)
    // Rising slots lift the stack up to the slot's rise, but only as far as
    // lines overlapping the face horizontally allow.
    if (slot.rise != null && fixedTop == null) {
        // The face span counts as 5% narrower on each side.
        val farX0 = face.x + face.w * 0.05
        val farX1 = face.x + face.w - face.w * 0.05
        val s = abs(sin(PI * angle / 180))
        var rise: Double = slot.rise
        for (line in lines) {
            val bx = when (slot.align) {
                "left" -> cx - w / 2
                "right" -> cx + w / 2 - line.width
                else -> cx - line.width / 2
            }
            if (bx + line.width > farX0 && bx < farX1) {
                // A line over the face must start below the face bottom, plus half the stack width
                // times the sine of the tilt. Example: face bottom 400, line.y 0, w 200 and 6
                // degrees give about 410.45.
                rise = max(rise, faceBottom - line.y + w / 2 * s)
            }
        }
        // rise only ever lifts the stack; a rise below the current top is ignored.
        if (rise < top) top = rise
    }
    return Fit(lines = lines, width = w, height = h, top = top, cx = cx)
}

/** The area the follow may move a stack in: the frame inset at the sides and bottom, below the safe top. */
private fun followRect(fr: Frame): Px {
    // The follow area is inset by 3% of the frame width at the sides and bottom, and at the top
    // starts at the safe top.
    val pad = fr.w * FOLLOW_EDGE_W
    return Px(pad, fr.safeTop, fr.w - pad * 2, fr.h - pad - fr.safeTop)
}

/** The follow of one layer, when it actually moves. */
private fun followOf(input: DrawInput, t0: Double, t: Double, box: Px, fr: Frame): FollowShift? {
    // Called without a stage or block, so the follow works on the 2D box.
    val r = kitFollow(input, t0, t, null, null, px(box), px(followRect(fr)))
    // A zero shift becomes null, so callers can skip it.
    return if (r.dx == 0.0 && r.dy == 0.0) null else r
}

/**
 * Turns an unturned top and a centre x into the axis-aligned box of the turned stack; its centre y
 * stays at top + h/2.
 */
private fun aabb(cx: Double, top: Double, w: Double, h: Double, angle: Double): Px {
    val (cx0, cy) = turnedHalf(w, h, angle)
    return Px(cx - cx0, h / 2 + top - cy, cx0 * 2, 2 * cy)
}

/**
 * Exceptions from personAt become null, and callers fall back to input.person.
 */
private fun personAtSafe(input: DrawInput, t: Double): PersonSnap? = try {
    input.personAt?.invoke(t)
} catch (e: Exception) { null }

// ─────────────────────────────── styling ────────────────────────────────────

private fun poseCss(p: Pose): String =
    "translate(${toFixed(p.dx, 2)}px, ${toFixed(p.dy, 2)}px) scale(${toFixed(p.scale, 4)})"

/**
 * The stops fall at the ink box: 0.4/1.63 gives 24.5% and 1.33/1.63 gives 81.6%.
 */
private fun fillStyle(top: String, bottom: String): Map<String, Any?> {
    // Gradient stops at the ink box inside the padded fill (line height 0.93em).
    val pt = toFixed(100 * FILL_PAD_TOP / (FILL_PAD_TOP + 0.93 + FILL_PAD_BOTTOM), 1)
    val pb = toFixed(100 * (FILL_PAD_TOP + 0.93) / (FILL_PAD_TOP + 0.93 + FILL_PAD_BOTTOM), 1)
    // The text clip lets the gradient show only through the glyphs; the negative margin cancels
    // the padding.
    return css(
        "padding" to (jsNumber(FILL_PAD_TOP) + "em " + jsNumber(FILL_PAD_SIDE) + "em " + jsNumber(FILL_PAD_BOTTOM) + "em"),
        "margin" to ("-" + jsNumber(FILL_PAD_TOP) + "em -" + jsNumber(FILL_PAD_SIDE) + "em -" + jsNumber(FILL_PAD_BOTTOM) + "em"),
        "backgroundImage" to ("linear-gradient(180deg, $top $pt%, $bottom $pb%)"),
        "WebkitBackgroundClip" to "text",
        "backgroundClip" to "text",
        "color" to "transparent",
        "WebkitTextFillColor" to "transparent",
    )
}

private data class Fill(val top: String, val bottom: String)

/** The word's own edits: a fill and/or its own face, each or both. */
private data class WordOwn(val fill: Fill? = null, val family: String? = null, val weight: Double? = null, val italic: Boolean? = null)

// A word's own colour and font from its style override.
private fun wordOwn(w: TalkWord): WordOwn {
    /**
     * A word without a style override has no own fill or face.
     */
    val st = w.src.style ?: return WordOwn()
    /**
     * Later sources win: the plain colour, then a solid text colour, then a gradient from the
     * lowest-position to the highest-position valid stop.
     */
    var fill: Fill? = st.color?.let { c -> if (HEXRE.matches(c)) Fill(c, c) else null }
    val cl = st.text?.color; val ch = cl?.hex
    if (cl?.mode == "solid" && ch != null && HEXRE.matches(ch)) fill = Fill(ch, ch)
    if (cl?.mode == "gradient" && !cl.stops.isNullOrEmpty()) {
        val sorted = cl.stops!!.filter { HEXRE.matches(it.hex) }.sortedBy { it.pos }
        if (sorted.isNotEmpty()) fill = Fill(sorted[0].hex, sorted[sorted.size - 1].hex)
    }
    val family = st.text?.fontFamily?.trim()?.takeIf { it.isNotEmpty() }
    val ff = st.text?.fontFace
    /**
     * A weight is clamped to 100..900; zero, negative or missing weights leave the style's weight
     * in place.
     */
    val weight = if (ff?.weight != null && ff.weight > 0) minOf(900.0, maxOf(100.0, ff.weight.toDouble())) else null
    return WordOwn(fill = fill, family = family, weight = weight, italic = ff?.italic)
}

// ─────────────────────────────── a word ─────────────────────────────────────

/** How a stack's words leave: progress, exit window, a word kept, or a slide. */
internal data class Leaving(
    val q: Double,
    val from: Double,
    val until: Double,
    val keep: String? = null,
    val slide: ((Double) -> Double)? = null,
)

/** One word: hidden before it starts (or dimmed), animated in, highlighted while spoken, and leaving. */
private fun drawWord(wb: WordBox, line: LineBox, ctx: DrawCtx, stack: PlacedStack, leaving: Leaving?): Node? {
    val t = ctx.t; val style = ctx.style; val w = wb.w; val own = wordOwn(w)
    val until = w.start
    val upcomingDim = style.upcoming == "dim"
    /**
     * A word is hidden before it starts, unless upcoming words are dimmed and its stack has
     * already entered.
     */
    if (t < until && !(upcomingDim && t >= stack.enter)) return null
    var fx: ((Double) -> Pose)? = null; var stamp = -1.0
    val arrived = t >= until
    /**
     * The spoken window runs from the word's start to its end, and lasts at least 0.01 s.
     */
    val finishing = arrived && t < max(w.end, until + 0.01)

    var rest: Pose
    /**
     * Branch order: not yet spoken is dimmed, a still stack without a word animation rests, a user
     * word animation, then the big whip-in, then the small entry.
     */
    if (!arrived) {
        rest = REST.copy(opacity = style.upcomingDim)
    } else if (stack.still && style.wordAnim.isNullOrEmpty()) {
        rest = REST
    } else if (!style.wordAnim.isNullOrEmpty()) {
        // Progress is elapsed time over 0.22 s for big words or 0.16 s for small ones, divided by
        // speed; at speed 2 a small word takes 0.08 s.
        rest = userWordIn(style.wordAnim, (t - until) / ((if (wb.big) 0.22 else 0.16) / style.speed), wb.em)
    } else if (wb.big) {
        val d = 0.2 / style.speed
        // The whip closure is kept in fx so the blur can sample its pose at neighbouring times.
        val whipAt = { tt: Double -> whipIn((tt - until) / d, stack.dir, ctx.fr.w * 0.3) }
        fx = whipAt
        rest = whipAt(t)
        // stamp is the whip progress from 0 to 1 while it runs; it stays -1 afterwards.
        if (t - until < d) stamp = (t - until) / d
    } else {
        rest = smallIn((t - until) / (0.16 / style.speed))
    }
    if (finishing && style.spoken == "grow") rest = rest.copy(scale = rest.scale * style.spokenGrow)
    val fillBase = if (wb.big) Fill(style.bigTop, style.bigBottom) else Fill(style.smallTop, style.smallBottom)
    val baseFill = own.fill ?: fillBase
    /**
     * The spoken colour replaces even the word's own fill while the word is spoken.
     */
    val fill = if (finishing && style.spoken == "color") Fill(style.spokenHex, style.spokenHex) else baseFill

    val filters = mutableListOf<String>()
    val glow = style.glow
    if (wb.big && !glow.isNullOrEmpty()) {
        // Glow sizes scale with the shorter frame side: on 1080 px at strength 1 they are 8.64,
        // 32.4 and 81 px.
        fun shadow(blur: Double): String = toFixed(blur * style.glowStrength * minOf(ctx.fr.w, ctx.fr.h), 2) + "px"
        filters.add("drop-shadow(0 0 ${shadow(0.008)} ${rgba(glow, 1.0)})")
        filters.add("drop-shadow(0 0 ${shadow(0.03)} ${rgba(glow, 1.0)})")
        if (!ctx.lite) filters.add("drop-shadow(0 0 ${shadow(0.075)} ${rgba(glow, 0.9)})")
    } else if (!wb.big && style.smallShadow.isNotEmpty()) {
        filters.add(style.smallShadow)
    }
    /**
     * The style's all-glow applies only to small words and is sized in em.
     */
    if (!wb.big) style.allGlow?.let { filters.add("drop-shadow(0 0 ${toFixed(it.strength * 0.18, 3)}em ${rgba(it.hex, 0.9)})") }
    if (finishing && style.spoken == "glow") filters.add("drop-shadow(0 0 0.16em ${rgba(style.spokenHex, 0.95)})")

    /**
     * Indic words use line height 1.12 and no letter spacing.
     */
    val indicWord = isIndic(wb.text)
    val textStyle = css(
        "display" to "inline-block",
        "fontFamily" to (own.family?.let { "\"$it\", ${ctx.family}" } ?: ctx.family),
        "fontWeight" to (own.weight ?: style.weight),
        "fontStyle" to (if (own.italic ?: style.italic) "italic" else "normal"), "fontSynthesis" to "none",
        "fontSize" to (toFixed(wb.em, 2) + "px"), "lineHeight" to (if (indicWord) 1.12 else 0.93),
        "letterSpacing" to (if (indicWord) 0 else (jsNumber(style.tracking) + "em")),
        "whiteSpace" to "nowrap",
    )
    val text = plus(plus(textStyle, fillStyle(fill.top, fill.bottom)),
        if (finishing && style.spoken == "underline") css(
            "textDecoration" to "underline", "textDecorationColor" to style.spokenHex, "textDecorationThickness" to "0.08em") else null)
    /**
     * A mutable LinkedHashMap so the spoken box, blurs and streak can add or remove keys below.
     */
    val wrapStyle = LinkedHashMap<String, Any>(css(
        "display" to "inline-block", "fontSize" to (toFixed(wb.em, 2) + "px"), "lineHeight" to 0.93,
        "transform" to poseCss(rest), "transformOrigin" to "50% 60%",
        "opacity" to rest.opacity,
        "filter" to if (filters.isNotEmpty()) filters.joinToString(" ") else null,
    ))
    if (finishing && style.spoken == "box") {
        wrapStyle["background"] = style.spokenHex; wrapStyle["borderRadius"] = "0.16em"
        wrapStyle["padding"] = "0 0.12em"; wrapStyle["margin"] = "0 -0.12em"
    }
    if (fx != null && !ctx.lite) {
        // Motion blur along the whip-in; it replaces the entry streak.
        val whip = fx
        val inkW = wb.em * 0.93
        // The sweep is measured over half a frame on each side of t.
        val dt = 1 / ctx.fps / 2
        val sweep = abs((whip(t + dt).dx) - whip(t - dt).dx)
        val past = whipSmear((t - until) * style.speed / 0.2, ctx.fr.w)
        // Strength is the past smear over the current sweep, capped at WHIP_STRENGTH_MAX, and 0
        // when the word barely moves.
        val strength = if (sweep > 0.001) min(WHIP_STRENGTH_MAX, past / sweep) else 0.0
        val blur = kitTravelBlur(
            poseAt = { tt -> val p = whip(tt); TravelPose(p.dx, p.dy, p.scale) },
            t = t, fps = ctx.fps, w = wb.width, h = inkW, originX = wb.width / 2, originY = 0.6 * inkW,
            strength = strength, maxPx = ctx.fr.w * 0.3, lite = null, amount = style.blur,
        )
        if (blur != null) {
            blur.defs?.let { ctx.defs.add(h("span", css("display" to "contents"), it)) }
            wrapStyle["filter"] = (listOf(blur.filter) + filters).joinToString(" ")
        }
        // Clearing stamp drops the entry streak whenever the whip blur ran.
        stamp = -1.0
    }
    if (leaving != null) {
        if (leaving.slide != null) {
            // Sliding out: blur along the slide.
            val slide = leaving.slide
            // The slide pose samples slideOf from drawStack, so the blur follows the same
            // quadratic path as the letters.
            val blur = kitTravelBlur(
                poseAt = { tt -> TravelPose(slide(tt), 0.0) },
                t = t, fps = ctx.fps, w = wb.width, h = wb.em * 0.93,
                originX = null, originY = null, strength = STREAK_OUT_SMEAR, maxPx = null,
                lite = ctx.lite, amount = style.blur,
            )
            if (blur != null) {
                blur.defs?.let { ctx.defs.add(h("span", css("display" to "contents"), it)) }
                wrapStyle["filter"] = (listOf(blur.filter) + listOfNotNull(wrapStyle["filter"] as String?)).joinToString(" ")
            }
        } else if (leaving.keep != w.id) {
            // Every word but the kept one fades and blurs away.
            val q = leaving.q
            // Opacity falls as 1 - q²; at q = 0.5 it keeps 75%.
            wrapStyle["opacity"] = (wrapStyle["opacity"] as Double) * (1 - q * q)
            // The blur-away reaches at most BLUR_AWAY_STACK.ofWidth of the frame width across the
            // exit window.
            val blur = kitBlurAway(t, leaving.from, leaving.until, BLUR_AWAY_STACK.ofWidth * ctx.fr.w,
                ctx.fps, wb.width, wb.em * 0.93, ctx.lite, style.blur)
            if (blur != null) {
                blur.defs?.let { ctx.defs.add(h("span", css("display" to "contents"), it)) }
                wrapStyle["filter"] = (listOf(blur.filter) + listOfNotNull(wrapStyle["filter"] as String?)).joinToString(" ")
            }
        }
    }
    var node = WordSpan(AttrSource(w.id, w.start, w.end, w.src.style), wb.text, style = text)

    if (stamp >= 0) {
        // Entry streak behind a big word while it whips in.
        val alpha = if (stamp < 0.45) 1.0 else maxOf(0.0, 1.0 - (stamp - 0.45) / 0.4)
        // The streak reaches back half the word width plus the current whip offset.
        val spill = wb.width * 0.5 + rest.dx.absoluteValue
        val p = stack.dir == 1
        val streak = css(
            "position" to "absolute", "top" to "0.25em", "height" to "0.5em",
            "left" to (if (p) 0.0 else -spill), "width" to (wb.width + spill), "borderRadius" to "0.25em",
            "backgroundImage" to ("linear-gradient(" + (if (p) "to right" else "to left") +
                ", ${fill.bottom} 0%, ${fill.bottom} 45%, ${rgba(glow ?: fill.bottom, 0.85)} 75%, ${rgba(glow ?: fill.bottom, 0.0)} 100%)"),
            "boxShadow" to ("0 0 0.3em ${rgba(glow ?: fill.bottom, 0.8)}"),
            "opacity" to alpha, "pointerEvents" to "none",
        )
        // The opacity moves to the inner word so the streak keeps its own alpha.
        wrapStyle.remove("opacity")
        wrapStyle["position"] = "relative"
        node = h("div", wrapStyle,
            if (alpha > 0) h("div", streak, attrs = mapOf("data-wren-streak" to "")) else null,
            h("div", css("position" to "relative", "display" to "inline-block", "opacity" to rest.opacity), node),
            attrs = mapOf("data-wren-word" to w.id))
    } else node = h("div", wrapStyle, node, attrs = mapOf("data-wren-word" to w.id))
    return node
}

// ─────────────────────────────── a stack ────────────────────────────────────

private fun drawStack(stack: PlacedStack, ctx: DrawCtx, follow: FollowShift?): Node? {
    val t = ctx.t; val style = ctx.style; val fr = ctx.fr
    val fx = follow?.dx ?: 0.0; val fy = follow?.dy ?: 0.0
    // A stack is drawn only from enter up to, but not including, exitAt + out.
    if (t < stack.enter) return null
    if (t >= stack.exitAt + stack.out) return null

    // Without lines, the em falls back to 4% of the frame height.
    val em = stack.lines.firstOrNull()?.em ?: (fr.h * 0.04)
    var rest = REST
    if (!style.captionAnim.isNullOrEmpty()) {
        rest = compose(rest, userStackIn(style.captionAnim, (t - stack.enter) / (STACK_IN_S / style.speed), em))
    }
    if (!stack.still) {
        // afterLanding supplies the settle motion after entry, timed from enter and offset by the
        // stack's phase.
        val a = afterLanding(t, stack.enter, stack.phase, fr.h)
        rest = compose(rest, REST.copy(dy = a.dy, scale = a.scale))
    }
    // q is -1 before the exit and rises from 0 to 1 across out.
    val q = if (t >= stack.exitAt) minOf(1.0, (t - stack.exitAt) / stack.out) else -1.0
    val noOut = style.captionOut.isNullOrEmpty()

    var leaving: Leaving? = null
    val node = when {
        // A still stack without a caption exit turns invisible as soon as its exit starts.
        q >= 0 && stack.still && noOut -> { rest = rest.copy(opacity = 0.0); null }
        q >= 0 && stack.streak && noOut -> {
            // Example: at q = 0.5 on a 1080 px frame the slide is 8.1 px and letter opacity is
            // about 0.09.
            val slide = fr.w * STREAK_OUT_SLIDE_W * q * q
            rest = compose(rest, REST.copy(opacity = 1.0 - minOf(1.0, q / STREAK_OUT_LETTERS), dx = slide))
            val nn = streakBars(stack, ctx, q, fx, fy)
            val slideOf = { tt: Double -> fr.w * STREAK_OUT_SLIDE_W *
                minOf(1.0, maxOf(0.0, (tt - stack.exitAt) / stack.out)).pow(2.0) }
            leaving = Leaving(q, stack.exitAt, stack.exitAt + stack.out, slide = slideOf)
            nn
        }
        q >= 0 && noOut -> {
            // The last word stays while the rest fades, if it started late enough to still be read.
            val last = stack.words.reduce { a, b -> if (b.start > a.start) b else a }
            // Example: exitAt 5.0 keeps a last word that started at 4.8 but not one that started
            // at 4.7.
            val keep = if (t >= last.start && last.start >= stack.exitAt - STILL_READ_S) last.id else null
            leaving = Leaving(q, stack.exitAt, stack.exitAt + stack.out, keep)
            null
        }
        // A user caption exit animation takes the whole fade.
        q >= 0 -> { rest = compose(rest, stackOut(style.captionOut, q, em)); null }
        else -> null
    }

    // The translate puts the origin at the stack centre (top + height/2), so the rotate and scale
    // turn about that point.
    val transform = listOf(
        "translate(${toFixed(stack.cx + fx + rest.dx, 2)}px, ${toFixed(stack.top + stack.height / 2 + fy + rest.dy, 2)}px)",
        "rotate(${toFixed(stack.angle, 3)}deg)",
        "scale(${toFixed(rest.scale * style.scaleX, 4)}, ${toFixed(rest.scale * style.scaleY, 4)})",
    ).joinToString(" ")
    val wrap = css(
        "position" to "absolute", "left" to 0, "top" to 0, "width" to 0, "height" to 0,
        "transform" to transform, "transformOrigin" to "0 0", "opacity" to rest.opacity * style.opacity,
    )
    // Gaps between words are the space width in em, measured without tracking.
    val spaceEm = measureEm(" ", style.latinKey, style.indicKey)
    val lines = stack.lines.map { line ->
        val inner = line.words.mapNotNull { drawWord(it, line, ctx, stack, leaving) }
        if (inner.isEmpty()) null else {
            // Each row is centred on the stack's axis with 0.2em to spare on each side.
            val rowW = stack.width / 2 + line.em * 0.2
            val inset = line.em * 0.2
            val originX = when (stack.align) {
                "left" -> -stack.width / 2
                "right" -> -stack.width / 2 - inset * 2
                else -> -rowW
            }
            WordRow(inner, gap = fixed(line.em * spaceEm, 2),
                style = css("position" to "absolute", "left" to originX, "width" to (rowW * 2),
                    "top" to (line.y - stack.height / 2), "height" to line.height,
                    "justifyContent" to (if (stack.align == "left") "flex-start" else if (stack.align == "right") "flex-end" else "center"),
                    "whiteSpace" to "nowrap"))
        }
    }
    // When streak bars exist they are drawn first, under the letters, in one marked wrapper.
    val staged = h("div", wrap, lines, attrs = mapOf("data-wren-stack" to stack.key))
    return if (node != null) h("div", css("position" to "absolute", "left" to 0, "top" to 0, "width" to 0, "height" to 0),
        node, staged, attrs = mapOf("data-wren-leaving" to "")) else staged
}

/** Light bars along each line that run out to the right as the stack leaves. */
private fun streakBars(stack: PlacedStack, ctx: DrawCtx, q: Double, fx: Double = 0.0, fy: Double = 0.0): Node? {
    val style = ctx.style; val fr = ctx.fr
    // Example: q = 0.05 gives 0.95 × 0.683 ≈ 0.65, and q = 0.5 gives 0.5.
    val gone = 1 - q
    val alpha = gone * minOf(1.0, q / 0.15 + 0.35)
    if (alpha <= 0.001) return null
    val transform = listOf(
        "translate(${toFixed(stack.cx + fx, 2)}px, ${toFixed(stack.top + stack.height / 2 + fy, 2)}px)",
        "rotate(${toFixed(stack.angle, 3)}deg)",
        "scale(${toFixed(style.scaleX, 4)}, ${toFixed(style.scaleY, 4)})",
    ).joinToString(" ")
    // Bars reach up to 40% of the frame width past their lines by the end of the exit.
    val overflow = fr.w * 0.4 * q
    val bars = stack.lines.map { line ->
        val x = when (stack.align) {
            "left" -> -stack.width / 2
            "right" -> stack.width / 2 - line.width
            else -> -line.width / 2
        }
        val barLeft = x
        val barWidth = line.width * (1 + q) + overflow
        // Big lines use the big colours and full opacity; small lines use the small colours at
        // 0.6.
        val bottom = if (line.big) style.bigBottom else style.smallBottom
        val glow = if (line.big) (style.glow ?: style.bigBottom) else style.smallTop
        h("div", css(
            "position" to "absolute", "left" to barLeft, "top" to (line.y - stack.height / 2 + line.em * 0.25),
            "width" to barWidth, "height" to (line.em * 0.5), "borderRadius" to (line.em * 0.25),
            "backgroundImage" to ("linear-gradient(to right, ${rgba(glow, 0.0)} 0%, $bottom 25%, $bottom 60%, ${rgba(glow, 0.8)} 85%, ${rgba(glow, 0.0)} 100%)"),
            "boxShadow" to ("0 0 ${toFixed(line.em * 0.3, 1)}px ${rgba(glow, 0.8)}"),
            "opacity" to (if (line.big) 1.0 else 0.6),
        ), attrs = mapOf("data-wren-streak" to ""))
    }
    return h("div", css("position" to "absolute", "left" to 0, "top" to 0, "width" to 0, "height" to 0,
        "transform" to transform, "transformOrigin" to "0 0", "opacity" to alpha * style.opacity), bars)
}

// ─────────────────────────────── render ─────────────────────────────────────

/** Draws one frame for Wren: the stacks behind the person and those in front. */
fun drawWren(theme: WrenTheme, input: DrawInput, t: Double): LookFrame {
    val width = input.frame.width
    val height = input.frame.height
    // Non-positive or NaN sizes and a non-finite time throw; makeWrenLook catches this and falls
    // back to plain captions.
    if (!(width > 0) || !(height > 0) || !t.isFinite()) throw IllegalArgumentException("wren: frame")
    val plan = planTalk(input, PlanOptions(theme.plainGrouping, theme.rhythm))
    val fr = frameOf(width, height, input.frame.video)

    // The safe area bounds the top; on frames that are not tall it bounds the
    // bottom too, on tall ones the theme's lowest line does.
    val area = safeArea(input.frame.aspect)
    fr.safeTop = max(fr.safeTop, area.top * height)
    // A frame counts as tall when its height exceeds 1.2 times its width.
    if (!(height > 1.2 * width)) {
        fr.safeBottom = min(fr.safeBottom, area.bottom * height)
    } else {
        theme.lowestLine?.let { fr.safeBottom = min(fr.safeBottom, it * height) }
    }

    // The seed falls back to the first word id of the plan, then to "wren", so tilts and phases
    // stay stable without an input seed.
    val seed = input.seed?.takeIf { it.isNotEmpty() } ?: plan.paras.firstOrNull()?.words?.firstOrNull()?.id ?: "wren"
    // An explicit camera wins over the saved one.
    val stage = kitStage(input.camera ?: plan.saved.camera, input)
    val behind = mutableListOf<Node>(); val front = mutableListOf<Node>()
    // Filter definitions collected from the words, mounted once in the front layer.
    val filterDefs = mutableListOf<Node>()
    // Caption style overrides by word id; styles are resolved once per override.
    val overrides = LinkedHashMap<String, LineOverride>()
    // When captions share a word id, the later caption's style wins.
    for (caption in input.captions ?: emptyList()) {
        caption.style?.let { st -> for (id in caption.ids) overrides[id] = st }
    }
    // Styles are cached per override instance, null included, so each one is resolved once per
    // frame.
    val styleByOverride = HashMap<LineOverride?, WrenStyle>()
    fun styleFor(id: String): WrenStyle {
        val o = overrides[id]
        return styleByOverride.getOrPut(o) { resolveStyle(theme, input.dress, o) }
    }
    val styledIds = overrides.keys.toSet()
    for (pp in plan.paras) {
        // Only paragraphs whose [open, close) window holds t are laid out and drawn.
        if (t < pp.open || t >= pp.close) continue
        // Layout runs again on every frame.
        val placed = layoutParagraph(pp, LayoutCtx(input, theme, styleFor(pp.words[0].id), fr, seed, plan.saved.small, ::styleFor, styledIds))
        val paraBack = mutableListOf<Node>(); val paraFront = mutableListOf<Node>()
        for (s in placed) {
            // The font list is the style's Latin family, then its Indic family, then the kit
            // stack; without a valid fps, 30 is used.
            val stackCtx = DrawCtx(t, theme, s.style, fr, input.lite, listOf("\"${s.style.latinFamily}\"", "\"${s.style.indicFamily}\"", fontStack()).joinToString(", "), if (input.frame.fps > 0) input.frame.fps else 30.0, filterDefs)
            // The 2D follow applies only without a 3D stage; on a stage the follow is applied to
            // the view below.
            val shift = if (s.follow && stage == null) followOf(input, pp.open, t,
                aabb(s.cx, s.top, s.width, s.height, s.angle), fr) else null
            var node = drawStack(s, stackCtx, shift) ?: continue
            if (stage != null) {
                // On the 3D stage the stack is held in a view, shifted to stay in
                // frame over its life and, when following, after the speaker.
                val block = stage.place(px(aabb(s.cx, s.top, s.width, s.height, s.angle)), pp.open,
                    StagePlaceOpts(until = s.exitAt + s.out))
                // The life shift keeps the stack's whole path inside the frame, not just the
                // current view.
                val (dx, dy) = lifeShift(input, stage, block, s.enter, s.exitAt + s.out, width, height)
                var v = stage.at(block, t)
                if (dx != 0.0 || dy != 0.0) v = shiftView(v, dx, dy)
                if (s.follow) {
                    val sf = kitFollow(input, pp.open, t, stage, block, v.bounds, px(followRect(fr)))
                    // The zoom is restored after the follow shift.
                    if (sf.dx != 0.0 || sf.dy != 0.0) v = shiftView(v, sf.dx, sf.dy).copy(zoom = v.zoom)
                }
                node = kitHeld(v, input, attrs = if (v.transform.isNotEmpty()) mapOf("data-hold" to "") else null, node)
            }
            if (s.layer == "behind") paraBack.add(node) else paraFront.add(node)
        }
        // Back and front nodes keep paragraph order, so later paragraphs draw over earlier ones.
        behind.addAll(paraBack); front.addAll(paraFront)
    }
    // The definitions go in a hidden zero-size div in the front layer.
    if (filterDefs.isNotEmpty()) front.add(h("div", css("position" to "absolute", "width" to 0, "height" to 0, "overflow" to "hidden"), filterDefs))
    return LookFrame(
        if (behind.isNotEmpty()) drawWrenLayer(width, height, behind) else null,
        if (front.isNotEmpty()) drawWrenLayer(width, height, front) else null,
    )
}

private fun drawWrenLayer(width: Double, height: Double, nodes: List<Node>): Node = h("div", css(
    "position" to "absolute", "left" to 0, "top" to 0, "width" to width, "height" to height,
    "overflow" to "hidden", "pointerEvents" to "none",
), nodes)

/** The groups the talk actually shows, with their times. */
fun wrenGroups(input: DrawInput, popts: PlanOptions = PlanOptions()): List<ShownGroup> {
    // Any failure while planning yields no groups.
    return try {
        planTalk(input, popts).paras.map { p -> ShownGroup(p.words.map { it.id }, p.open, p.close) }
    } catch (e: Exception) { emptyList() }
}

/** The Wren engine, bound to one theme. */
fun makeWrenLook(theme: WrenTheme): CleanLook = object : CleanLook {
    override val code = theme.code
    override val name = theme.name
    override val family = "monsoon"
    override val engine = "wren"
    override val colours: LookColours = theme.colours
    override val fonts: List<FontNeed> get() = theme.fonts
    override val usesBehind: Boolean = true
    override val usesCamera: Boolean = true
    // Any exception while drawing falls back to plainCaptions with the theme's colours.
    override fun draw(input: DrawInput, t: Double): LookFrame = try {
        drawWren(theme, input, t)
    } catch (e: Exception) {
        plainCaptions(input, t, theme.colours)
    }
    // Groups use the same plan options as drawing, so they share the memoised plan.
    override fun groups(input: DrawInput): List<ShownGroup> = wrenGroups(input, PlanOptions(theme.plainGrouping, theme.rhythm))
}

/**
 * The shift that keeps a 3D stack's visible hull inside the frame over its
 * life, sampled every LIFE_STEP_S; once the hull outgrows the frame the last
 * shift found is kept. Memoised.
 */
private fun lifeShift(
    input: DrawInput, stage: Stage3d, block: StageBlock, from: Double, to: Double, w: Double, h: Double,
): Pair<Double, Double> = input.memoised("wren:life:${toFixed(block.box.x, 2)},${toFixed(block.box.y, 2)},${toFixed(block.box.w, 2)},${toFixed(block.box.h, 2)},${jsNumber(block.t0)},${jsNumber(from)},${jsNumber(to)},${jsNumber(w)},${jsNumber(h)}") {
    val frameBox = PxBox(0.0, 0.0, w, h)
    val span = to - from
    // Example: a 1 s life gives 15 steps and 16 samples, the ends included.
    val n = maxOf(1.0, ceil(span / LIFE_STEP_S)).toInt()
    var shift = Pair(0.0, 0.0)
    var hull: PxBox? = null
    for (i in 0..n) {
        val v = stage.at(block, from + i * span / n)
        // Views that are not in front are skipped and do not grow the hull.
        if (!v.front) continue
        var bd = v.bounds
        val prev = hull
        if (prev != null) {
            val x = minOf(prev.x, bd.x); val y = minOf(prev.y, bd.y)
            bd = PxBox(x, y, maxOf(prev.x + prev.w, bd.x + bd.w) - x,
                maxOf(prev.y + prev.h, bd.y + bd.h) - y)
        }
        // Once the combined hull is larger than the frame, the last shift that fit is returned.
        if (prev != null && (bd.w > w || bd.h > h)) return@memoised shift
        // Each accepted sample refits the shift to the hull so far, so the result covers every
        // earlier sample.
        val r = insideShift(bd, frameBox)
        shift = Pair(r.dx, r.dy)
        hull = bd
    }
    shift
}!!

// ─── 3D stage and kit bridges ───────────────────────────────────────────────

private fun px(p: Px) = PxBox(p.x, p.y, p.w, p.h)

private fun kitStage(camera: Any?, input: DrawInput) =
    stage3dFor(camera, input.frame)

private fun kitFollow(
    input: DrawInput, t0: Double, t: Double,
    stage: Stage3d?, block: StageBlock?,
    box: PxBox, rect: PxBox,
) = speakerShift(input, t0, t, FollowOptions(stage, block, FollowKeep(box, rect)))

private fun kitHeld(view: StageView, input: DrawInput, attrs: Map<String, Any>?, child: Node) =
    Held(view, "frame", input.frame, lite = input.lite, attrs = attrs, children = child)

private fun kitTravelBlur(
    poseAt: (Double) -> TravelPose, t: Double, fps: Double, w: Double, h: Double,
    originX: Double?, originY: Double?, strength: Double?, maxPx: Double?, lite: Boolean?, amount: Double,
): KitBlur? {
    // An origin is passed only when both coordinates are given.
    val b = travelBlurAt(poseAt, t, TravelBlurOpts(fps, WH(w, h),
        if (originX != null && originY != null) XY(originX, originY) else null,
        strength, maxPx, lite, amount))
    // No blur id means no blur is drawn for this frame.
    val id = b.id ?: return null
    // When the kit gives no filter string, the filter points to its definition by id.
    return KitBlur((b.style["filter"] as? String) ?: "url(#$id)", b.defs)
}

private fun kitBlurAway(
    t: Double, from: Double, until: Double, maxPx: Double, fps: Double,
    w: Double, h: Double, lite: Boolean, amount: Double,
): KitBlur? {
    // The blur-away uses the same id and filter handling as the travel blur above.
    val b = blurAwayAt(t, BlurAwayOpts(from, until, maxPx, fps, WH(w, h), lite, amount))
    val id = b.id ?: return null
    return KitBlur((b.style["filter"] as? String) ?: "url(#$id)", b.defs)
}
