package com.rentaro.render.captions.looks.finch

import com.rentaro.render.captions.looks.contract.CleanWord
import com.rentaro.render.captions.looks.contract.DrawInput
import com.rentaro.render.captions.looks.kit.CLAUSE_END
import com.rentaro.render.captions.looks.kit.PARAGRAPH_RULE
import com.rentaro.render.captions.looks.kit.PickOpts
import com.rentaro.render.captions.looks.kit.SENTENCE_END
import com.rentaro.render.captions.looks.kit.WordClassOpts
import com.rentaro.render.captions.looks.kit.bare
import com.rentaro.render.captions.looks.kit.findFigures
import com.rentaro.render.captions.looks.kit.looksHinglish
import com.rentaro.render.captions.looks.kit.noEndAfter
import com.rentaro.render.captions.looks.kit.pickBigWords
import kotlin.math.ceil
import kotlin.math.max

// Splits a transcript into beats: short runs of words, with big words on beats
// of their own.

// Default maximum number of words per beat.
const val BEAT_MAX = 3
private const val PARA_MAX = 14
private const val CLAUSE_PARA_MIN = 4
private const val PARA_BREAK_S = 1.0

private val UNITS = setOf(
    "second", "seconds", "sec", "minute", "minutes", "min", "hour", "hours", "day", "days",
    "week", "weeks", "month", "months", "year", "years", "time", "times", "percent", "lakh",
    "lakhs", "crore", "crores", "thousand", "million", "billion", "rupees", "dollars", "views",
    "followers", "likes", "subscribers", "saal", "din", "mahine", "mahina", "ghante", "ghanta",
    "hafte",
)

private val HELPERS = setOf(
    "maine", "mujhe", "mera", "meri", "mere", "tum", "tumhe", "aap", "aapko", "hum", "humne",
    "wo", "woh", "ye", "yeh", "kya", "kiya", "kiye", "kar", "karo", "karke",
    "raha", "rahi", "rahe", "gaya", "gayi", "gaye", "hua", "hui", "hue",
    "bas", "sab", "phir", "toh", "abhi",
)

// Hinglish connector words that always count as link words in Hinglish scripts.
private val HINGLISH_LINKS = setOf("mein", "liye", "tak", "saath")

// Pause that closes a run of words inside a paragraph.
private val PAUSE_S: Double
    get() = PARAGRAPH_RULE.pauseS

// How many big words the picker may choose for a paragraph without manual marks.
private fun autoMax(pw: List<CleanWord>, roman: Boolean): Int {
    val text = pw.lastOrNull()?.text ?: ""
    if (roman && (CLAUSE_END.containsMatchIn(text) || SENTENCE_END.containsMatchIn(text))) {
        // Punctuated Latin paragraphs allow about one pick per 2.5 words after the first. 11 words
        // gives 4 picks, and 2 words gives 0.
        return jsRound((pw.size - 1) / 2.5).toInt()
    }
    return 1
}

// True if every code point is Latin, a number, or an apostrophe.
private fun latinOnly(b: String): Boolean {
    if (b.isEmpty()) return false
    var i = 0
    while (i < b.length) {
        val cp = b.codePointAt(i)
        // U+2019 counts as an apostrophe alongside the ASCII one.
        if (cp != '\''.code && cp != 0x2019 && !isNumberCp(cp) &&
            Character.UnicodeScript.of(cp) != Character.UnicodeScript.LATIN) return false
        i += Character.charCount(cp)
    }
    return true
}

private fun isNumberCp(cp: Int): Boolean {
    val type = Character.getType(cp)
    return type == Character.DECIMAL_DIGIT_NUMBER.toInt() ||
        type == Character.LETTER_NUMBER.toInt() ||
        type == Character.OTHER_NUMBER.toInt()
}

// A link word is a Latin-script word of at most 3 letters that doesn't end a
// thought and doesn't start with a number; in Hinglish, HINGLISH_LINKS too.
fun isLinkWord(text: String, hinglish: Boolean): Boolean {
    val s = bare(text)
    if (!latinOnly(s)) return false
    if (hinglish && s in HINGLISH_LINKS) return true
    // s is non-empty here, since latinOnly rejects empty strings.
    return s.codePointCount(0, s.length) <= 3 &&
        noEndAfter(text, WordClassOpts(hinglish)) && !isNumberCp(s.codePointAt(0))
}

// Safe word list copy, time-ordered. Non-finite times are clamped; the caller's
// list is not changed.
fun orderWords(words: List<CleanWord>): List<CleanWord> =
    words.map { w ->
        val start = if (w.start.isFinite()) w.start else 0.0
        // A word never ends before it starts.
        val end = if (w.end.isFinite()) max(start, w.end) else start
        // Unchanged words are returned as the same instance.
        if (start != w.start || end != w.end) w.copy(start = start, end = end) else w
    }.sortedBy { it.start }

// Paragraphs break after sentence ends, on speaker changes, on pauses of
// PARA_BREAK_S, where caption ownership changes, at maxLen words and, with
// atClauses, after clause ends once CLAUSE_PARA_MIN words are in.
fun cutParagraphs(
    words: List<CleanWord>, input: DrawInput,
    atClauses: Boolean = false, maxLen: Double = PARA_MAX.toDouble(),
): List<CutParagraphsResult> {
    // If captions share an id, the later caption owns it. Words no caption owns compare equal here
    // (both null).
    val ownerAt = HashMap<String, Int>()
    input.captions.orEmpty().forEachIndexed { i, cap ->
        if (cap.own) cap.ids.forEach { ownerAt[it] = i }
    }
    val out = ArrayList<CutParagraphsResult>()
    var cur = ArrayList<String>()
    words.forEachIndexed { k, word ->
        val prev = words.getOrNull(k - 1)
        if (cur.isNotEmpty() && prev != null) {
            val stay = !SENTENCE_END.containsMatchIn(prev.text) &&
                (prev.speaker ?: "") == (word.speaker ?: "") &&
                !(word.start - prev.end >= PARA_BREAK_S) &&
                ownerAt[prev.id] == ownerAt[word.id] &&
                !(cur.size >= maxLen) &&
                !(atClauses && cur.size >= CLAUSE_PARA_MIN &&
                    CLAUSE_END.containsMatchIn(prev.text))
            // The break falls before the current word, which starts the next paragraph.
            if (!stay) { out.add(CutParagraphsResult(cur)); cur = ArrayList() }
        }
        cur.add(word.id)
    }
    if (cur.isNotEmpty()) out.add(CutParagraphsResult(cur))
    return out
}

// True if the text has a character in U+0900..U+0DFF (Indic scripts).
private fun hasIndic(s: String): Boolean {
    // The whole range lies in the BMP, so checking single chars is enough.
    return s.any { c -> c.code in 0x900..0xDFF }
}

// Splits the transcript into beats of at most maxWords words and marks big,
// count, lead-in, dense and bow beats.
fun cutBeats(input: DrawInput, opts: FinchOptions, maxWords: Int = BEAT_MAX): List<Beat> {
    // Blank words are dropped before positions are taken, so every k indexes into kept.
    val kept = orderWords(input.words).filter { it.text.trim().isNotEmpty() }
    if (kept.isEmpty()) return emptyList()
    val hinglish = looksHinglish(kept.map { it.text }, input.lang)
    val pos = HashMap<String, Int>().apply { kept.forEachIndexed { i, w -> this[w.id] = i } }
    val manual = kept.any { it.userMark > 0 || it.style?.emph == true } || opts.big.isNotEmpty()
    // Scripts with no Indic characters count as Latin.
    val latinScript = !kept.any { hasIndic(it.text) }
    // Dense: no manual marks, a Latin script, and clause or sentence punctuation.
    val dense = !manual && latinScript && kept.any {
        CLAUSE_END.containsMatchIn(it.text) || SENTENCE_END.containsMatchIn(it.text) }
    val paras = cutParagraphs(kept, input, dense)
    // Dense scripts pick big words per clause-cut paragraph but lay beats out over
    // paragraphs without a length or clause cap.
    val run = if (dense) cutParagraphs(kept, input, false, Double.POSITIVE_INFINITY) else paras
    val auto = HashSet<String>()
    val figureIds = HashSet<String>()
    val weakBig = HashSet<String>()

    for (p in paras) {
        val ws = p.ids.mapNotNull { pos[it]?.let(kept::getOrNull) }
        if (ws.isEmpty()) continue
        val userBig = ws.filter { it.id in opts.big || it.style?.emph == true }.map { it.id }
        val order = if (userBig.isNotEmpty()) userBig.map { listOf(it) }
        else pickBigWords(ws.map { w ->
            when {
                // Plain words lose their marks; without manual marks, key marks are
                // dropped; Hinglish helper words are given the text "ka".
                w.id in opts.plain -> w.copy(userMark = 0, keyMark = 0)
                // Substitutions change only the copies given to the picker. Beats are built from
                // the original words.
                !manual && w.keyMark != 0 -> if (hinglish && bare(w.text) in HELPERS) w.copy(text = "ka", keyMark = 0) else w.copy(keyMark = 0)
                hinglish && bare(w.text) in HELPERS -> w.copy(text = "ka")
                else -> w
            }
        }, PickOpts(if (manual) 2 else autoMax(ws, latinScript), auto = !manual, lang = input.lang))
            .map { it.ids }
        // Plain words never become big, even if the picker returned them.
        for (ids in order) for (id in ids) if (id !in opts.plain) auto.add(id)

        for (figure in findFigures(ws, hinglish)) for (id in figure.ids) figureIds.add(id)
        // A figure followed by a unit word gets a count beat, and the unit goes big.
        if (!manual && latinScript && userBig.isEmpty()) for ((i, w) in ws.withIndex()) {
            val next = ws.getOrNull(i + 1)
            // figureIds grows across paragraphs. The unit word must not itself be a figure.
            if (next != null && w.id in figureIds && next.id !in figureIds && bare(next.text) in UNITS
                && next.id !in opts.plain && !CLAUSE_END.containsMatchIn(w.text)) {
                weakBig.add(w.id); auto.add(next.id)
            }
        }
    }

    val beats = ArrayList<Beat>()
    fun push(para: Int, words: List<PulseWord>) {
        // Beat indices stay consecutive because empty groups are never added.
        if (words.isNotEmpty()) beats.add(makeBeat(beats.size, para, words, kept))
    }
    run.forEachIndexed { para, p ->
        val ws = p.ids.mapNotNull { pos[it]?.let(kept::getOrNull) }
        if (ws.isEmpty()) return@forEachIndexed
        val first = beats.size
        var run = ArrayList<PulseWord>()
        var openRun = true
        val weakHead = HashSet<String>()

        fun flushRun() {
            for (r in splitRun(run, maxWords, hinglish)) push(para, r)
            run = ArrayList()
            openRun = false
        }
        for (tagged in ws) {
            val k = pos[tagged.id] ?: 0
            val tw = PulseWord(tagged, k, tagged.id in auto, false)
            tw.small = !tw.big && tagged.id !in weakBig && !(dense && tw.w.id in figureIds) &&
                isLinkWord(tagged.text, hinglish)
            // Finds the word before this one in the paragraph. The first word has none, so it
            // never triggers a flush.
            val previous = ws.indexOfFirst { it === tagged }.takeIf { it >= 0 }?.let { ws.getOrNull(it - 1) }
            if (run.isNotEmpty() && previous != null && tagged.start - previous.end >= PAUSE_S) flushRun()
            // In dense scripts, a link word after a clause end starts a new run. That run's beat
            // may lead into a following big beat.
            if (dense && run.isNotEmpty() && previous != null && CLAUSE_END.containsMatchIn(previous.text) && tw.small) {
                flushRun(); run.add(tw); weakHead.add(tagged.id); continue
            }
            if (tagged.id in weakBig) { flushRun(); push(para, listOf(tw)); beats.last().count = true }
            else if (tw.big) {
                // A big figure joins the open run if there is room.
                val carried = tagged.id in figureIds && openRun && run.size in 1..<maxWords
                if (carried) { push(para, run + tw); run = ArrayList(); openRun = false }
                else { flushRun(); push(para, listOf(tw)) }
            }
            else run.add(tw)
        }
        flushRun()
        val leadBeat = beats.getOrNull(first)
        // Only this paragraph's beats come after index first, so the check cannot see later
        // paragraphs.
        if (leadBeat != null && !leadBeat.big && leadBeat.words.any { it.w.id !in figureIds } &&
            beats.drop(first + 1).any { it.big }) leadBeat.leadsIn = true
        // words[0] exists because push drops empty beats.
        for (b in first..<beats.size) if (beats[b].words[0].w.id in weakHead) {
            if (beats.getOrNull(b + 1)?.big == true) beats[b].leadsIn = true
        }
        if (dense) for (b in first..<beats.size) beats[b].dense = true
        // A small word followed by one plain word makes a bow beat.
        if (!manual && latinScript) for (b in first..<beats.size) {
            val beat = beats[b]
            if (!beat.big && beat.words.size == 2 && beat.words[0].small &&
                !beat.words[1].small && !beat.words[1].big) beat.bow = true
        }
    }
    return beats
}

// DP run splitter: the fewest groups of at most max words, near-equal in size,
// preferring cuts after clause or sentence ends and avoiding cuts after words
// that don't end a thought.
fun splitRun(run: List<PulseWord>, max: Int, hinglish: Boolean): List<List<PulseWord>> {
    val n = run.size
    if (n == 0) return emptyList()
    if (n <= max) return listOf(run.toList())
    // Uses the fewest groups possible: 7 words at max 3 gives k = 3 and a target size of 7/3 ≈
    // 2.33.
    val k = ceil(n.toDouble() / max).toInt()
    val size = n.toDouble() / k
    val INF = Double.POSITIVE_INFINITY
    val cost = Array(n + 1) { DoubleArray(k + 1) { INF } }
    val back = Array(n + 1) { IntArray(k + 1) { -1 } }
    cost[0][0] = 0.0
    for (i in 1..n) for (j in 1..k) for (len in 1..max) {
        if (len > i) break
        val prev = i - len
        if (cost[prev][j - 1] == INF) continue
        // The last word of each group is scored as a cut point. The final group ends the run, so
        // its cut costs nothing.
        val boundary = if (i < n) endCost(run, hinglish, i - 1) else 0.0
        // Each group costs its squared distance from the target size. The -0.01*len*j term breaks
        // ties toward longer groups later in the run, so 7 words at max 3 split 2-2-3 rather than
        // 3-2-2.
        val c = cost[prev][j - 1] + (len - size) * (len - size) + boundary - len * 0.01 * j
        // Only a strictly lower cost replaces the entry, so on a tie the shortest length tried
        // first is kept.
        if (c < cost[i][j] - 1e-9) { cost[i][j] = c; back[i][j] = prev }
    }
    val out = ArrayList<List<PulseWord>>()
    var i = n
    var j = k
    // Walks the back pointers from (n, k), prepending so groups come out in order. (n, k) is
    // always reachable because k groups of 1..max words can cover n.
    while (j > 0) { val prev = back[i][j]; out.add(0, run.subList(prev, i).toList()); i = prev; j-- }
    return out
}

private fun endCost(list: List<PulseWord>, hinglish: Boolean, i: Int): Double {
    val t = list[i].w.text
    // Cutting after punctuation earns a bonus of -0.3. Cutting after a word that must not end a
    // thought costs 0.6.
    if (CLAUSE_END.containsMatchIn(t) || SENTENCE_END.containsMatchIn(t)) return -0.3
    return if (noEndAfter(t, WordClassOpts(hinglish))) 0.6 else 0.0
}

private fun makeBeat(index: Int, para: Int, ws: List<PulseWord>, all: List<CleanWord>): Beat {
    val r0 = ws[0]
    // Looks back in the whole kept list, so a beat starts a sentence after a sentence end in an
    // earlier paragraph, or at the first word overall.
    val prev = all.getOrNull(r0.k - 1)
    return Beat(
        index, para, ws,
        r0.w.start,
        ws.maxOf { it.w.start },
        ws.maxOf { it.w.end },
        ws.size == 1 && ws[0].big,
        prev == null || SENTENCE_END.containsMatchIn(prev.text),
    )
}
