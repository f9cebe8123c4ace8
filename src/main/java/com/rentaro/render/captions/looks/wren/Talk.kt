package com.rentaro.render.captions.looks.wren

import com.rentaro.render.captions.looks.contract.CleanWord
import com.rentaro.render.captions.looks.contract.UserCaption
import kotlin.math.ceil
import kotlin.math.max

/*
 * Talk — pure paragraph/stack/auto-key functions. No state and no mutation of the
 * source words: they turn a word array into paragraphs, key runs and stacked
 * caption pages.
 */

private val LIGHT_WORDS = ("a an the and or but if so of to in on at by for from with as is are was were be been am do does did it its " +
    "this that these those i you he she we they me my your his her our their them us not no will would can could " +
    "should just than then there into out up about over has have had " +
    "hai hain ho tha thi the ka ki ke ko se me mein par pe aur ya na nahi bhi to hi jo ek koi " +
    "है हैं हो था थी थे का की के को से में पर और या न नहीं भी तो ही जो एक कोई ने").split(' ').toHashSet()

// Common Hinglish words that are never auto-picked as keys.
private val NEVER_BIG = "maine mujhe mera meri mere tum tumhe aap aapko hum humne wo woh ye yeh kya kiya kiye kar karo karke raha rahi rahe gaya gayi gaye hua hui hue bas sab phir toh abhi".split(' ').toHashSet()
// Words that bind to the word next to them ("result of", "ka kaam").
private val LINK_WORDS = ("to for of in on at by and or but so as is are was from with " +
    "ka ki ke ko se me mein par pe aur ya hai hain " +
    "का की के को से में पर पे और या है हैं").split(' ').toHashSet()
private val UNIT_WORDS = ("seconds second minutes minute hours hour days day weeks week months month years year times percent " +
    "views followers likes subscribers lakh lakhs crore crores k m million billion thousand hundred " +
    "rupees dollars sq ft sqft bhk saal din mahine ghante second " +
    "सेकंड मिनट घंटे दिन हफ्ते महीने साल लाख \u0915\u0930\u094b\u0921\u093c \u0939\u091c\u093c\u093e\u0930 रुपये प्रतिशत").split(' ').toHashSet()
// Numeral words that count as numbers alongside digits.
private val NUMBER_WORDS = ("one two three four five six seven eight nine ten eleven twelve fifteen twenty thirty forty fifty " +
    "sixty seventy eighty ninety hundred thousand million billion lakh crore double doubled triple half " +
    "ek do teen char paanch das bees sau hazaar " +
    "एक दो तीन चार पांच पाँच छह सात आठ नौ दस बीस सौ \u0939\u091c\u093c\u093e\u0930 हजार लाख \u0915\u0930\u094b\u0921\u093c दोगुने दोगुना").split(' ').toHashSet()

private const val TAIL_AFTER_BIG = 2
const val STACK_MAX_WORDS = 5
const val PARA_MAX_WORDS = 10
const val PARA_PAUSE_S = 0.6
private const val AUTO_WORDS_PER_BIG = 6
const val MAX_BIG_RUNS = 3

/**
 * Sentence punctuation, optionally followed by closing quotes or brackets, at the very end.
 */
private val SENTENCE_END = Regex("[.!?।॥][\"')\\]]*\\z")
private val CLAUSE_END = Regex("[,;:—–-][\"')\\]]*\\z")
private val EDGE_PUNCT = Regex("^[^\\p{L}\\p{N}]+|[^\\p{L}\\p{N}\\p{M}]+\\z")
private val POSSESSIVE = Regex("['’]s\\z")

/**
 * Example: "World's," → "world". Edge punctuation is stripped before the possessive, so a trailing
 * comma does not hide it.
 */
fun bare(text: String): String =
    text.lowercase().replace(EDGE_PUNCT, "").replace(POSSESSIVE, "")

fun isFunctionWord(text: String): Boolean = bare(text) in LIGHT_WORDS

fun isNumberish(text: String): Boolean {
    val b = bare(text)
    // A number is any digit, a numeral word, or text starting with ₹ or $.
    return Regex("\\p{N}").containsMatchIn(b) ||
        b in NUMBER_WORDS ||
        Regex("^[₹$]").containsMatchIn(text.trim())
}

private val LOOSE_COUNTS = "one ek एक double doubled triple half".split(' ').toHashSet()

/** A real magnitude count (BIG-worthy): a number, but not light counting words like "one"/"एक". */
fun isCount(text: String): Boolean = isNumberish(text) && bare(text) !in LOOSE_COUNTS

fun closesThought(text: String): Boolean = text.trim().contains(SENTENCE_END)

/**
 * Counts code points, so a surrogate pair is one character.
 */
fun cpLen(s: String): Int = s.codePointCount(0, s.length)

/**
 * Clean words → the absolute timeline: trim, drop blanks, guard bad times, sort by
 * start, and carry the user's mark/emphasis.
 */
fun cleanWords(words: List<CleanWord>?, savedBig: Set<String>? = null): List<TalkWord> {
    if (words == null) return emptyList()
    val out = ArrayList<TalkWord>()
    var prevEnd = 0.0
    // Key suggestions only count once the user has marked something.
    val curated = (savedBig?.size ?: 0) > 0 || words.any { it.userMark > 0 || it.style?.emph == true }
    words.forEachIndexed { index, raw ->
        val text = raw.text.trim()
        if (text.isEmpty()) return@forEachIndexed
        // A non-finite start takes the previous word's end. A negative start becomes 0.
        val start = if (raw.start.isFinite()) maxOf(0.0, raw.start) else prevEnd
        // A missing or backwards end collapses the word to zero length at its start.
        val end = if (raw.end.isFinite() && raw.end >= start) raw.end else start
        val emph = if (raw.style?.emph == true) 1 else 0
        val saved = if (savedBig?.contains(raw.id) == true) 2 else 0
        // Key suggestions count only when curated. A saved id forces 2 and emphasis gives at least
        // 1.
        val mark = maxOf(raw.userMark, if (curated) raw.keyMark else 0, emph, saved)
        out.add(TalkWord(raw.id, text, start, end, index, mark.coerceIn(0, 2), raw.keyMark.coerceIn(0, 2), raw.speaker ?: "", raw))
        prevEnd = end
    }
    val sorted = out.sortedWith(Comparator { a, b -> if (a.start == b.start) a.i - b.i else a.start.compareTo(b.start) })
    sorted.forEachIndexed { i, t -> t.i = i }
    return sorted
}

/**
 * Cut ordered, optionally tagged words into display runs (paragraphs). Cuts at an
 * owned-span boundary, after sentence punctuation, at a real pause, at a speaker
 * change, or at the word ceiling. Pure function of (words, captions, max).
 */
fun cutParagraphs(words: List<TalkWord>, captions: List<UserCaption>?, opts: CutOptions = CutOptions()): List<Paragraph> {
    // Word ceiling, clamped to 1..40.
    val maxWords = max(1.0, minOf(40.0, jsRound(opts.maxWords ?: PARA_MAX_WORDS.toDouble()))).toInt()
    val ownStarts = HashSet<String>()
    val ownOf = HashMap<String, Int>()
    captions?.forEachIndexed { idx, c ->
        if (c.own && c.ids.isNotEmpty()) {
            ownStarts.add(c.ids[0])
            // A word id listed in several owned captions belongs to the last one.
            c.ids.forEach { ownOf[it] = idx }
        }
    }
    val out = ArrayList<List<TalkWord>>()
    var cur = ArrayList<TalkWord>()
    fun flush() { if (cur.isNotEmpty()) out.add(cur); cur = ArrayList() }
    words.forEach { w ->
        val prev = cur.lastOrNull()
        if (prev != null) {
            val wo = ownOf[w.id]
            val po = ownOf[prev.id]
            val sameOwn = wo != null && wo == po
            // Entering, leaving or restarting an owned span always cuts. Two unowned words never
            // count as a boundary.
            val crossBoundary = w.id in ownStarts || wo != po
            val pause = (w.start - prev.end) >= PARA_PAUSE_S
            val speakerChange = w.speaker != prev.speaker
            // Inside one owned span, pauses, speaker changes and sentence ends do not cut.
            if (crossBoundary || (!sameOwn && (pause || speakerChange || closesThought(prev.text)))) flush()
        }
        cur.add(w)
        val wo = ownOf[w.id]
        // A run made entirely of one owned span is never cut at the ceiling.
        val sameOwnRun = wo != null && cur.all { ownOf[it.id] == wo }
        // With a ceiling of 10, the 11th word flushes the first ten and the run continues from
        // that word.
        if (cur.size > maxWords && !sameOwnRun) {
            out.add(ArrayList(cur.subList(0, maxWords)))
            cur = ArrayList(cur.subList(maxWords, cur.size))
        }
    }
    flush()
    return out.mapIndexed { i, w -> Paragraph(w, i) }
}

/**
 * Display-keyed runs for a paragraph, non-overlapping, each ≤2 words. Marked words
 * (and counts, unless countsPlain) are picked first; without any, the best auto-scored
 * words are picked, about one per six words. Words in never are not picked. At most
 * three runs are kept, returned in reading order.
 */
fun pickBigRuns(para: Paragraph, opts: BigPickOptions = BigPickOptions()): List<List<Int>> {
    val ws = para.words
    val never = opts.never ?: emptySet()
    fun score(w: TalkWord): Int =
        if (w.mark > 0) w.mark
        else if (opts.countsPlain != true && isCount(w.text)) 1
        else 0
    val marked = ws.indices.filter { score(ws[it]) > 0 && ws[it].id !in never }
    // When anything is marked, every marked word is a pick, heavier first. The cap of three
    // applies only to runs at the end.
    val picks: MutableList<Int> = if (marked.isNotEmpty()) {
        marked.sortedWith(Comparator { a, b ->
            val ds = score(ws[b]) - score(ws[a])
            if (ds != 0) ds else a - b
        }).toMutableList()
    } else {
        // At least one pick. Twelve words give two.
        val wantRuns = max(1.0, jsRound(ws.size / AUTO_WORDS_PER_BIG.toDouble())).toInt()
        ws.indices.map { it to autoScore(ws[it], it, ws.size.toDouble()) }
            .filter { it.second > 0 && ws[it.first].id !in never }
            .sortedWith(Comparator { a, b ->
                val ds = signOf(b.second - a.second)
                if (ds != 0) ds
                else {
                    val dk = ws[b.first].key - ws[a.first].key
                    if (dk != 0) dk else a.first - b.first
                }
            })
            .take(wantRuns)
            .map { it.first }.toMutableList()
    }
    // Dense: the word just before each auto pick joins it when it carries weight, no
    // clause or sentence end sits between them, and the pair is at most 12 code points.
    if (opts.dense == true && marked.isEmpty()) {
        // Only the word before each pick is tried, and the loop walks a snapshot, so a joined word
        // is never extended again.
        for (s in picks.toList()) for (nearby in listOf(s - 1)) {
            if (nearby < 0 || nearby in picks || ws[nearby].id in never) continue
            val t = ws[nearby].text
            if (autoScore(ws[nearby], nearby, ws.size.toDouble()) <= 0) continue
            if (t.contains(CLAUSE_END) || t.contains(SENTENCE_END)) continue
            // Example: "big" + "growth" is 3 + 6 = 9 code points and may join. Pairs over 12 do
            // not.
            if (cpLen(bare(t)) + cpLen(bare(ws[s].text)) > 12) continue
            picks.add(nearby)
        }
    }
    val peaks = picks.toHashSet()
    // Greedy pairing: adjacent peaks fuse into one run of 2, taken left to right.
    val runs = ArrayList<List<Int>>()
    val taken = HashSet<Int>()
    for (s in picks.sorted()) {
        if (s in taken) continue
        var e = s
        val run = arrayListOf(s)
        taken.add(s)
        // A run never grows past two words.
        while (e + 1 < ws.size && run.size < 2) {
            val adjacentPeak = e + 1 in peaks &&
                !ws[e].text.contains(CLAUSE_END) && !ws[e].text.contains(SENTENCE_END)
            // Number + its unit word ("four million", "चार लाख") shoot together.
            val numberUnit = isNumberish(ws[e].text) && bare(ws[e + 1].text) in UNIT_WORDS &&
                !ws[e + 1].text.contains(CLAUSE_END) && !ws[e].text.contains(CLAUSE_END) &&
                ws[e + 1].id !in never
            if (!adjacentPeak && !numberUnit) break
            e++; run.add(e)
            taken.add(e)
        }
        runs.add(run)
    }
    // Keep the three heaviest runs; earlier runs win ties.
    val runScore = fun(r: List<Int>): Int = r.maxOf { score(ws[it]) }
    val ranked = runs.withIndex().sortedWith(Comparator { a, b ->
        val d = runScore(b.value) - runScore(a.value)
        if (d != 0) d else a.index - b.index
    })
    // Display order — keys read 1, 2, 3. Weight competes at selection, not in position.
    return ranked.take(3).map { it.value }.sortedBy { it[0] }
}

/**
 * Auto-key score for one word at index i in a paragraph of n words. Longer words score
 * higher, counts jump ahead, a sentence-closing or last word and the first word get a
 * bonus. Function words, never-big words and "one"/"ek"/"एक" score 0.
 * Non-positive = do not auto-key.
 */
private fun autoScore(w: TalkWord, i: Int, n: Double): Double {
    val b = bare(w.text)
    if (b.isEmpty()) return 0.0
    if (isFunctionWord(w.text) || b in NEVER_BIG) return 0.0
    if (b == "one" || b == "ek" || b == "एक") return 0.0
    val len = cpLen(b)
    // Words of two code points or fewer score 0 unless they are numbers, such as "5".
    if (len <= 2 && !isNumberish(w.text)) return 0.0
    // Half a point per code point, capped at 5. For example, "growth" (6) scores 3.0, and any word
    // of 10 or more scores 5.
    var s = minOf(5.0, len * 0.5)
    if (isCount(w.text)) s += 4
    // Callers that pass an infinite n never get the last-word bonus.
    if (closesThought(w.text) || i.toDouble() == n - 1) s += 1.5
    if (i == 0) s += 1.0
    return s
}

/**
 * Cut a paragraph into stacks of at most maxWords words around its key runs. Each run
 * gets a stack with a few following words; words before it either join it or form a
 * stack of their own. Oversized stacks are split into near-equal parts.
 */
fun cutStacks(
    para: Paragraph,
    runs: List<List<Int>>,
    maxWords: Double = STACK_MAX_WORDS.toDouble(),
    keepLead: Boolean? = null,
    runEnds: Boolean? = null,
    stackMax: Double? = null
): List<StackWords> {
    val ws = para.words
    val cap = max(1.0, jsRound(maxWords)).toInt()
    // Two or three words with no runs and no Indic word become one stack per word.
    if (runs.isEmpty() && ws.size > 1 && ws.size <= 3 && ws.none { wordIsIndic(it) }) return ws.map { StackWords(listOf(it), emptySet()) }
    val runOf = HashMap<Int, Int>() // word index → the run it keys
    runs.forEachIndexed { ri, r -> r.forEach { runOf[it] = ri } }
    val window = runs.sortedBy { r -> r[0] }
    val bounds = ArrayList<IntArray>()
    var from = 0
    val hasIndicCut = ws.any { w -> wordIsIndic(w) }
    // How many words after a run (ending at e) stay in its stack.
    fun keepFor(ref: Int, rem: Int, next: List<Int>?, restAfter: Int, e: Int, lead: Int): Int {
        var keep = max(0, minOf(ref, cap - lead - rem))
        // For the last run, when the trailing words cannot all be kept, at most two stay, unless
        // the paragraph has Indic words.
        if (next == null && restAfter > keep && restAfter - 2 <= cap && !hasIndicCut) keep = minOf(keep, 2)
        // A stackMax of zero or NaN is ignored.
        if (runEnds == true && stackMax != null && stackMax != 0.0 && !stackMax.isNaN() && next == null)
            keep = minOf(keep, max(0, jsRound(stackMax).toInt() - lead - rem))
        // Do not end the stack on a function word.
        while (next == null && keep > 0 && keep < restAfter && isFunctionWord(ws[e + keep - 1].text) &&
            restAfter - (keep - 1) <= cap) keep--
        return keep
    }
    for (ri in window.indices) {
        val run = window[ri]
        val s = run[0]
        val e = run.last() + 1
        val next = window.getOrNull(ri + 1)
        // Words between this run's end and the next run's start, or the paragraph end.
        val restAfter = (next?.get(0) ?: ws.size) - e // words behind this run that may fold in
        var ref = if (runEnds == true && (next != null || restAfter <= 2)) 0
            else if (next != null) minOf(2, restAfter) else restAfter
        var lead = s - from
        val rem = e - s
        // A 3-word lead with fewer than two content words.
        val thinLead = lead == 3 &&
            ws.subList(s - lead, s).count { autoScore(it, 1, Double.POSITIVE_INFINITY) > 0 } < 2
        val looseTail = runEnds != true && next == null && restAfter <= 3 && rem + restAfter <= cap
        val start: Int
        if (lead > 0 && ((lead >= 3 && (!thinLead || lead + rem > cap) &&
                lead + rem + minOf(keepFor(ref, rem, next, restAfter, e, lead), 1) >= cap) || lead + rem > cap)
        ) {
            // The lead gets its own stack; up to three of its words may stay with the run.
            lead = if (lead >= 4 && keepLead != true && !looseTail) max(0, minOf(3, cap - rem)) else 0
            start = s - lead
            bounds.add(intArrayOf(from, start))
            if (lead != 0) ref = 0
        } else {
            start = from
        }
        ref = keepFor(ref, rem, next, restAfter, e, lead)
        bounds.add(intArrayOf(start, e + ref))
        from = e + ref
    }
    if (from < ws.size) bounds.add(intArrayOf(from, ws.size))

    val out = ArrayList<StackWords>()
    // Split oversized bounds into near-equal parts; a cut avoids separating words of the
    // same run, and a trailing function word moves on to the next stack.
    for (file in bounds) {
        var from = file[0]
        while (file[1] - from > cap) {
            val rem = file[1] - from
            // Near-equal split: 12 words with cap 5 give parts 3 and a first cut after 4 words,
            // then 8 words give 2 parts of 4, so the stacks are 4/4/4.
            val parts = ceil(rem.toDouble() / cap).toInt()
            var to = from + ceil(rem.toDouble() / parts).toInt()
            // Pulls the cut back so it never falls between two words of the same run, but never
            // below one word, so the loop always advances.
            while (to > from + 1 && runOf.containsKey(to) && runOf[to] == runOf[to - 1]) to--
            val tailFn = to - 1
            // A trailing function word moves to the next stack only when at least two words stay
            // behind and it is not paired in a run with the word before it.
            if (isFunctionWord(ws[tailFn].text) && tailFn > from + 1 &&
                !(runOf.containsKey(tailFn) && runOf[tailFn] == runOf[to - 2])) to--
            out.add(stackOf(ws, from, to, runOf))
            from = to
        }
        if (file[1] > from) out.add(stackOf(ws, from, file[1], runOf))
    }
    return out
}

// Highest auto-scored word not in never; on a tie the word with the higher key suggestion wins.
fun bestBigOf(words: List<TalkWord>, never: Set<String> = emptySet()): TalkWord? {
    var best: TalkWord? = null
    var bestScore = 0.0
    words.forEachIndexed { i, w ->
        if (w.id !in never) {
            val s = autoScore(w, i, Double.POSITIVE_INFINITY)
            // A tie replaces the current best only when the score is positive and the key
            // suggestion is higher. Returns null when no word scores above 0.
            if (s > bestScore || (s == bestScore && s > 0 && best != null && w.key > best!!.key)) {
                best = w; bestScore = s
            }
        }
    }
    return best
}

private fun stackOf(ws: List<TalkWord>, a: Int, b: Int, runOf: Map<Int, Int>): StackWords {
    // The stack's keys are the words of the first run that falls inside it.
    val words = ws.subList(a, b).toList()
    val peaks = LinkedHashSet<String>()
    var lead: Int? = null
    for (k in a until b) {
        val ri = runOf[k]
        // Only the first run found in the range supplies keys; words of a later run in the same
        // stack are not keys.
        if (ri != null) { if (lead == null) lead = ri; if (ri == lead) peaks.add(ws[k].id) }
    }
    return StackWords(words, peaks)
}

fun wordIsIndic(w: TalkWord): Boolean = isIndic(w.text)

private fun signOf(d: Double): Int = when {
    d > 0.0 -> 1
    d < 0.0 -> -1
    else -> 0
}

fun isLinkWord(text: String): Boolean = bare(text) in LINK_WORDS
