/*
 * Turns a timed word list into on-screen scenes. cutCaptions orders the words and cuts them into
 * caption spans around anchor spots, mergeShort folds together spans that open too close to each
 * other, and makeScenes gives each span an anchor (a figure or a single marked word or marked
 * pair), splits the remaining words into timed runs and attaches photo and other extras. Anchor
 * choice follows a fixed priority: directions first, then figures, then marked words, and, when
 * nobody marked the talk, a picked long word. tellScenes is the entry point and hands makeScenes
 * to input.memoised under a key built from the settings that shape the result. sceneAt looks up
 * the scene showing at a given time and expects the list ordered by open.
 */
package com.rentaro.render.captions.looks.kestrel

import com.rentaro.render.captions.looks.contract.CleanWord
import com.rentaro.render.captions.looks.contract.DrawInput
import com.rentaro.render.captions.looks.contract.UserCaption
import com.rentaro.render.captions.looks.kit.ClockTimes
import com.rentaro.render.captions.looks.kit.Figure
import com.rentaro.render.captions.looks.kit.PickOpts
import com.rentaro.render.captions.looks.kit.WordClassOpts
import com.rentaro.render.captions.looks.kit.CLAUSE_END
import com.rentaro.render.captions.looks.kit.SENTENCE_END
import com.rentaro.render.captions.looks.kit.bare
import com.rentaro.render.captions.looks.kit.findFigures
import com.rentaro.render.captions.looks.kit.isSmallWord
import com.rentaro.render.captions.looks.kit.looksHinglish
import com.rentaro.render.captions.looks.kit.noEndAfter
import com.rentaro.render.captions.looks.kit.pickBigWords
import com.rentaro.render.captions.looks.kit.scriptOf
import com.rentaro.render.captions.looks.kit.timeSpansOfIdLists
import com.rentaro.render.captions.looks.kit.writeFigure
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Timing handed to timeSpansOfIdLists; makeScenes also reads its enterS and exitS fields when it
 * clamps the last span.
 */
val KESTREL_TIMES: ClockTimes = ClockTimes(0.30, 0.17, 0.80, 0.30, 0.0)

/**
 * Drops words whose start is not finite and sorts the rest by start, with ties kept in input order
 * through the original index. It then pulls any non-finite or backwards end up to the start, so a
 * word with start 2.0 and end 1.5 ends at 2.0.
 */
private fun ordered(words: List<CleanWord>): List<CleanWord> =
    words.withIndex()
        .filter { it.value.start.isFinite() }
        .sortedWith(compareBy({ it.value.start }, { it.index }))
        .map { (_, word) ->
            word.copy(end = if (word.end.isFinite() && word.end >= word.start) word.end else word.start)
        }

// Rounds half up, like JavaScript's Math.round.
private fun Double.round(): Double = floor(this + 0.5)

/**
 * Maps a word index to an anchor spot, and words sharing a value belong to one anchor. Planned
 * groups take negative marks (-1, -2, …) so they can never collide with figure and word spots,
 * which count up from 0. Indices with no entry have no anchor.
 */
private fun anchorSpots(
    words: List<CleanWord>,
    hinglish: Boolean,
    planned: List<List<String>>,
    userOnly: Boolean,
): Map<Int, Int> {
    val anchors = mutableMapOf<Int, Int>()
    val index = mutableMapOf<String, Int>()
    words.forEachIndexed { i, word -> index[word.id] = i }
    var plannedSpots = 0
    for (ids in planned) {
        // Ids that are not among the words are dropped; a group with none left takes no mark, so
        // the next group reuses its number.
        val here = ids.mapNotNull { index[it] }
        if (here.isEmpty()) continue
        val mark = -1 - plannedSpots
        for (i in here) anchors[i] = mark
        plannedSpots++
    }
    val figures = findFigures(words, hinglish)
    val covered = mutableSetOf<Int>()
    // Covers every figure, years and spoken counts included, so their words can never stand alone
    // as a word spot even though they get no spot of their own.
    for (f in figures) for (i in f.from..f.to) covered.add(i)
    var spots = 0
    // Same rule as bigFigure: years never count, counts only when written rather than spoken, and
    // every other kind does.
    for (f in figures.filter { figure ->
        when (figure.kind) {
            "year" -> false
            "count" -> !figure.spoken
            else -> true
        }
    }) {
        // A planned mark wins over a figure on shared indices, but the figure still uses up a spot
        // number.
        for (i in f.from..f.to) if (i !in anchors) anchors[i] = spots
        spots++
    }
    for ((i, word) in words.withIndex()) {
        if (i in anchors || i in covered) continue
        if (wordCanStand(word, hinglish, userOnly)) {
            anchors[i] = spots
            spots++
        }
    }
    return anchors
}

/**
 * Builds caption groups of word ids. A run of consecutive words from one own user caption becomes
 * a group as it stands. Other words are cut on a speaker change, a gap of BREAK_S, a clash of
 * anchor spots, a sentence end, a clause end, a long pause, too many words after an anchor, or the
 * length target. Each group is then timed and given its big words and user caption.
 */
fun cutCaptions(
    input: DrawInput,
    maxWords: Int = MAX_WORDS,
    planned: List<List<String>> = emptyList(),
    userOnly: Boolean = false,
): List<KSpan> {
    val words = ordered(input.words)
    val lang = words.map { it.text }
    val hinglish = looksHinglish(lang, input.lang)
    val anchors = anchorSpots(words, hinglish, planned, userOnly)

    // ownReadingOf maps an id to the index of its own caption, and captionOf maps every captioned
    // id to its caption; if an id appears in two captions, the later one wins in both maps.
    val ownReadingOf = mutableMapOf<String, Int>()
    val captionOf = mutableMapOf<String, UserCaption>()
    for ((spot, caption) in (input.captions ?: emptyList()).withIndex()) {
        for (id in caption.ids) {
            captionOf[id] = caption
            if (caption.own) ownReadingOf[id] = spot
        }
    }

    val groups = mutableListOf<IdGroup>()
    // current holds word indices of the open group, spotOpen is the first anchor spot seen in it,
    // and detour counts unanchored words added after that spot opened.
    var current = mutableListOf<Int>()
    var spotOpen: Int? = null
    var detour = 0

    // Emits the group only if it has words, then resets all three pieces of state, so calling it
    // twice in a row is harmless.
    fun flush() {
        if (current.isNotEmpty()) groups.add(IdGroup(current.map { words[it].id }, false))
        current = mutableListOf()
        spotOpen = null
        detour = 0
    }

    // Seeds a new group with carried words and replays the spotOpen and detour bookkeeping as if
    // they had been added one at a time; an empty carry leaves no spot open.
    fun restart(from: List<Int>) {
        current = from.toMutableList()
        spotOpen = null
        detour = 0
        for (i in current) {
            val spot = anchors[i]
            if (spotOpen == null && spot != null) spotOpen = spot
            else if (spotOpen != null && spot == null) detour += 1
        }
    }

    // True when any of the next REACH_WORDS words has a spot; for i = 5 it checks indices 6, 7 and
    // 8.
    fun nearAnchor(i: Int): Boolean {
        for (k in i + 1..i + REACH_WORDS) if (k < words.size && k in anchors) return true
        return false
    }

    // wordsPerCaption is clamped into 1..maxWords and rounded half up, so 0 gives 1, 20 gives 12
    // with the default, and 3.5 gives 4.
    val target = max(1.0, min(maxWords.toDouble(), (input.dress.wordsPerCaption ?: maxWords).toDouble())).round().toInt()
    var i = 0
    while (i < words.size) {
        val word = words[i]
        val reading = ownReadingOf[word.id]
        // Consecutive words with the same own reading form one group flagged own. Because this
        // loop advances i itself, continue skips the i += 1 at the bottom.
        if (reading != null) {
            flush()
            val stanza = mutableListOf<String>()
            while (i < words.size && ownReadingOf[words[i].id] == reading) {
                stanza.add(words[i].id)
                i += 1
            }
            groups.add(IdGroup(stanza, true))
            continue
        }
        val last = current.lastOrNull()
        if (last != null) {
            val previous = words[last]
            // A missing speaker counts as an empty string, so null and "" never force a cut.
            if (((previous.speaker ?: "") != (word.speaker ?: "")) || (word.start - previous.end) >= BREAK_S) {
                flush()
            }
        }
        val spot = anchors[i]
        // A new spot arrives while another is open, so the scan walks back from the end for a
        // clause end or a 0.25 s gap after the open anchor. For example, with [A(spot 0), x, y, z]
        // and y ending a clause, cut is 3, [A, x, y] is emitted and [z] starts the new group.
        // Reaching a word of the open spot stops the scan with nothing carried.
        if (spot != null && spotOpen != null && spotOpen != spot) {
            var cut = current.size
            for (j in current.size - 1 downTo 1) {
                val p = words[current[j - 1]]
                val n = words[current[j]]
                if (anchors[current[j - 1]] == spotOpen) break
                if (p.text.contains(CLAUSE_END) || (n.start - p.end) >= 0.25) {
                    cut = j
                    break
                }
            }
            // toList copies the subList view before current is replaced and cleared by flush.
            val carry = current.subList(cut, current.size).toList()
            current = current.subList(0, cut).toMutableList()
            flush()
            restart(carry)
        }
        current.add(i)
        // Only the first anchored word opens a spot; a clashing spot was already split off above,
        // and words of the open spot do not count as detours.
        if (spot != null && spotOpen == null) spotOpen = spot else if (spotOpen != null && spot == null) detour += 1

        val next = words.getOrNull(i + 1)
        val gap = if (next != null) next.start - word.end else Double.POSITIVE_INFINITY
        // When no anchor is open but one is within reach, clause and pause cuts are held back and
        // the length limit grows by REACH_WORDS, so the coming anchor is not split away from the
        // words just before it.
        val ahead = spotOpen == null && nearAnchor(i)
        // The conditions are tried in order and only the first that matches flushes.
        if (word.text.contains(SENTENCE_END)) flush()
        else if (word.text.contains(CLAUSE_END) && current.size >= CLAUSE_MIN_WORDS && !ahead) flush()
        else if (gap >= PAUSE_CUT_S && current.size >= 3 && !ahead && !noEndAfter(word.text, WordClassOpts(hinglish))) flush()
        else if (spotOpen != null && detour >= AFTER_MAX) flush()
        else if (spotOpen == null && current.size >= (if (ahead) REACH_WORDS else 0) + target) {
            // The cut index is the size of the group that stays, so that group keeps at least
            // MIN_FORCED words, or all but one when shorter. Scanning back, a clause end or 0.25 s
            // gap anywhere in range wins; otherwise the latest point after a word that noEndAfter
            // allows is used. With 6 words and a target of 6, only j = 5 is tried.
            val earliest = min(MIN_FORCED, current.size - 1)
            var cut = -1
            for (j in current.size - 1 downTo earliest) {
                // Only reached when earliest is 0, that is a one-word group, which then has no
                // split point.
                if (j - 1 < 0) break
                val p = words[current[j - 1]]
                val n = words[current[j]]
                if (p.text.contains(CLAUSE_END) || (n.start - p.end) >= 0.25) { cut = j; break }
                if (cut < 0 && !noEndAfter(p.text, WordClassOpts(hinglish))) cut = j
            }
            // cut is -1 when no split point was found, and then the whole group is flushed; j
            // never reaches current.size, so a found cut always carries at least one word.
            if (cut > 0 && cut < current.size) {
                val carry = current.subList(cut, current.size).toList()
                current = current.subList(0, cut).toMutableList()
                flush()
                restart(carry)
            } else {
                flush()
            }
        }
        i += 1
    }
    flush()

    val byId = words.associateBy { it.id }
    // Own flags are keyed by each group's first id, which is also how spans are matched back to
    // captions below.
    val ownById = groups.associate { it.ids[0] to it.own }
    // Each timed span gets its words looked up by id, big words from pickBigWords with PickOpts(2,
    // …), and the caption and own flag of its first id.
    return timeSpansOfIdLists(groups.map { it.ids }, byId, KESTREL_TIMES).map { span ->
        val stanza = span.ids.mapNotNull { byId[it] }
        KSpan(
            span.ids, stanza, span.start, span.end, span.open, span.leave, span.close,
            pickBigWords(stanza, PickOpts(2, lang = input.lang)),
            captionOf[span.ids[0]], ownById[span.ids[0]] ?: false,
        )
    }
}

/**
 * Names ending in _S are compared with differences of word times; the others count words.
 */
private const val AFTER_MAX = 7
private const val BAND_LEAD_MAX = 3
private const val BREAK_S = 1.0
private const val CLAUSE_MIN_WORDS = 4
private const val CLOSE_REACH = 4
private const val LAST_TAIL_S = 0.5
private const val MAX_WORDS = 12
private const val MIN_FORCED = 5
private const val MIN_SCENE_S = 0.2
private const val OWN_BEAT_GAP_S = 4.5
private const val OWN_MIN_LETTERS = 4
private const val PAUSE_CUT_S = 0.6
private const val REACH_WORDS = 3
private const val RUN_MAX_WORDS = 6
private const val RUN_PAUSE_S = 0.3
private const val SAME_START_S = 0.04
private const val SIGN_OFF_MAX = 3

/**
 * Trims trailing unit or rate words but keeps the figure's first word, so "1200 sq ft" gives just
 * "1200".
 */
private fun coreOf(f: Figure, words: List<CleanWord>): List<CleanWord> {
    var to = f.to
    while (to > f.from && UNIT_OR_RATE.containsMatchIn(bare(words[to].text))) to -= 1
    return words.subList(f.from, to + 1).toList()
}

/**
 * Removes trailing punctuation and closing quotes or brackets, then leading opening quotes or
 * brackets.
 */
private fun strip(text: String): String = text.replace(STRIP_END, "").replace(STRIP_START, "")

/**
 * Builds display text for a figure. Trailing currency words are dropped first while more than one
 * word remains, and the drop is noted. A final scale word is returned separately as an AnchorScale
 * instead of being written into the text.
 */
private fun figureText(f: Figure, core: List<CleanWord>): FigureTextResult {
    val figure = core.toMutableList()
    var hadCurrency = false
    while (figure.size > 1 && CURRENCY_AFTER.containsMatchIn(bare(figure.last().text))) {
        figure.removeAt(figure.size - 1)
        hadCurrency = true
    }
    val tail = figure.last()
    val hasScale = figure.size > 1 && bare(tail.text) in SCALE_WORDS
    // Any currency other than "USD", null included, gets the rupee sign.
    val sign = if (f.currency == "USD") "\$" else "₹"

    // Written figure: for "50 lakh rupees", the currency is dropped, "lakh" becomes the scale, and
    // the text is "₹50".
    if (!f.spoken) {
        val shown = (if (hasScale) figure.subList(0, figure.size - 1) else figure).map { strip(it.text) }
        val body = shown.filter { !CURRENCY_AFTER.containsMatchIn(it.lowercase()) }
        val first = body.firstOrNull() ?: ""
        // The sign is added only when a currency word was removed and the first remaining word
        // does not already start with a sign or "rs".
        val carries = if ((hadCurrency || body.size < shown.size) && !(first.contains(SIGN_FIRST) || first.contains(SIGN_OR_RS_FIRST))) sign else ""
        // A leading "Rs." or "INR" plus spaces becomes "₹", so "Rs. 500" reads "₹500".
        var text = (carries + body.joinToString(" ")).replaceFirst(RS_LEAD, "₹")
        if (f.kind == "percent") text = text.replaceFirst(PERCENT_WORD, "%")
        return if (hasScale) FigureTextResult(text, AnchorScale(strip(tail.text), tail)) else FigureTextResult(text)
    }

    // Spoken figure: currency is cleared before writeFigure, and a size figure is written as a
    // count.
    val parts = writeFigure(f.copy(
        kind = if (f.kind == "size") "count" else f.kind,
        currency = null,
    ))
    val scale = parts.tail.trim()
    // Only a lakh or crore tail is split out as a scale; any other tail stays inline, with its
    // leading whitespace reduced to one space.
    if (hasScale && (scale == "lakh" || scale == "crore")) {
        val text = parts.lead + parts.number
        return FigureTextResult(text, AnchorScale(strip(tail.text), tail))
    }
    val text = parts.lead + parts.number + parts.tail.replaceFirst(LEADING_SPACE, " ")
    return FigureTextResult(text)
}

private fun bigFigure(f: Figure): Boolean = when (f.kind) {
    "year" -> false
    "count" -> !f.spoken
    else -> true
}

/**
 * User marks outrank key marks: user 2 is 4, user 1 is 3, key 2 is 2, key 1 is 1, and the higher
 * wins, so userMark 1 with keyMark 2 gives 3. userOnly ignores key marks.
 */
private fun markOf(w: CleanWord, userOnly: Boolean = false): Int {
    val user = if (w.userMark == 2) 4 else if (w.userMark == 1) 3 else 0
    val key = if (userOnly) 0
        else if (w.keyMark == 2) 2 else if (w.keyMark == 1) 1 else 0
    return max(user, key)
}

/**
 * A word can anchor alone only with a mark, Latin script, no digit, more than one character once
 * bare, and when it is neither a small word nor a unit or rate.
 */
private fun wordCanStand(w: CleanWord, hinglish: Boolean, userOnly: Boolean = false): Boolean {
    val s = bare(w.text)
    return markOf(w, userOnly) > 0 &&
        scriptOf(w.text) == "latn" && !s.contains(HAS_DIGIT) && s.length > 1 &&
        !isSmallWord(w.text, WordClassOpts(hinglish)) && !UNIT_OR_RATE.containsMatchIn(s)
}

/**
 * Counts code points, so a surrogate pair counts as one letter.
 */
private fun cpLength(s: String): Int = s.codePointCount(0, s.length)

/**
 * Picks the longest qualifying word by code points; on equal length a later word replaces the
 * earlier one when its key mark is at least as high. Figure words, words under OWN_MIN_LETTERS,
 * digits, non-Latin script, small words, LEANING fillers, units and scale words are skipped.
 */
private fun ownPick(ws: List<CleanWord>, hinglish: Boolean): CleanWord? {
    val inFigure = hashSetOf<String>()
    for (f in findFigures(ws, hinglish)) inFigure.addAll(f.ids)

    var best: CleanWord? = null
    var len = 0
    var mark = 0
    for (w in ws) {
        val s = bare(w.text)
        val sc = cpLength(s)
        if (w.id in inFigure || sc < OWN_MIN_LETTERS) continue
        if (s.contains(HAS_DIGIT) || scriptOf(w.text) != "latn") continue
        if (isSmallWord(w.text, WordClassOpts(hinglish)) || s in LEANING) continue
        if (UNIT_OR_RATE.containsMatchIn(s) || s in SCALE_WORDS) continue
        val m = w.keyMark
        if (sc > len || (sc == len && m >= mark)) {
            best = w
            len = sc
            mark = m
        }
    }
    return best
}

/**
 * Priority: directions first (NO_BIG_WORD means no anchor), then the strongest big figure, then
 * the best standing word, then an automatic long word. Returns null when nothing qualifies.
 */
private fun chooseAnchor(
    span: KSpan,
    talkMarked: Boolean,
    hinglish: Boolean,
    dir: KestrelDirections?,
    ownReading: Boolean = false,
): Anchor? {
    val ws = span.words
    if (ws.isEmpty()) return null

    // Words named by the directions come before anything picked here;
    // NO_BIG_WORD rules out an anchor altogether.
    val said = dir?.bigFor(ws)
    // Identity check against the NO_BIG_WORD marker object.
    if (said === NO_BIG_WORD) return null
    val ready = findFigures(ws, hinglish).filter(::bigFigure)
    if (said != null) {
        val heard = ready.firstOrNull { f -> f.ids.any { it in said } }
        if (heard != null) return figureAnchor(heard, ws)
        val voice = ws.filter { it.id in said }
        // Named words are used only if all of them are in Latin script; otherwise the choice falls
        // through to figures.
        if (voice.isNotEmpty() && voice.all { scriptOf(it.text) == "latn" }) return wordAnchor(voice)
    }

    if (ready.isNotEmpty()) {
        // Highest markOf over the figure's words wins, and ties go to the earlier figure.
        val best = ready.sortedWith(compareByDescending<Figure> { strength(it, ws) }.thenBy { it.from }).first()
        return figureAnchor(best, ws)
    }

    val inFigure = hashSetOf<Int>()
    for (f in findFigures(ws, hinglish)) for (i in f.from..f.to) inFigure.add(i)
    val cands = ws.mapIndexed { i, w -> Triple(w, i, markOf(w, ownReading)) }
        .filter { (w, i) -> i !in inFigure && wordCanStand(w, hinglish, ownReading) }
    if (cands.isNotEmpty()) {
        // Highest mark wins, ties go to the earliest word; the next word joins only if it carries
        // the same mark, stands on its own and is outside any figure, so a run holds at most two
        // words.
        val (lead, i, mark) = cands.sortedWith(compareByDescending<Triple<CleanWord, Int, Int>> { it.third }.thenBy { it.second }).first()
        val next = ws.getOrNull(i + 1)
        val run = if (next != null && markOf(next, ownReading) == mark && (i + 1) !in inFigure && wordCanStand(next, hinglish, ownReading))
            listOf(lead, next) else listOf(lead)
        return wordAnchor(run)
    }

    // The automatic fallback applies only when no word in the talk is marked and scenes do not
    // follow their own reading.
    if (talkMarked || ownReading) return null
    val auto = span.picks.firstOrNull { it.source == "auto" }
    if (auto != null && auto.ids.size == 1) {
        // auto.from is used as an index into this span's words; the word needs Latin script and at
        // least 7 code points once bare.
        val word = ws.getOrNull(auto.from)
        if (word != null && scriptOf(word.text) == "latn" && cpLength(bare(word.text)) >= 7) {
            return wordAnchor(listOf(word))
        }
    }
    return null
}

/**
 * Uses key marks as well, since markOf is called here without userOnly.
 */
private fun strength(f: Figure, ws: List<CleanWord>): Int {
    var m = 0
    for (i in f.from..f.to) m = max(m, markOf(ws[i]))
    return m
}

/**
 * The anchor shows the trimmed core of the figure, starts at its first word, and is flagged
 * whenever a scale word was split off.
 */
private fun figureAnchor(f: Figure, ws: List<CleanWord>): Anchor {
    val words = coreOf(f, ws)
    val ft = figureText(f, words)
    return Anchor(words, "figure", ft.text, ft.scale, ft.scale != null, words[0].start)
}

private fun wordAnchor(run: List<CleanWord>): Anchor =
    Anchor(run, "word", run.joinToString(" ") { strip(it.text) }, null, false, run[0].start)

/**
 * Splits words into runs. A word starting within SAME_START_S of the previous start never breaks a
 * run, so a run can exceed maxWords. Otherwise a run breaks on a pause of RUN_PAUSE_S, a clause or
 * sentence end, or a full line. Each run lasts until the next run opens, and the last lasts until
 * close; an empty list gives no runs.
 */
fun cutRuns(words: List<CleanWord>, close: Double, maxWords: Int = RUN_MAX_WORDS): List<Run> {
    val groups = mutableListOf<List<CleanWord>>()
    var line = mutableListOf<CleanWord>()
    for (w in words) {
        val last = line.lastOrNull()
        if (last != null && w.start - last.start > SAME_START_S) {
            val paused = w.start - last.end >= RUN_PAUSE_S
            val ended = last.text.contains(SENTENCE_END) || last.text.contains(CLAUSE_END)
            if (paused || ended || line.size >= maxWords) {
                groups.add(line)
                line = mutableListOf()
            }
        }
        line.add(w)
    }
    if (line.isNotEmpty()) groups.add(line)
    return groups.mapIndexed { i, g ->
        Run(g, g[0].start, if (i + 1 < groups.size) groups[i + 1][0].start else close)
    }
}

/**
 * Peels leading unit or rate words into a run of their own, so ["sq", "ft", "near", "metro"]
 * yields ["sq", "ft"] and then runs from "near". A rate word such as "a" or "per" is peeled only
 * when another unit or rate word follows it. Peeling stops after a word ending a clause or
 * sentence.
 */
private fun unitFirst(rest: List<CleanWord>, close: Double, runMax: Int): List<Run> {
    var lead = 0
    while (lead < rest.size) {
        val s = bare(rest[lead].text)
        if (!s.contains(UNIT_OR_RATE)) break
        if (s.contains(RATE_LEAD) && (lead + 1 >= rest.size || !bare(rest[lead + 1].text).contains(UNIT_OR_RATE))) break
        lead += 1
        if (rest[lead - 1].text.contains(SENTENCE_END) || rest[lead - 1].text.contains(CLAUSE_END)) break
    }
    // With nothing peeled, or with every word a unit, the words are cut as usual.
    if (lead == 0 || lead == rest.size) return cutRuns(rest, close, runMax)
    val body = cutRuns(rest.subList(lead, rest.size), close, runMax)
    val run = Run(rest.subList(0, lead).toList(), rest[0].start, body.firstOrNull()?.open ?: close)
    // If the body's first run opens within SAME_START_S of the last peeled word's start, the split
    // is dropped and the words are cut as usual.
    if (body.firstOrNull() != null && body.first().open - rest[lead - 1].start <= SAME_START_S) {
        return cutRuns(rest, close, runMax)
    }
    return listOf(run) + body

}

fun tellScenes(input: DrawInput, dir: KestrelDirections?, runMax: Int = RUN_MAX_WORDS): List<Scene> {
    val key = buildString {
        append("kestrel:scenes:")
        append(input.lang ?: "")
        append('\u0001')
        for (c in input.captions ?: emptyList()) append(c.own).append(':').append(c.ids.joinToString(",")).append(';')
        append('\u0001')
        append(dir?.key ?: "")
        append('\u0001')
        append(runMax)
        append('\u0001')
        append((input.photos ?: emptyList()).size)
        append('\u0001')
        append(input.dress.wordsPerCaption ?: 0)
    }
    return input.memoised(key) {
        makeScenes(input, dir, runMax)
    }!!
}

private fun makeScenes(input: DrawInput, dir: KestrelDirections?, runMax: Int): List<Scene> {
    val words = input.words
    // Planned spots from directions are used only when someone marked the talk. Otherwise userOnly
    // drops key marks, so only figures become spots during cutting.
    val talkMarked = words.any { it.userMark > 0 }
    val planned = if (talkMarked && dir != null) (dir.spots ?: emptyList()) else emptyList()
    val rawSpans = cutCaptions(input, maxWords = MAX_WORDS, planned = planned, userOnly = !talkMarked)
    val spans = mergeShort(rawSpans).toMutableList()

    if (spans.isNotEmpty()) {
        val last = spans[spans.size - 1]
        // The last span closes at the earlier of its close and end + LAST_TAIL_S, but not before
        // open + enterS. For open 10, end 11 and close 13 that gives 11.5 when enterS is small.
        // Leave is then kept between open and close minus exitS.
        val close = max(last.open + KESTREL_TIMES.enterS, min(last.close, last.end + LAST_TAIL_S))
        spans[spans.size - 1] = last.copy(leave = max(last.open, min(last.leave, close - KESTREL_TIMES.exitS)), close = close)
    }

    val allWords = spans.flatMap { it.words }
    // Any user or key mark blocks the automatic long-word fallback in chooseAnchor.
    val marked = allWords.any { it.userMark > 0 || it.keyMark > 0 }
    val hinglish = looksHinglish(allWords.map { it.text }, input.lang)
    val planOn = dir?.key?.startsWith("plan:") == true

    // When no user marks are present, directions are not passed and chooseAnchor ignores key
    // marks, so only figures anchor; the loop below then fills gaps with ownPick.
    val whatTalkMeans = allWords.any { it.userMark > 0 }
    val ownReading = !whatTalkMeans
    val anchors: MutableList<Anchor?> = spans.map {
        chooseAnchor(it, marked, hinglish, if (whatTalkMeans) dir else null, ownReading)
    }.toMutableList()
    val inHand = mutableSetOf<Int>()
    if (!whatTalkMeans && spans.isNotEmpty()) {
        var lastAt = Double.NEGATIVE_INFINITY
        // A last span of SIGN_OFF_MAX words or fewer is treated as a sign-off; the span before it
        // takes the tail role, and spans after the tail get no picked anchor.
        val tailSpan = if (spans.size > 1 && spans[spans.size - 1].words.size <= SIGN_OFF_MAX) spans.size - 2 else spans.size - 1
        for (i in 0 until spans.size) {
            val had = anchors[i]
            if (had != null) {
                lastAt = had.start
                continue
            }
            if (i > tailSpan) continue

            val ws = spans[i].words
            // The tail span picks from its last CLOSE_REACH words and is remembered in inHand, so
            // it becomes a band when built.
            if (i == tailSpan) {
                val tail = ws.subList(max(0, ws.size - CLOSE_REACH), ws.size)
                val w = ownPick(tail, hinglish) ?: continue
                anchors[i] = wordAnchor(listOf(w))
                inHand.add(i)
                continue
            }

            val w = ownPick(ws, hinglish) ?: continue
            // Picks are spaced at least OWN_BEAT_GAP_S after the previous anchor's start; with the
            // last one at 10.0 s, a word at 13.0 s is skipped.
            if (w.start - lastAt < OWN_BEAT_GAP_S) continue
            // With plan directions, named Latin-script words replace the picked word.
            val wanted = if (planOn) dir?.bigFor(ws) else null
            val voice = wanted?.let { want -> ws.filter { it.id in want } } ?: emptyList()
            val a = if (voice.isNotEmpty() && voice.all { scriptOf(it.text) == "latn" })
                wordAnchor(voice) else wordAnchor(listOf(w))
            anchors[i] = a
            lastAt = a.start
        }
    }

    val built = mutableListOf<Scene>()
    spans.forEachIndexed { i, span ->
        var solo = anchors[i]

        val ws = span.words
        var before: List<CleanWord>
        var after: List<CleanWord>
        var echo: List<CleanWord> = listOf()
        var band: SceneBand? = null
        if (solo != null) {
            // Words before the anchor become the lead, and words after it become runs, minus the
            // scale word, which is shown with the figure.
            val at = ws.indexOf(solo.words[0])
            val from = ws.indexOf(solo.words[solo.words.size - 1])
            before = ws.subList(0, max(0, at)).toList()
            after = ws.subList(min(ws.size, from + 1), ws.size).toList()
            solo.scale?.let { sc -> after = after.filter { it != sc.word } }
            // A tail pick becomes a band from the anchor word to the span's end, and the span then
            // has no solo anchor and no runs.
            if (i in inHand) {
                val carry = ws.subList(max(0, at), ws.size).toList()
                band = SceneBand(carry)
                after = listOf()
                // Keep up to BAND_LEAD_MAX words before the band, stopping at a clause or
                // sentence end; everything earlier becomes the echo.
                var cut = before.size
                // With five unpunctuated words before the band, the last three stay as the lead
                // and the first two become the echo. A clause or sentence end among them stops the
                // lead early.
                while (cut > 0 && before.size - cut < BAND_LEAD_MAX) {
                    val w = before[cut - 1]
                    if (w.text.contains(CLAUSE_END) || w.text.contains(SENTENCE_END)) break
                    cut -= 1
                }
                echo = before.subList(0, cut).toList()
                before = before.subList(cut, before.size).toList()
                solo = null
            }
        } else {
            before = listOf()
            after = ws
        }

        val runs = unitFirst(after, span.close, runMax)
        val key = span.ids[0]
        // The first flag is set for band scenes and for the final scene of a multi-span plan with
        // user marks. The second is set when, without user marks, a lone word anchor is followed
        // by a single one-word run.
        built.add(Scene(
            key, i, span,
            span.open, span.leave, span.close,
            before,
            solo,
            runs,
            band,
            echo,
            band != null || (planOn && whatTalkMeans && i == spans.size - 1 && spans.size > 1),
            !whatTalkMeans && solo != null && solo.kind == "word" && runs.size == 1 && runs[0].words.size == 1,
            ownReading,
            SceneExtras(),
            dir?.extrasFor(ws, i) ?: ExtrasForResult(),
        ))
    }

    // Without photos only place survives from the wanted extras. A wanted photo index below the
    // photo count is used as given. Otherwise automatic photos go round-robin and skip the scene
    // right after one that got one: with three scenes wanting them, scenes 0 and 2 get photos 0
    // and 1.
    val images = input.photos ?: emptyList()
    val canPlace = images.size > 0
    var taden = -2
    var shown = 0
    val shaped = built.map { scene ->
        var extras = if (canPlace) SceneExtras(
            bar = scene.wants.bar,
            sign = scene.wants.sign,
            place = scene.wants.place,
        ) else SceneExtras(
            place = scene.wants.place,
        )
        val wanted = scene.wants.photo
        if (wanted != null && wanted < images.size) extras = extras.copy(photo = wanted)
        else if (scene.wants.photoAuto && canPlace && scene.index > taden + 1) {
            extras = extras.copy(photo = shown % images.size)
            taden = scene.index
            shown += 1
        }
        scene.copy(extras = extras)
    }
    return shaped
}

/** Merges a span into the next one when the next opens less than MIN_SCENE_S later. */
private fun mergeShort(spans: List<KSpan>): List<KSpan> {
    // Chains merge as well: with opens 5.0, 5.1 and 5.25, the first span is held and joined to the
    // second with open 5.0. The third is then 0.25 s later and stays apart. Ids and words are
    // joined, start and open take the minimum, and the other fields come from the later span.
    val out = mutableListOf<KSpan>()
    var hang: KSpan? = null
    for ((i, raw) in spans.withIndex()) {
        var s = raw
        if (hang != null) {
            s = s.copy(
                ids = hang.ids + s.ids,
                words = hang.words + s.words,
                start = min(hang.start, s.start),
                open = min(hang.open, s.open),
                picks = s.picks,
            )
            hang = null
        }
        val next = spans.getOrNull(i + 1)
        if (next != null && next.open - s.open < MIN_SCENE_S) hang = s
        else out.add(s)
    }
    if (hang != null) out.add(hang)
    return out
}

/**
 * Binary search for the last scene opening at or before t, returned only when t is before its
 * close, so gaps between scenes give null; ushr keeps the midpoint correct even if lo + hi
 * overflows.
 */
fun sceneAt(scenes: List<Scene>, t: Double): Scene? {
    var lo = 0
    var hi = scenes.size - 1
    var best = -1
    while (lo <= hi) {
        val mid = (lo + hi) ushr 1
        if (scenes[mid].open <= t) {
            best = mid
            lo = mid + 1
        } else {
            hi = mid - 1
        }
    }
    if (best < 0) return null

    val scene = scenes[best]
    return if (t >= scene.open && t < scene.close) scene else null
}

/**
 * Matched against bare word text by figureText and ownPick.
 */
private val SCALE_WORDS = hashSetOf(
    "lakh", "lakhs", "lac", "lacs", "crore", "crores", "cr",
    "लाख", "\u0915\u0930\u094b\u0921\u093c", "करोड", "karod", "karor",
)
/**
 * Whole-word match, so single letters such as "a" and "m" count as units too.
 */
private val UNIT_OR_RATE = Regex(
    "^(sq|sqft|square|feet|foot|ft|acre|acres|bhk|gaj|yards?|sqm|km|kms|kilomet(er|re)s?|" +
        "minutes?|mins?|floor|storey|month|monthly|year|yearly|annum|per|a|every|har|" +
        "metres?|meters?|m|प्रति|हर|महीना|महीने|साल|मिनट|वर्ग|फीट|फुट|\u090f\u0915\u0921\u093c|गज|" +
        "mahina|mahine|saal)$",
)
private val CURRENCY_AFTER = Regex(
    "^(rupees?|rs\\.?|inr|dollars?|usd|रुपये|रुपए|rupaye|rupay|डॉलर)$",
)

private val STRIP_END = Regex("[,.;:!?।॥…\"'’”)\\]]+$")
private val STRIP_START = Regex("^[\"'‘“(\\[]+")
private val RATE_LEAD = Regex("^(a|per|every|har|प्रति|हर)$")
private val SIGN_FIRST = Regex("^[₹$]")
/**
 * Case-insensitive, so a written "Rs500" already counts as carrying its sign.
 */
private val SIGN_OR_RS_FIRST = Regex("^(₹|\\$|rs)", RegexOption.IGNORE_CASE)
private val RS_LEAD = Regex("^(rs\\.?|inr)\\s*", RegexOption.IGNORE_CASE)
/**
 * Replaces a trailing percent word and the space before it, so "12 percent" becomes "12%".
 */
private val PERCENT_WORD = Regex(
    "\\s*(per\\s?cent|percentage|प्रतिशत|फीसदी|pratishat)$",
    setOf(RegexOption.IGNORE_CASE),
)
private val HAS_DIGIT = Regex("\\d")
private val LEADING_SPACE = Regex("^\\s+")

/**
 * Filler and helper words that ownPick never picks; compared against bare text.
 */
private val LEANING = hashSetOf(
    "literally", "basically", "actually", "really", "seriously", "honestly",
    "simply", "totally", "definitely", "absolutely", "obviously", "probably",
    "maybe", "just", "very", "quite", "pretty", "super", "already", "almost",
    "kiya", "kiye", "kiyaa", "kari", "kare", "karke", "karo", "karein", "karenge",
    "karunga", "hoga", "hogi", "honge", "maine", "mujhe", "mera", "humne",
    "hamne", "aapne", "tumne", "usne", "unhone", "hamein", "humein", "apna",
    "apni", "apne", "sirf", "bilkul", "ekdum", "sach", "waise", "vaise",
    "abhi", "sab", "sabse", "thoda", "zyada", "jaise",
)
