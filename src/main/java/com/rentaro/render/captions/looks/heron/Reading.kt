package com.rentaro.render.captions.looks.heron

import com.rentaro.render.captions.looks.contract.CleanWord
import com.rentaro.render.captions.looks.contract.DrawInput
import com.rentaro.render.captions.looks.contract.TemplateDress
import com.rentaro.render.captions.looks.contract.UserCaption
import com.rentaro.render.captions.looks.kit.CAPTION_TIMES
import com.rentaro.render.captions.looks.kit.CLAUSE_END
import com.rentaro.render.captions.looks.kit.PickOpts
import com.rentaro.render.captions.looks.kit.SENTENCE_END
import com.rentaro.render.captions.looks.kit.SplitRule
import com.rentaro.render.captions.looks.kit.WordClassOpts
import com.rentaro.render.captions.looks.kit.bare
import com.rentaro.render.captions.looks.kit.isSmallWord
import com.rentaro.render.captions.looks.kit.looksHinglish
import com.rentaro.render.captions.looks.kit.noEndAfter
import com.rentaro.render.captions.looks.kit.noStartWith
import com.rentaro.render.captions.looks.kit.pickBigWords
import com.rentaro.render.captions.looks.kit.scriptOf
import com.rentaro.render.captions.looks.kit.splitTalk
import com.rentaro.render.captions.looks.kit.timeSpansOfIdLists
import com.rentaro.render.captions.looks.kit.plan.CheckedPlan
import com.rentaro.render.captions.looks.kit.plan.PlanBeat
import com.rentaro.render.captions.looks.kit.plan.beatsIn
import java.text.Normalizer
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

// Heron look: cut a talk into captions, each a run of front/top word sets.

const val SET_WORDS = 4

/** Default ceiling of words per set. */
const val SET_MAX = 6

const val SET_MAX_PLAN = 10

const val MIN_SHOW_S = 0.25

const val SET_REPLACE_S = 0.13

const val LAST_WORD_MIN_S = 0.2

const val PHRASE_EXIT_S = 0.08 // a phrase leaves this long before it closes

const val PHRASE_OVERLAP_S = 0.41

const val PHRASE_TAIL_S = 0.41

const val PHRASE_MAX = 5

const val SHORTEST_EXIT_S = 0.04 // leave at least this long before close

/** Caption hinges for this look: where a talk splits into captions.  */
val HERON_CAPTION_RULE = SplitRule(16, 20, 3, 8.5, 0.35, 1.0)

/** Caption timing shared with the kit.  */
val HERON_TIMES = CAPTION_TIMES

/** Cut the ordered words into caption runs. A user's own caption stays one run; other words
 *  break at a speaker change, a long pause or a sentence end, and each such run goes through
 *  `splitTalk`. `null` captions = no user captions.  */
fun cutCaptions(words: List<CleanWord>, captions: List<UserCaption>?, lang: String? = null): List<CutCaptionsResult> {
    val mine = HashMap<String, Int>()
    captions?.forEachIndexed { gi, g -> if (g.own) { for (wid in g.ids) mine[wid] = gi } }
    val out = ArrayList<CutCaptionsResult>()
    var run = ArrayList<CleanWord>()
    fun flush() {
        if (run.isEmpty()) return
        for (seg in splitTalk(run, HERON_CAPTION_RULE, lang = lang)) out.add(CutCaptionsResult(seg.ids))
        run = ArrayList()
    }
    var i = 0
    val n = words.size
    while (i < n) {
        val wd = words[i]
        val g = mine[wd.id]
        if (g != null) {
            flush()
            val ids = ArrayList<String>()
            // A run ends at the first word of a different caption, so an own caption whose words
            // are not adjacent after sorting gives several runs.
            while (i < n) { val gg = mine[words[i].id]; if (gg == null || gg != g) break; ids.add(words[i].id); i++ }
            out.add(CutCaptionsResult(ids))
            continue
        }
        val prev = run.lastOrNull()
        // A null speaker equals an empty one. The break is checked before adding wd, so a pause
        // splits between prev and wd.
        if (prev != null && ((prev.speaker ?: "") != (wd.speaker ?: "") || wd.start - prev.end >= HERON_CAPTION_RULE.breakS)) flush()
        run.add(wd)
        // A sentence end is checked after adding, so the ending word closes its run.
        if (SENTENCE_END.containsMatchIn(wd.text)) flush()
        i++
    }
    flush()
    return out
}

/** When a caption starts to leave: no earlier than `leave`; otherwise LAST_WORD_MIN_S after the
 *  last word starts, but no later than SHORTEST_EXIT_S before `close`. */
fun leaveFor(leave: Double, close: Double, lastStart: Double): Double =
    max(leave, min(close - SHORTEST_EXIT_S, lastStart + LAST_WORD_MIN_S))

/** Drop any word without a finite start; sort by start, ties keep input order. A word whose end
 *  is not finite or before its start ends at its start.  */
fun orderedWords(words: List<CleanWord>): List<CleanWord> =
    words.withIndex()
        .filter { it.value.start.isFinite() }
        .sortedWith(compareBy<IndexedValue<CleanWord>> { it.value.start }.thenBy { it.index })
        .map { iv -> iv.value.let { if (it.end.isFinite() && it.end >= it.start) it else it.copy(end = it.start) } }

/**
 * \d here matches only ASCII digits; the range adds the Devanagari ones.
 */
private val FIGURE = Regex("[\\d०-९]")
fun isFigureWord(text: String): Boolean = FIGURE.containsMatchIn(text)

/** UTF-16 → codepoint count, so an astral-plane char counts as one letter.  */
fun cpLen(s: String): Int = s.codePointCount(0, s.length)

// Normalize to NFC so a decomposed word still matches its listed form.
private fun nfc(s: String): String = Normalizer.normalize(s, Normalizer.Form.NFC)

// Home words that earn a score bonus, stored in NFC.
private val HOME_WORDS: Set<String> = listOf(
    "flat", "flats", "apartment", "apartments", "bedroom", "bedrooms", "bhk", "villa", "villas",
    "plot", "plots", "house", "home", "homes", "kitchen", "balcony", "balconies", "terrace",
    "garden", "parking", "society", "tower", "floor", "room", "rooms", "living", "hall",
    "bathroom", "view", "pool", "gym", "metro", "station", "school", "rent", "price", "prices",
    "deal", "possession", "maintenance", "location", "area", "carpet", "loan", "emi", "deposit",
    "owner",
    "घर", "फ्लैट", "मकान", "किराया", "कमरा", "कमरे", "बालकनी", "प्लॉट", "बेडरूम", "रसोई", "मालिक", "कीमत",
    "ghar", "makaan", "makan", "kiraya", "kamra", "kamre",
).map { nfc(it) }.toHashSet()

/** Proper-noun shape from the original case.  */
private val STARTS_UPPER = Regex("^\\p{Lu}")

// Filler words that never carry a phrase's stress.
private val LEANING: HashSet<String> = hashSetOf(
    "literally", "basically", "actually", "seriously", "honestly", "totally", "definitely",
    "absolutely", "obviously", "simply",
    "kiya", "kiye", "kiyaa", "karke", "karo", "karein", "hoga", "hogi", "maine", "mujhe", "humne",
    "hamne", "aapne", "tumne", "usne", "unhone",
    "sirf", "bilkul", "ekdum", "waise", "vaise",
)

// Stress score of word i: figures first, small words never; longer, home and capitalised words
// score higher. Phrase scoring also rules out filler words and gives no punctuation bonus.
fun ownScore(words: List<CleanWord>, i: Int, hinglish: Boolean, phrase: Boolean = false): Double {
    val w = words[i]
    val b = bare(w.text)
    // Example: "12" scores 6.0 + 2 * 0.05 = 6.1. Length counts up to 10 letters.
    if (isFigureWord(w.text)) return 6.0 + min(cpLen(b), 10) * 0.05
    if (isSmallWord(w.text, WordClassOpts(hinglish))) return Double.NEGATIVE_INFINITY
    if (phrase) {
        if (LEANING.contains(b)) return Double.NEGATIVE_INFINITY
        var s = min(cpLen(b), 10) * 0.3 + (if (HOME_WORDS.contains(b)) 3.0 else 0.0)
        // The first word never gets this bonus. A capital right after a sentence end is taken as
        // sentence case.
        if (words.getOrNull(i - 1)?.let { STARTS_UPPER.containsMatchIn(w.text) && !SENTENCE_END.containsMatchIn(it.text) } == true) s += 1.0
        return s
    }
    var s = min(cpLen(b), 10) * 0.3 + (if (HOME_WORDS.contains(b)) 3.0 else 0.0)
    if (words.getOrNull(i - 1)?.let { STARTS_UPPER.containsMatchIn(w.text) && !SENTENCE_END.containsMatchIn(it.text) } == true) s += 1.0
    // This punctuation bonus applies only outside phrase scoring.
    if (SENTENCE_END.containsMatchIn(w.text) || CLAUSE_END.containsMatchIn(w.text)) s += 1.0
    return s
}

// Rounds half up, like JavaScript's Math.round.
fun jsRound(x: Double): Double = floor(x + 0.5)

/** Word aim and ceiling per set, from the dress's words per caption; a two-line dress holds
 *  1.75 times as many.  */
fun setSizes(dress: TemplateDress?): SetSizesResult {
    val wpc = dress?.wordsPerCaption
    val mul = if (dress?.lines == 2) 1.75 else 1.0
    if (wpc != null && wpc >= 1) {
        // Example: 3 words per caption on two lines gives 5.25, rounded to an aim of 5 and a
        // ceiling of 7.
        val aim = min(10, max(1, jsRound(wpc * mul).toInt()))
        return SetSizesResult(aim, max(aim, min(10, aim + 2)))
    }
    if (mul == 1.0) return SetSizesResult(SET_WORDS, SET_MAX)
    // Two lines with no words per caption give 7 and 11, since 10.5 rounds up.
    return SetSizesResult(jsRound(SET_WORDS * mul).toInt(), jsRound(SET_MAX * mul).toInt())
}

/** Choose each set's big word: the picker's picks, topped up by own score, then spread out by
 *  `fillGaps`. */
fun pickSetBigs(words: List<CleanWord>, lang: String? = null, size: SetSizesResult = SetSizesResult(SET_WORDS, SET_MAX)): List<Int> {
    val n = words.size
    if (n == 0) return emptyList()
    // The count is at least one, at least the number of userMark 2 words, and at most n. Example:
    // 10 words with aim 4 want round(2.5) = 3.
    val want = min(n, max(1, max(jsRound(n.toDouble() / size.aim).toInt(), words.count { it.userMark == 2 })))
    // This keeps the picker's order and drops repeated indices.
    val bigs = LinkedHashSet(pickBigWords(words, PickOpts(want, 1, false, false, lang)).map { it.from })
    if (bigs.size < want) {
        val hinglish = looksHinglish(words.map { it.text }, lang)
        val rest = words.indices
            .map { it to ownScore(words, it, hinglish) }
            .filter { it.second > Double.NEGATIVE_INFINITY && !bigs.contains(it.first) }
            .sortedWith(compareByDescending<Pair<Int, Double>> { it.second }.thenBy { it.first })
        for ((i, _) in rest) { if (bigs.size < want) bigs.add(i) else break }
    }
    if (bigs.isEmpty()) {            // nothing scored as readable — fall back to the longest word
        var bi = 0
        // Strict > keeps the earliest of equally long words.
        for (i in words.indices) if (cpLen(bare(words[i].text)) > cpLen(bare(words[bi].text))) bi = i
        bigs.add(bi)
    }
    return fillGaps(words, bigs.toList(), size.max, lang)
}

/** Add big words until no gap between neighbouring bigs (or the list ends) is wider than the sets
 *  around it can hold. Each round adds the longest non-small word of the first too-wide gap that
 *  yields a new one.  */
fun fillGaps(words: List<CleanWord>, start: List<Int>, max: Int, lang: String? = null): List<Int> {
    val n = words.size
    var bigs = start.toSet().filter { it >= 0 && it < n }.sorted()
    val hinglish = looksHinglish(words.map { it.text }, lang)
    // Each changed round adds a new index, so n rounds always suffice.
    val runs = n                     // at most one added big per word
    for (r in 0 until runs) {
        var changed = false
        // The -1 and n marks make the stretches before the first big and after the last one count
        // as gaps too.
        val marks = listOf(-1) + bigs + listOf(n)
        for (j in 0 until marks.size - 1) {
            val a = marks[j]; val b = marks[j + 1]
            // Between two bigs the gap can be shared by the two sets around it, each holding max -
            // 1 words besides its big; at either end only one set can take it. With max 6 an inner
            // gap may hold 10 words and an end gap 5.
            val windowMax = if (a >= 0 && b < n) (max - 1) shl 1 else max - 1
            if (b - a - 1 > windowMax) {
                // Starting at -1 lets a word with no letters still be chosen. Strict > keeps the
                // earliest of equal scores.
                var best = -1; var bestS = -1
                for (i in (a + 1) until b) {
                    val w = words[i]
                    // A figure word qualifies even when small, and its +10 makes it outrank plain
                    // words.
                    if (!isSmallWord(w.text, WordClassOpts(hinglish)) || isFigureWord(w.text)) {
                        val s = cpLen(bare(w.text)) + (if (isFigureWord(w.text)) 10 else 0)
                        if (s > bestS) { bestS = s; best = i }
                    }
                }
                // Stop after one addition so the marks are rebuilt. A gap holding only small words
                // adds nothing, and the next gap is tried.
                if (best >= 0 && !bigs.contains(best)) { bigs = (bigs + best).sorted(); changed = true; break }
            }
        }
        if (!changed) break
    }
    return bigs
}

private fun cutScore(words: List<CleanWord>, i: Int, hinglish: Boolean): Double {
    val prev = words[i - 1]; val next = words[i]
    var s = if (SENTENCE_END.containsMatchIn(prev.text)) 6.0 else if (CLAUSE_END.containsMatchIn(prev.text)) 0.3 else 0.0
    if (noStartWith(next.text, WordClassOpts(hinglish))) s -= 0.3
    if (next.start - prev.end >= HERON_CAPTION_RULE.pauseS) s += 0.3
    return s
}

/**
 * The set runs from a to b inclusive. With aim 4 and max 6, six words cost 0.35 * 2 * 2 / 4 =
 * 0.35, and seven words cost 0.7875 + 20.
 */
private fun setCost(aim: Double, max: Int, a: Int, b: Int): Double {
    val n = b - a + 1; val d = n - aim
    return 0.35 * d * d / aim + (if (n > max) 20 else 0)
}

// A set that opens on its own big word gets a small bonus.
private fun opensOnBig(bigs: List<Int>, start: Int): Double = if (bigs.contains(start)) 0.5 else 0.0

/** Cut a timed word list into sets to share the screen. Cuts cost more the further a set strays
 *  from `aim` and charge a fat safety spike at `max`, so the cheapest tiling keeps a steady rhythm.  */
fun cutSets(words: List<CleanWord>, bigs: List<Int>, lang: String? = null, max: Int = SET_MAX, baseAim: Int = SET_WORDS): List<CutSetsResult> {
    val n = words.size
    if (n == 0) return emptyList()
    val hinglish = looksHinglish(words.map { it.text }, lang)
    val bigList = bigs.toSet().filter { it >= 0 && it < n }.sorted().toMutableList()
    // With no valid big the whole list becomes one set whose big is word 0.
    if (bigList.isEmpty()) bigList.add(0)
    val m = bigList.size
    // With a plan-sized max, aim at no fewer than the average words per big.
    val aim = if (max >= 10) kotlin.math.max(baseAim.toDouble(), n.toDouble() / m) else baseAim.toDouble()
    val dp = ArrayList<MutableMap<Int, CutCell>>()    // dp[k]: start of set k+1 → cheapest cost of the
                                                        // sets before it + the start of set k
    for (k in 0 until m - 1) {
        val row = LinkedHashMap<Int, CutCell>()
        // Set k+1 starts after big k and no later than big k+1, so every set holds exactly one big
        // word, its own.
        for (z in (bigList[k] + 1)..bigList[k + 1]) {
            // The cut score is negated, so a sentence end or pause before z lowers the cost of
            // starting a set there.
            val cut = -(cutScore(words, z, hinglish) + opensOnBig(bigList, z))
            if (k == 0) { row[z] = CutCell(setCost(aim, max, 0, z - 1) + cut, 0) }
            else {
                var best = -1; var bc = Double.POSITIVE_INFINITY
                // With <= a tie goes to the later start, since the keys run in rising order.
                for ((b0, v) in dp[k - 1]) if (b0 <= z - 1) { val c = v.cost + setCost(aim, max, b0, z - 1) + cut; if (c <= bc) { bc = c; best = b0 } }
                if (best >= 0) row[z] = CutCell(bc, best)
            }
        }
        dp.add(row)
    }
    val starts = ArrayList<Int>()
    if (m > 1) {
        var bk = -1; var bc = Double.POSITIVE_INFINITY
        for ((b0, v) in dp[m - 2]) { val c = v.cost + setCost(aim, max, b0, n - 1); if (c <= bc) { bc = c; bk = b0 } }
        var b = bk
        // This walks back from the last set's start. Every prev is a key of the row before, so the
        // lookup finds an entry. With one big, starts stays empty and the single set spans every
        // word.
        for (k in m - 2 downTo 0) { starts.add(0, b); b = dp[k][b]!!.prev }
    }
    val bounds = listOf(0) + starts
    return bigList.mapIndexed { i, big ->
        val lo = bounds[i]; val hi = if (i + 1 < m) bounds[i + 1] - 1 else n - 1
        CutSetsResult(lo, hi, big)
    }
}

/** A beat's big word id: the first of its found words that is a figure, else its first found
 *  word, else its first id.  */
private fun beatBig(ids: List<String>, words: List<CleanWord>): String {
    // Ids not in words are skipped. If none are found, the first id is returned even though it has
    // no word.
    val inBeat = ids.mapNotNull { id -> words.find { it.id == id } }
    val head = inBeat.find { isFigureWord(it.text) } ?: inBeat.firstOrNull()
    return head?.id ?: ids[0]
}

/** Cut words into short phrases at sentence/clause ends and pauses. Past PHRASE_MAX words a
 *  phrase is cut, unless the next word can't start one; a word that can't end one moves on to
 *  the next phrase.  */
fun cutPhrases(words: List<CleanWord>, lang: String? = null): List<List<CleanWord>> {
    val hinglish = looksHinglish(words.map { it.text }, lang)
    val opts = WordClassOpts(hinglish)
    val phrases = ArrayList<List<CleanWord>>()
    var phrase = ArrayList<CleanWord>()
    for (i in words.indices) {
        val w = words[i]
        phrase.add(w)
        // The last word ends the loop, and its phrase is added after the loop.
        val next = words.getOrNull(i + 1) ?: break
        var cut = SENTENCE_END.containsMatchIn(w.text) || CLAUSE_END.containsMatchIn(w.text) || next.start - w.end >= HERON_CAPTION_RULE.pauseS
        if (!cut && phrase.size >= PHRASE_MAX) {
            // Only at exactly PHRASE_MAX words does this keep one more. At PHRASE_MAX + 1 words
            // the phrase is cut or split.
            if (noStartWith(next.text, opts) && phrase.size < PHRASE_MAX + 1) {
                cut = false
            } else if (noEndAfter(w.text, opts) && phrase.size > 2) {
                phrase.removeAt(phrase.size - 1)
                phrases.add(phrase)
                phrase = arrayListOf(w)
                cut = false
            } else {
                cut = true
            }
        }
        if (cut) { phrases.add(phrase); phrase = ArrayList() }
    }
    if (phrase.isNotEmpty()) phrases.add(phrase)
    return phrases
}

/** A phrase's big word: the best phrase score, else the longest word. */
fun phraseBig(words: List<CleanWord>, lang: String? = null): Int {
    val hinglish = looksHinglish(words.map { it.text }, lang)
    var bestI = -1; var bestScore = Double.NEGATIVE_INFINITY; var bestMark = 0
    for (i in words.indices) {
        val score = ownScore(words, i, hinglish, phrase = true)
        val mark = words[i].keyMark
        // On a tie the higher key mark wins.
        if (score > bestScore || score == bestScore && score > Double.NEGATIVE_INFINITY && mark > bestMark) {
            bestScore = score; bestI = i; bestMark = mark
        }
    }
    // When every word is ruled out, the longest bare word wins, earliest on ties.
    if (bestI >= 0 && bestScore > Double.NEGATIVE_INFINITY) return bestI
    var wi = 0
    for (i in words.indices) if (cpLen(bare(words[i].text)) > cpLen(bare(words[wi].text))) wi = i
    return wi
}

/** Whether the talk is read by phrase: only all-Latin words with no user marks. The plan is not
 *  consulted.  */
fun readsByPhrase(words: List<CleanWord>, @Suppress("UNUSED_PARAMETER") plan: CheckedPlan? = null): Boolean {
    if (words.isEmpty()) return false
    if (words.any { it.userMark > 0 }) return false
    if (words.any { scriptOf(it.text) != "latn" }) return false
    return true
}

/** Read the talk into captions of front/top sets. Memoised on the input by every option that
 *  shapes the result. */
fun readTalk(input: DrawInput, o: ReadOpts): List<HCaption> {
    val key = buildString {
        append("heron:readTalk:"); append(o.sides); append('|'); append(o.photos ?: 0); append('|')
        append((o.size?.let { "${it.aim},${it.max}" }) ?: "0"); append('|')
        // Each beat adds its id, big ids, photo index and place, so any change there misses the
        // cache.
        o.plan?.beats?.forEach { (id, b) -> append(id).append(':').append(b.bigIds.joinToString(",")).append(':').append(b.photo?.index ?: -1).append(':').append(b.photo?.place ?: "").append(';') }
        append('|'); append(input.lang ?: ""); append('|')
        input.captions?.forEach { g -> append(if (g.own) '1' else '0').append(g.ids.joinToString(",")).append(';') }
    }
    return input.memoised(key) { readTalkUncached(input, o) }!!
}

private fun readTalkUncached(input: DrawInput, o: ReadOpts): List<HCaption> {
    val w = orderedWords(input.words)
    val byId = LinkedHashMap<String, CleanWord>()
    // A repeated id keeps its last word.
    for (x in w) byId[x.id] = x
    val userOf = HashMap<String, UserCaption>()
    // A word in several user captions belongs to the last one.
    input.captions?.forEach { g -> for (id in g.ids) userOf[id] = g }
    val usePhrases = readsByPhrase(w, o.plan)
    val groups = if (usePhrases) phraseGroups(w, input.captions, input.lang) else cutCaptions(w, input.captions, input.lang)
    val talks0 = timeSpansOfIdLists(groups.map { it.ids }, byId, HERON_TIMES)
    val talks = if (usePhrases) talks0.mapIndexed { tIdx, t ->
        val next = talks0.getOrNull(tIdx + 1)
        // On "switch" sides a phrase overlaps the next one by PHRASE_OVERLAP_S; otherwise it
        // closes as the next one starts.
        val target = if (o.sides == "switch") PHRASE_OVERLAP_S else 0.0
        val lastStart = t.ids.maxOf { byId[it]?.start ?: t.start }
        val shown = max(t.end, lastStart + MIN_SHOW_S)
        // Close is at least enterS after start and never before the phrase has shown long enough.
        // It waits for the next phrase's start plus target, but no more than PHRASE_TAIL_S past
        // the end. Example: start 1.0, end 2.0, last start 1.9, next start 2.2 and target 0 give
        // close 2.2 when start + enterS is lower, and leave 2.12.
        val close = max(t.start + HERON_TIMES.enterS, max(shown, min(if (next != null) next.start + target else Double.POSITIVE_INFINITY, t.end + PHRASE_TAIL_S)))
        t.copy(leave = max(t.start, close - PHRASE_EXIT_S), close = close)
    } else talks0
    val out = ArrayList<HCaption>()
    val nTot = hashMapOf("top" to 0, "front" to 0)
    // Starting at "front" makes the first alternating set "top".
    var lastSide = "front"
    var seq = 0
    val photoTotal = o.photos ?: 0
    var faces = 0
    for ((ti, t) in talks.withIndex()) {
        val ws = t.ids.mapNotNull { byId[it] }
        // Skipping keeps ti from the talk list, so caption indices can jump.
        if (ws.isEmpty()) continue
        val beats = beatsIn(o.plan, ws.map { it.id })
        val idxParts: List<Part> = when {
            usePhrases -> {
                val index = ws.withIndex().associate { (pos, word) -> word.id to pos }
                val hinglish = looksHinglish(ws.map { it.text }, input.lang)
                var big = phraseBig(ws, input.lang)
                var photo: SetPhoto? = null
                beats.firstOrNull()?.let { beat ->
                    var bestScore = Double.NEGATIVE_INFINITY
                    // Only the first beat counts. Its big id with the best phrase score replaces
                    // phraseBig's choice; ids scoring -infinity or outside this phrase leave the
                    // choice as it is.
                    for (id in beat.bigIds) index[id]?.let { pos ->
                        val score = ownScore(ws, pos, hinglish, phrase = true)
                        if (score > bestScore) { bestScore = score; big = pos }
                    }
                    // A photo index must be below the photo total.
                    beat.photo?.takeIf { photoTotal > it.index }?.let { photo = SetPhoto(it.index, it.place) }
                }
                listOf(Part(0, ws.size - 1, big, photo))
            }
            beats.isNotEmpty() -> {
                val pos = ws.withIndex().associate { (j, word) -> word.id to j }
                // A beat whose big word is not in this caption is placed at word 0.
                val atFor = { b: PlanBeat -> pos[beatBig(b.bigIds, ws)] ?: 0 }
                val posCuts = fillGaps(ws, beats.map(atFor), SET_MAX_PLAN, input.lang)
                cutSets(ws, posCuts, input.lang, SET_MAX_PLAN).map { Part(it.from, it.to, it.big) }.onEach { p ->
                    val beat = beats.find { b -> b.bigIds.any { pos[it] == p.big } }
                    val bp = beat?.photo
                    if (bp != null && photoTotal > bp.index) p.photo = SetPhoto(bp.index, bp.place)
                }
            }
            else -> cutSets(ws, pickSetBigs(ws, input.lang, o.size ?: SetSizesResult(SET_WORDS, SET_MAX)), input.lang, (o.size ?: SetSizesResult(SET_WORDS, SET_MAX)).max, (o.size ?: SetSizesResult(SET_WORDS, SET_MAX)).aim).map { Part(it.from, it.to, it.big) }
        }
        val sets = ArrayList<HSet>()
        // This is the latest word start, not the latest end.
        val talkEnd = ws.fold(ws[0].start) { a, x -> max(a, x.start) }
        for (part in idxParts) {
            lastSide = when {
                o.sides == "front" -> "front"
                o.sides == "top" -> "top"
                lastSide == "top" -> "front"
                else -> "top"
            }
            val ids = ws.subList(part.from, part.to + 1).toMutableList()
            // The big index becomes relative to the set.
            val big = part.big - part.from
            val bigOpen = ids[0].start
            val open = bigOpen
            val close = t.close
            val leave = leaveFor(t.leave, t.close, talkEnd)
            sets.add(HSet(ids[0].id, lastSide, ids, big, open, leave, close, nTot[lastSide]!!, seq, usePhrases, part.photo))
            val nv = nTot[lastSide]!! + 1
            nTot[lastSide] = nv
            seq++
        }
        // When the next set on the same side opens too soon after this set's last word, move
        // trailing words (never the big one) over to it.
        if (sets.size > 1) {
            for (k in 0 until sets.size - 1) {
                if (sets[k + 1].side == sets[k].side && sets[k].words.size > 1) {
                    // Moving a word pulls the next set's open back to that word's start, so the
                    // gap is measured again from the new last word. Example: with starts 1.0, 1.2
                    // and 1.3 and the next open at 1.4, the 1.3 word moves, and then the 1.2 word
                    // too if it is not the big.
                    while (sets[k].words.size > 1 && sets[k].big < sets[k].words.size - 1 && sets[k + 1].open - sets[k].words[sets[k].words.size - 1].start < MIN_SHOW_S) {
                        val moved = sets[k].words.removeAt(sets[k].words.size - 1)
                        sets[k + 1].words.add(0, moved)
                        // The prepended word pushes the next set's big one place later.
                        sets[k + 1].big++
                        sets[k + 1].key = moved.id
                        sets[k + 1].open = moved.start
                    }
                }
            }
        }
        // A set closes when the next set on its side opens (after showing long enough) and
        // starts to leave just before.
        for (k in sets.indices) {
            // A set with no later set on its side keeps the caption's close and leave.
            val nxt = (sets.subList(k + 1, sets.size) as List<HSet>).find { it.side == sets[k].side } ?: continue
            val firstSent = (sets[k].words.maxOf { it.end })
            val lastSent = sets[k].words.maxOf { it.start }
            // Close is never before the next same-side set opens. Example: next open 3.0, latest
            // end 2.4, last start 2.2 and caption close 5.0 give max(3.0, min(2.45, 5.0)) = 3.0.
            sets[k].close = max(nxt.open, min(max(firstSent, lastSent + MIN_SHOW_S), t.close))
            // With close 3.0, last start 2.2 and an earlier open, this gives max(2.87, min(2.96,
            // 2.4)) = 2.87.
            sets[k].leave = leaveFor(max(sets[k].open, sets[k].close - SET_REPLACE_S), sets[k].close, sets[k].words.maxOf { it.start })
        }
        // Without a plan, the first figure set of each caption takes the next photo in turn.
        if (o.plan == null && photoTotal > 0) {
            val fig = sets.find { isFigureWord(it.words[it.big].text) }
            if (fig != null) {
                // Photos cycle across captions: with 3 photos, the fourth figure caption takes
                // photo 0 again.
                fig.photo = SetPhoto(faces % photoTotal, "behind-right")
                faces++
            }
        }
        out.add(HCaption(ti, ws, sets, t.open, leaveFor(t.leave, t.close, talkEnd), t.close, userOf[ws[0].id]))
    }
    return out
}

/** Like `cutCaptions`, but the words outside a user's own caption are cut into phrases.  */
private fun phraseGroups(words: List<CleanWord>, captions: List<UserCaption>?, lang: String?): List<CutCaptionsResult> {
    val mine = HashMap<String, Int>()
    captions?.forEachIndexed { gi, g -> if (g.own) { for (wid in g.ids) mine[wid] = gi } }
    val out = ArrayList<CutCaptionsResult>()
    var run = ArrayList<CleanWord>()
    fun flush() {
        if (run.isEmpty()) return
        for (seg in cutPhrases(run, lang)) out.add(CutCaptionsResult(seg.map { it.id }))
        run = ArrayList()
    }
    var i = 0
    val n = words.size
    while (i < n) {
        val wd = words[i]
        val g = mine[wd.id]
        if (g != null) {
            flush()
            val ids = ArrayList<String>()
            while (i < n) { val gg = mine[words[i].id]; if (gg == null || gg != g) break; ids.add(words[i].id); i++ }
            out.add(CutCaptionsResult(ids))
            continue
        }
        // There is no speaker, pause or sentence flush here; cutPhrases makes those cuts.
        run.add(wd)
        i++
    }
    flush()
    return out
}

/** Captions on screen at time t.  */
fun captionsAt(caps: List<HCaption>, t: Double): List<HCaption> {
    val out = ArrayList<HCaption>()
    for (c in caps) {
        // This relies on caps being sorted by open. A caption shows while open <= t < close.
        if (c.open > t) break                        // caps are sorted by open
        if (t < c.close) out.add(c)
    }
    return out
}
