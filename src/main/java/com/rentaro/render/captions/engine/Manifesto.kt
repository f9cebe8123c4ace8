package com.rentaro.render.captions.engine

import kotlin.math.max
import kotlin.math.min

/** The shared kinetic-caption manifesto. It owns the *deterministic design
 *  decisions* — the role pattern, the emphasis picks, the arrangement, the
 *  writing turn — as PURE functions of (words, seed). */
object Manifesto {

    // ── the tunables ─────────────────────────────────────────────────────
    const val TIE = 0.75
    const val VARY = 2.0
    const val script = 1.42f
    const val scriptFrac = 1.0f
    const val heroPx = 58f
    const val heroWidth = 2.22f
    const val heroMin = 0.62f
    const val leadPitch = 1.06f
    const val opener = 0.95f
    const val scriptShift = -0.06f
    const val mirrorShift = 0.06f
    const val indicScript = 0.5f
    const val lead = 0.33f
    const val trail = 0.36f
    const val tail = 0.33f

    // ── the space contract ───────────────────────────────────────────────
    const val leadGap = 0.052f

    const val tailGap = 0.070f

    const val trailGap = 0.063f

    const val besideGap = 0.080f

    const val rowFrac = 0.94f

    // ── the writing turn ─────────────────────────────────────────────────
    const val fadeMs = 160f

    const val sweepAt = 0.36f

    const val openerAt = 0.30f

    const val openerRise = 0.86f

    const val sweepDrop = 0.60f

    const val tiltDrop = 0.46f

    const val tiltDeg = -7f

    const val scriptDrop = 0.50f

    const val MIN_ENTER_MS = 40f

    // ── the side-by-side moment ──────────────────────────────────────────
    const val besideMin = 0.20f

    const val besideMax = 0.50f

    // ── the seven arrangements ───────────────────────────────────────────
    val ARRANGEMENTS: List<String> = listOf(
        "classic", "mirror", "centre", "beside", "raised", "tilt", "sweep")

    /** Function words — articles, conjunctions, prepositions, pronouns,
     *  auxiliaries, fillers — in English, romanised Hindi/Urdu and Hindi. */
    private val STOP = setOf("the", "a", "an", "and", "or", "but", "so", "then", "that", "this", "these", "those", "of", "to", "in", "on", "at", "for", "with", "as", "by", "is", "it", "its", "it's", "be", "are", "was", "were", "am", "been", "being", "i", "i'm", "i'll", "i've", "i'd", "you", "you're", "you'll", "you've", "he", "she", "we", "we're", "we'll", "they", "they're", "they'll", "my", "your", "our", "their", "his", "me", "him", "her", "us", "them", "do", "does", "did", "have", "has", "had", "will", "would", "can", "could", "should", "shall", "may", "might", "must", "yes", "if", "up", "out", "from", "into", "over", "about", "than", "just", "very", "really", "also", "too", "here", "there", "what", "when", "where", "who", "how", "why", "which", "all", "some", "any", "more", "most", "much", "many", "because", "while", "that's", "there's", "what's", "let's", "let", "gonna", "wanna", "gotta", "like", "um", "uh", "oh", "okay", "ok",
        "get", "got", "go", "one", "own",
        "hai", "hain", "tha", "thi", "ho", "ka", "ki", "ke", "ko", "ne", "se", "mein", "par", "pe", "aur", "ya", "toh", "bhi", "yeh", "ye", "wo", "woh", "kya", "ek", "koi", "kuch", "aap", "hum", "tum", "main", "mera", "meri",
        "है", "हैं", "था", "थी", "का", "की", "के", "को", "ने", "से", "में", "पर", "और", "या", "तो", "भी", "यह", "ये", "वो")

    /** Negations — kept apart from the stopwords so they still score as
     *  meaningful words. */
    private val NEG = setOf("not", "no", "never", "nothing", "none", "nobody", "nowhere", "neither", "nor", "cannot", "can't", "won't", "don't", "didn't", "doesn't", "isn't", "aren't", "wasn't", "weren't", "haven't", "hasn't", "shouldn't", "wouldn't", "couldn't", "ain't", "nahi", "nahin", "mat", "नहीं", "मत")

    // Tokens carry punctuation and mixed case, so class membership is tested
    // on this clean form: lowercase, keeping only letters, digits, marks,
    // apostrophes and asterisks, with outer apostrophes trimmed.
    private val NOT_KEPT = Regex("[^\\p{L}\\p{N}\\p{M}'*]")

    /**
     * A right single quote is normalised first, so "don’t" matches "don't" in NEG.
     */
    fun clean(text: String): String = text.replace('’', '\'').lowercase()
        .replace(NOT_KEPT, "").trim('\'')

    // Code-point count of the clean form, not UTF-16 units.
    private fun len(text: String): Int {
        val c = clean(text)
        return c.codePointCount(0, c.length)
    }

    /** The three-way emphasis class — a negation wins over a stopword. */
    enum class Cls { NEG, STOP, CONTENT }

    fun cls(text: String): Cls = when {
        clean(text) in NEG -> Cls.NEG
        // A token that cleans to empty, i.e. only punctuation, counts as a stopword.
        clean(text).isEmpty() || clean(text) in STOP -> Cls.STOP
        else -> Cls.CONTENT
    }

    // ── the role pattern ─────────────────────────────────────────────────
    /** Over N words: the patterns the ensemble considers — Lead*+Hero+
     *  Trail(0..2)+Script(0..1), Lead*+Hero+Tail(2+), and for 2..4 words the
     *  opener Opener+Hero+Trail*. A single word is Hero or Script. */
    fun patterns(n: Int): MutableList<String> {
        if (n <= 0) return mutableListOf()
        if (n == 1) return mutableListOf("H", "S")
        val out = mutableListOf<String>()
        // Script-ending patterns are listed first. That order survives into `near`, so it affects
        // which pattern a seed selects.
        for (sc in intArrayOf(1, 0)) {           // script words: one, else none
            val trails = 2                       // 0..2 trail words past hero
            for (tr in 0..trails) {
                val lead = (n - 1) - tr - sc
                if (lead >= 0) out += "L".repeat(lead) + "H" + "T".repeat(tr) + "S".repeat(sc)
            }
        }
        // Tail patterns place 2 to n-1 words after the hero.
        for (sp in n - 1 downTo 2) out += "L".repeat(n - 1 - sp) + "H" + "B".repeat(sp)
        if (n in 2..4) out += "OH" + "T".repeat(n - 2) // the opening thought
        return out
    }

    private fun roleOf(c: Char): Role = when (c) {
        'L' -> Role.LEAD
        'H' -> Role.HERO
        'T' -> Role.TRAIL
        'S' -> Role.SCRIPT
        'B' -> Role.TAIL
        else -> Role.OPENER
    }

    private fun heroScore(w: Word, i: Int, n: Int): Double {
        if (w.emph) return 100.0; if (w.script) return -100.0
        val c = cls(w.text); val len = len(w.text)
        var s = when {
            c == Cls.CONTENT -> 5.0 + min(len, 8) / 8.0
            c == Cls.NEG     -> 4.5
            len >= 4         -> 0.5
            else             -> 0.0
        }
        // Short non-negation words are pushed far below content. Example: content "go" gives 5 +
        // 2/8 - 6 = -0.75.
        if (len <= 2 && c != Cls.NEG) s -= 6.0
        if (len > 10) s -= (len - 10) * 0.4
        // Position bonus of up to 0.5. Example: "amazing" at index 2 of 5 gives 5 + 7/8 + 0.25 =
        // 6.125.
        if (n > 1) s += i.toDouble() / (n - 1) * 0.5
        return s
    }

    private fun scriptScore(w: Word, n: Int): Double {
        // An unmarked single word never becomes script.
        if (w.script) return 100.0; if (w.emph) return -100.0; if (n == 1) return -100.0
        val c = cls(w.text); val len = len(w.text)
        if (c == Cls.STOP) return -3.0
        if (c == Cls.NEG)  return 1.0
        return 6.0 + (if (len in 3..9) 1.0 else 0.0) - (if (len > 11) (len - 11) * 0.5 else 0.0)
    }

    private fun trailScore(w: Word, k: Int): Double {
        if (w.emph || w.script) return -100.0
        // k counts trail words placed so far, so the penalty applies from the third trail word on.
        val pen = if (k >= 2) -1.5 else 0.0
        val c = cls(w.text); val len = len(w.text)
        return when {
            c != Cls.CONTENT -> 1.0 + pen
            len <= 4         -> -2.0 + pen
            else             -> -3.0 + pen
        }
    }

    private fun tailScore(w: Word): Double {
        if (w.emph || w.script) return -100.0
        val c = cls(w.text); val len = len(w.text)
        return when {
            c != Cls.CONTENT -> 0.6
            len <= 6         -> -0.3
            else             -> -0.8
        }
    }

    private fun openerScore(w: Word): Double {
        if (w.emph) return -100.0; if (w.script) return 100.0
        val c = cls(w.text); val len = len(w.text)
        if (c == Cls.STOP) return -5.0
        if (c == Cls.NEG)  return 1.5
        return 2.0 + (if (len in 3..9) 0.5 else 0.0)
    }

    private fun leadScore(w: Word): Double {
        if (w.emph || w.script) return -100.0
        return 0.0
    }

    /** The composite score of a role pattern: the sum of the per-word role
     *  scores. A hero scores slightly higher the later it sits; trail words
     *  from the third on are penalised. Per-word scores of ±100 are
     *  "must-role" / "never" votes, so an honoured mark outweighs any
     *  combination. */
    fun score(words: List<Word>, pattern: String): Double {
        // Every generated pattern is exactly words.size long; a shorter one would make pattern[i]
        // throw.
        val n = words.size; var t = 0.0; var trail = 0
        for ((i, w) in words.withIndex()) {
            t += when (pattern[i]) {
                'H' -> heroScore(w, i, n)
                'S' -> scriptScore(w, n)
                'T' -> trailScore(w, trail++)
                'B' -> tailScore(w)
                'O' -> openerScore(w)
                else -> leadScore(w)
            }
        }
        return t
    }

    /** Pre-pass: keeps only the first script mark and the first emphasis mark
     *  before it as flags; any other mark is dropped, so its word renders
     *  plain. Pure. */
    private fun honouredMarks(words: List<Word>): List<Word> {
        val org = words.indexOfFirst { it.script }
        // An emphasis mark counts only when it comes before the honoured script word.
        val hero = words.indices.firstOrNull { words[it].emph && (org < 0 || it < org) } ?: -1
        return words.mapIndexed { i, w -> Word(w.text, emph = i == hero, script = i == org) }
    }

    /** Honoured-SCRIPT patterns: the leading words descend into the hero,
     *  the honoured tail STAYS whole and last — L*HT*S+. */
    private fun scriptRunPatterns(n: Int, org: Int): MutableList<String> {
        val sl = n - org
        // Here org is 0: the script mark is on the first word, so the whole line is script.
        if (org <= 0) return mutableListOf("S".repeat(n))
        return (0..(org - 1)).map { tr ->
            "L".repeat((org - 1) - tr) + "H" + "T".repeat(tr) + "S".repeat(sl) // ALWAYS S-terminal
        }.toMutableList()
    }

    // ── deterministic seeded picks ───────────────────────────────────────
    /** 32-bit FNV-1a over UTF-16 code units — UNSIGNED result. */
    fun seedHash(seed: String): Long {
        var h = 0x811c9dc5.toInt()
        for (ch in seed) h = (h xor ch.code) * 0x01000193
        // The Int multiply above wraps modulo 2^32, as 32-bit FNV-1a needs. The mask makes the
        // result non-negative, so callers can take `%` of it directly.
        return h.toLong() and 0xffffffffL
    }

    // Seeded Fisher-Yates shuffle of the arrangements: an FNV-1a seed, then
    // a 32-bit integer hash mix per step.
    private fun shuffled(seed: String): MutableList<String> {
        val list = ARRANGEMENTS.toMutableList()
        // A zero state would stay zero forever, because the mix below maps 0 to 0, so it is bumped
        // to 1.
        var s = seedHash(seed).toInt(); if (s == 0) s = 1
        fun next(): Int {
            val m = ((s ushr 15) xor s) * 739982445 xor ((s xor (s ushr 12)) * 695872825)
            s = (m ushr 15) xor m
            return s
        }
        for (i in list.size - 1 downTo 1) {
            // The draw is masked to unsigned before the modulo so that a negative Int can never
            // give a negative index. This keeps j within 0..i.
            val j = ((next().toLong() and 0xffffffffL) % (i + 1)).toInt() // u32 modulo
            val tmp = list[i]; list[i] = list[j]; list[j] = tmp
        }
        return list
    }

    private fun arrangementPick(size: Int, bag: List<String>, startCursor: Int,
                                ok: (String) -> Boolean, last: String?): String? {
        var fallback: String? = null
        for (i in 0 until size) {
            val a = bag[(startCursor + i) % size]
            // A fitting arrangement equal to `last` is kept only as a fallback, so a repeat is
            // used only when nothing else fits.
            if (ok(a)) { if (a != last) return a; if (fallback == null) fallback = a }
        }
        return fallback
    }

    /** Does this arrangement make sense for THIS line's pattern? */
    fun arrangementFits(arr: String, pattern: String): Boolean {
        val lead = pattern.count { it == 'L' }
        val trail = pattern.count { it == 'T' }
        val script = 'S' in pattern
        val tail = 'B' in pattern
        val opener = 'O' in pattern
        return when (arr) {
            "mirror" -> !opener && !tail && (lead > 0 || trail > 0)
            "centre" -> !opener && (lead > 0 || tail || (script && trail > 0))
            "beside" -> !opener && !tail && lead >= 2
            "raised" -> trail in 1..2
            "tilt" -> script && !opener
            "sweep" -> script && !opener && trail <= 1
            "classic" -> true
            else -> false
        }
    }

    /** Lays out one caption line: honours the marks, scores every candidate
     *  role pattern, picks among the near-best by seed and chooses the
     *  arrangement. */
    fun layout(input: List<Word>, seed0: String, o: Options): Layout {
        // A shuffle of 0 leaves both seeds unchanged; any other value salts the line seed and the
        // video seed alike.
        val salt = if (o.shuffle > 0) "#${o.shuffle}" else ""
        val seed = seed0 + salt
        val videoSeed = o.videoSeed + salt
        // plainOnly holds when not varying or when referenceOnly is set.
        val plainOnly = !(o.vary && !o.referenceOnly) // no tail or opener patterns
        val words = honouredMarks(input)
        val n = words.size
        val org = words.indexOfFirst { it.script }
        // A script mark on the last word falls through to patterns(n), whose S-terminal candidates
        // already end with it.
        val candidates = if (org >= 0 && org < n - 1) scriptRunPatterns(n, org) else patterns(n)
        if (candidates.isEmpty()) return Layout("", emptyList(), -1, -1, "classic")
        val hero = words.indexOfFirst { it.emph }
        // An honoured hero that no candidate places: add the patterns that do.
        if (hero >= 0 && (org < 0 || org == n - 1) && candidates.none {
                it[hero] == 'H' && (org < 0 || it[org] == 'S') && (!plainOnly || ('B' !in it && 'O' !in it))
            }) {
            for (sc in intArrayOf(1, 0)) {
                val tr = n - 1 - hero - sc
                if (tr >= 0) candidates += "L".repeat(hero) + "H" + "T".repeat(tr) + "S".repeat(sc)
            }
        }
        val scored = candidates
            .filter { !plainOnly || ('B' !in it && 'O' !in it) }
            .map { it to score(words, it) }
        // scored is never empty, since every candidate list holds at least one pattern with
        // neither B nor O.
        val top = scored.maxOf { it.second }
        val marked = words.any { it.emph || it.script }
        // A marked line takes only the top score, since its marks already decided the roles.
        // Otherwise patterns within 0.75 of the best, or 2.0 when varying, stay eligible.
        val slack = if (marked) 0.0 else if (o.vary) VARY else TIE
        val near = scored.filter { it.second >= top - slack }.map { it.first }
        // Near-best patterns keep candidate order, so the same seed always picks the same pattern
        // for the same words and options.
        val pattern = if (near.size > 1) near[(seedHash(seed) % near.size).toInt()] else near[0]
        val roles = pattern.map { roleOf(it) }
        val fixed = o.fixed
        // A fixed arrangement is used only if it fits the pattern; `allowed` is not applied to it.
        val arr = if (fixed != null && arrangementFits(fixed, pattern)) fixed
            else if (o.vary) arrangement(pattern, seed, o, videoSeed) else "classic"
        return Layout(pattern, roles, roles.indexOf(Role.HERO), roles.indexOf(Role.SCRIPT), arr)
    }

    private fun arrangementOkFor(o: Options, pattern: String): (String) -> Boolean = { a ->
        arrangementFits(a, pattern) && (o.allowed == null || a in o.allowed)
    }

    /** Picks the line's arrangement among those fitting its pattern: from the
     *  per-video shuffle bag when [Options.index] ≥ 0, else by a seeded hash. */
    private fun arrangement(pattern: String, seed: String, o: Options, videoSeed: String): String {
        val agrees = arrangementOkFor(o, pattern)
        val fitting = ARRANGEMENTS.filter(agrees)
        // With zero or one fit the bag is skipped. Zero fits is possible only when `allowed`
        // excludes everything that fits, and then the result is "classic".
        if (fitting.size <= 1) return fitting.firstOrNull() ?: "classic"
        val i = o.index
        if (i >= 0) {
            val size = ARRANGEMENTS.size; val cursor = i % size
            // The bag is reshuffled every seven lines, because i / size enters its seed.
            val bag = shuffled("$videoSeed:${i / size}")
            var last: String? = null // replays the bag's earlier picks to find the previous one
            // The replay runs only when bagBefore holds exactly the earlier lines of this bag
            // round. Without it the previous pick is unknown and no repeat is avoided.
            if (o.bagBefore != null && o.bagBefore.size == cursor) {
                for ((j, a) in o.bagBefore.withIndex()) {
                    // Each earlier line is replayed with its own pattern's fit test, so `last`
                    // ends as the arrangement that line got from the bag.
                    last = arrangementPick(size, bag, j, arrangementOkFor(o, a), last) ?: "classic"
                }
            }
            arrangementPick(size, bag, cursor, agrees, last)?.let { return it }
        }
        // No bag index, or nothing fitting in the bag: a seeded pick.
        return fitting[(seedHash("$seed:arr") % fitting.size).toInt()]
    }

    /** The case-contract render string for a revealed word. A per-token case
     *  override WINS over the role heuristic. */
    fun shown(text: String, role: Role, own: String? = null): String {
        // Trailing , . ; : are stripped; a word made only of them keeps its original text.
        val t = text.replace(Regex("[,.;:]+$"), "").ifEmpty { text }
        when (own) {
            "upper" -> return t.uppercase()
            "lower" -> return t.lowercase()
            "capitalize" -> return t.substring(0, 1).uppercase() + t.substring(1)
            else -> {} // any other override falls through to the role's case
        }
        return when (role) {
            Role.HERO -> when {
                cls(t) == Cls.CONTENT -> t.uppercase()
                // A non-content hero is lowercased, except a bare "i", which stays as typed.
                clean(t) != "i" -> t.lowercase()
                else -> t
            }
            Role.SCRIPT, Role.OPENER -> t.substring(0, 1).uppercase() + t.substring(1).lowercase()
            else -> t
        }
    }

    // ── the writing turn ─────────────────────────────────────────────────

    /** The write window: it starts with the entrance at half [len] and ends
     *  at the word end (at least onset + [len]), capped at 2.4 × [len] past
     *  the start; never shorter than MIN_ENTER_MS. */
    fun writeSpan(onset: Double, end: Double, len: Double, winStart: Double?): Pair<Double, Double> {
        // Example: onset 1000, end 1300, len 200, no window. draw0 = 900, drawEnd = min(1300, 480
        // + 900) = 1300, so the span is 400.
        val draw0 = entranceSpan(onset, len * 0.5, winStart).first
        val drawEnd = min(end.coerceAtLeast(onset + len), len * 2.4 + draw0)
        // 40.0 matches MIN_ENTER_MS.
        val drawSpan = (drawEnd - draw0).coerceAtLeast(40.0)
        return draw0 to drawSpan
    }

    /** The entrance window: it opens [len] before the onset, but not before
     *  [winStart] (nor after the onset); never shorter than MIN_ENTER_MS. */
    fun entranceSpan(onset: Double, len: Double, winStart: Double?): Pair<Double, Double> {
        var start = onset - len
        // The start is clamped to winStart but never past the onset. Example: onset 500, winStart
        // 600 gives start 500, span 0, raised to 40.
        if (winStart != null && start < winStart) start = min(winStart, onset)
        return start to max(MIN_ENTER_MS.toDouble(), onset - start)
    }

    /** The hero's pixel size: [nominal] shrunk so the ink fits heroWidth em,
     *  never below heroMin of it. */
    fun heroPxFor(nominal: Float, inkEm: Float): Float {
        // This also catches NaN, zero and negative ink widths.
        if (!(inkEm > 0f)) return nominal
        // Example: nominal 58, inkEm 3 gives 2.22 × 58 / 3 ≈ 42.9. That is above the floor of 0.62
        // × 58 ≈ 36, so 42.9 is used.
        return max(heroMin * nominal, min(nominal, heroWidth * nominal / inkEm))
    }

    /** Balanced lead wrapping: one row if it fits, else the two-row split
     *  MINIMISING the wider row (ties to the earlier break), else the best
     *  three-row split. Returns the row start indices. Pure; needs no font. */
    fun leadLines(widths: List<Float>, space: Float, maxW: Float): List<Int> {
        val n = widths.size
        if (n == 0) return emptyList()
        fun row(a: Int, b: Int) = widths.subList(a, b).sum() + space * max(0, b - a - 1)
        // A single word stays on one row even when it is wider than maxW.
        if (row(0, n) <= maxW || n == 1) return listOf(0)
        var best = listOf(0)
        var bestWorst = row(0, n)
        for (b in 1 until n) {
            val worst = max(row(0, b), row(b, n))
            // Strict < keeps the earlier break on ties.
            if (worst < bestWorst) { bestWorst = worst; best = listOf(0, b) }
        }
        // Fewer than three words cannot form three rows.
        if (bestWorst <= maxW || n < 3) return best
        for (b in 1 until n - 1) for (c in b + 1 until n) {
            val worst = max(row(0, b), max(row(b, c), row(c, n)))
            if (worst < bestWorst) {
                bestWorst = worst
                best = listOf(0, b, c)
            }
        }
        return best
    }

    /** Balanced row breaking: two rows when [k] is 2 or there are two words,
     *  else three rows — the split minimising the widest row, ties to the
     *  earlier break. Returns the row start indices. */
    fun breakRows(widths: List<Float>, space: Float, k: Int): List<Int> {
        val n = widths.size
        if (n <= 1 || k <= 1) return listOf(0)
        fun row(a: Int, b: Int) = widths.subList(a, b).sum() + space * max(0, b - a - 1)
        var bestWorst = Float.MAX_VALUE
        // Two words always get two rows, whatever k is.
        if (k == 2 || n == 2) {
            var best = listOf(0, 1)
            for (b in 1 until n) {
                val worst = max(row(0, b), row(b, n))
                if (worst < bestWorst) { bestWorst = worst; best = listOf(0, b) }
            }
            return best
        }
        // This is a placeholder for n ≥ 3; the first split always replaces it, since bestWorst
        // starts at Float.MAX_VALUE.
        var best = listOf(0, 1, 2)
        for (b in 1 until n - 1) for (c in b + 1 until n) {
            val worst = max(row(0, b), max(row(b, c), row(c, n)))
            if (worst < bestWorst) {
                bestWorst = worst
                best = listOf(0, b, c)
            }
        }
        return best
    }

    /** The chosen role pattern of a line, its roles and its arrangement. */
    class Layout(
        val pattern: String,
        val roles: List<Role>,
        val heroIdx: Int,
        val scriptIdx: Int,
        val arrangement: String,
    )

    /** Per-line layout options; [index] ≥ 0 selects the shuffle-bag path. */
    class Options(
        val vary: Boolean = true,
        val index: Int = -1,
        val videoSeed: String = "",
        val referenceOnly: Boolean = false,
        val allowed: List<String>? = null,
        val fixed: String? = null,
        val shuffle: Int = 0,
        val bagBefore: List<String>? = null,
    )

    enum class Role { LEAD, HERO, TRAIL, SCRIPT, TAIL, OPENER }

    /** One caption word with its honoured emphasis/script marks. */
    class Word(val text: String, val emph: Boolean = false, val script: Boolean = false)
}
