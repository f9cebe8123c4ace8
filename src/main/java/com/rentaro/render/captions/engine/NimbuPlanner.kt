/*
 * Turns captions, each a list of timed words, into a Plan that gives every caption one on-screen
 * mode and lists its effects. plan() wraps each word in a Read, which takes its flags and icon
 * from one shared Lex that getLex builds lazily on first use. The passes then run in a fixed
 * order: tiles, cards, chat, then lockups. Cards, chat and lockups only act on captions whose mode
 * the earlier passes left as LOCKUP, and recs and flashes read the modes that have been settled by
 * then. Cooldown values carry from one caption to the next in list order, so captions are expected
 * in ascending time.
 */
package com.rentaro.render.captions.engine

import kotlin.math.ceil

/**
 * Nimbu's pure planning logic: turns timed caption words into a [Plan], reading the
 * lexicon in [NimbuData]. There is no randomness, so the same words always give the
 * same plan.
 */
object NimbuPlanner {

    // ── public constants ──────────────────────────────────────────────────────
    const val CHAT_AVATAR = "bust-in-silhouette"
    /**
     * Slug given to a tile item whose word has no icon of its own.
     */
    const val TILE_FALLBACK = "check-mark-button"
    /**
     * Used for a card when no content word in the question has an icon. It is picked by the
     * caption's position in its stack, so positions 0, 1, 2 and 3 give warning, cross-mark,
     * red-question-mark and then warning again.
     */
    val CARD_ICONS = listOf("warning", "cross-mark", "red-question-mark")

    // ── timing + layout constants ─────────────────────────────────────────────
    private const val LIST_GAP_MS = 950.0
    /**
     * The shortest time between the start of one feeling word that got a bubble and the start of
     * the next one.
     */
    private const val BUBBLE_COOLDOWN_MS = 6000.0
    /**
     * The shortest time between the start of the word behind one fly or combo and the start of the
     * next.
     */
    private const val FLY_COOLDOWN_MS = 2500.0
    /**
     * A fly skips any icon used within this many ms. A combo is skipped only when both of its
     * icons were used that recently.
     */
    private const val SAME_ICON_MS = 20000.0
    /**
     * A new rec has to start at least this long after the end time of the previous rec.
     */
    private const val REC_COOLDOWN_MS = 15000.0
    /**
     * Caps how far a rec may reach past its start. Captions stop joining once their end passes
     * start + 6500, and the end itself is capped at start + 6800.
     */
    private const val REC_MAX_MS = 6500.0
    /**
     * A silence at least this long after a caption counts as the end of a sentence.
     */
    private const val SENTENCE_GAP_MS = 600.0
    /**
     * The shortest time between the starts of two chat words.
     */
    private const val CHAT_COOLDOWN_MS = 20000.0
    /**
     * The least time a closing word must be held before it can become a chat word.
     */
    private const val CHAT_HOLD_MS = 650.0
    /**
     * Tile i lands on page i / 3, slot i % 3, so the fifth item (i = 4) goes to page 1, slot 1.
     */
    private const val TILES_PER_PAGE = 3
    private const val CARDS_PER_PAGE = 3
    /**
     * Stands in for the next caption's start when there is no next caption or it is empty.
     */
    private const val INF = Double.POSITIVE_INFINITY
    private const val VIRAMAS = ""

    /** Icons a fly only uses when no other candidate is left. */
    private val WHEN_ICONS = setOf(
        "calendar", "spiral-calendar", "tear-off-calendar",
        "stopwatch", "alarm-clock", "",
        "sunrise", "crescent-moon",
    )

    /** Calendar icons earn no icon bonus when scoring a hero. */
    private val CALENDAR_ICONS = setOf("calendar", "spiral-calendar", "tear-off-calendar")

    /** Words that may stand beside an IS relation in a combo gap. */
    private val IS_FILLER = setOf(
        "the", "", "", "your", "", "our", "their", "real", "new",
    )

    /** Icon groups whose names are never used as word icons. */
    private val QUIET = setOf("Symbols", "Component", "Flags")

    // ── regexes ───────────────────────────────────────────────────────────────
    private val CLOSES = "".toRegex()
    /**
     * A word whose trimmed text matches this ends a clause. It hides a negator from a hero it
     * stands between, and it blocks a combo that would span it.
     */
    private val CLAUSE_END = "".toRegex()
    /**
     * Only tested on words that hold a number, where a match adds 2 to the hero score.
     */
    private val AMOUNT_MONEY = "".toRegex(RegexOption.IGNORE_CASE)
    /**
     * A match in the closing word counts as held for chat, even when the word is shorter than
     * CHAT_HOLD_MS.
     */
    private val HELD_DOTS = "".toRegex()
    /**
     * Removed from a word's text to make the label of its tile.
     */
    private val TRAIL_PUNCT = "".toRegex()

    /** Plain string order for the icon list. */
    private val JS_ORDER = Comparator<String> { a, b -> a.compareTo(b) }

    // ── the lexicon — built once, lazily, from the vendored data ──────────────
    @Volatile
    private var lexRef: Lex? = null
    /**
     * Double-checked locking. The volatile read skips the lock once the Lex is built, and the
     * second check inside the lock keeps it from being built twice.
     */
    private fun getLex(): Lex =
        lexRef ?: synchronized(this) { lexRef ?: Lex(NimbuData.data).also { lexRef = it } }

    /** Suffix-stripped variants of a key, tried when the key itself has no icon. */
    private fun stems(k: String): List<String> {
        // Each rule adds its own candidates, so a word can yield several. iconFor takes the first
        // one that hits, so the order of these lines sets which stem wins.
        val b = ArrayList<String>(4)
        if (k.length > 4 && k.endsWith("")) b.add(k.dropLast(3) + "")
        if (k.length > 3 && k.endsWith("")) b.add(k.dropLast(2))
        // Words ending in "ss" never lose their last character here.
        if (k.length > 3 && k.endsWith("") && !k.endsWith("ss")) b.add(k.dropLast(1))
        if (k.length > 5 && k.endsWith("")) {
            b.add(k.dropLast(3)); b.add(k.dropLast(3) + "")
        }
        if (k.length > 4 && k.endsWith("")) {
            b.add(k.dropLast(2)); b.add(k.dropLast(1))
        }
        return b
    }

    /**
     * Icon slug for one word: direct lookups first, then stems for Latin words, then
     * icon names. Words in other scripts fall back to matching a known key as prefix.
     */
    fun iconFor(text: String): String? {
        val lx = getLex()
        // Every lexicon key was normalized the same way, so lookups only match after this step. An
        // empty result, or a word on the no-icon list, stops at once.
        val t = NimbuData.norm(text)
        if (t.isEmpty() || lx.noIcon.contains(t)) return null
        // Keys from the topic-style sources take priority over the shared icon words.
        lx.nicon[t]?.let { return it }
        lx.shared[t]?.let { return it }
        val latin = NimbuData.latinStart(t)
        if (latin) {
            // a stemmed hit still respects the no-icon list for that stem
            for (s in stems(t)) {
                val hit = lx.nicon[s] ?: lx.shared[s]
                if (hit != null && !lx.noIcon.contains(s)) return hit
            }
        }
        // The stop list is checked only after the direct and stem lookups. A stop word listed in
        // those tables still gets its icon, and only the name lookup below is blocked for it.
        if (lx.stop.contains(t)) return null
        // Latin words never reach the prefix match. After a miss on the word and its stems they
        // get no icon.
        if (latin) {
            lx.names[t]?.let { return it }
            for (s in stems(t)) lx.names[s]?.let { return it }
            return null
        }
        // Works in code points, so characters outside the BMP count as one unit. The list is
        // sorted longest prefix first, so the first match is the longest one.
        val codes = NimbuData.codePoints(t)
        val n = codes.size
        for ((p, icon) in lx.suffixed) {
            val rest = n - p.size
            // The word must run 1 to 4 code points past the prefix, or 1 to 7 when the prefix has
            // five or more. A 5-code-point prefix matches words of 6 to 12, and a 4-code-point
            // prefix matches words of 5 to 8. An exact-length match is skipped.
            if (rest <= 0 || rest > (if (p.size >= 5) 7 else 4)) continue
            if (startsWith(codes, p)) return icon
        }
        return null
    }

    private fun startsWith(a: IntArray, p: IntArray): Boolean {
        // A prefix longer than the word can never match, and this guard also keeps the index loop
        // below in bounds.
        if (p.size > a.size) return false
        for (i in p.indices) if (a[i] != p[i]) return false
        return true
    }

    /** Icon for the word pair "a b", retrying with stems of b. Null when there is none. */
    private fun pairIcon(aRaw: String, bRaw: String): String? {
        // The keys in the pair table are two normalized words joined by one space, so both inputs
        // are normalized the same way before the lookup.
        val a = NimbuData.norm(aRaw)
        val b = NimbuData.norm(bRaw)
        if (a.isEmpty() || b.isEmpty()) return null
        getLex().pairs["$a $b"]?.let { return it }
        // Only the second word is stemmed. The first word must match as it stands.
        for (s in stems(b)) getLex().pairs["$a $s"]?.let { return it }
        return null
    }

    /** Line drawing parts for an icon slug, if it has any. */
    fun lineIconOf(slug: String): List<Pair<String, Map<String, String>>>? =
        getLex().lines[slug] ?: getLex().sharedLines[slug]

    // ── the lexicon, keyed by normalized words ────────────────────────────────
    internal class Lex(d: NimbuData.Data) {
        /**
         * Every set and map is keyed by NimbuData.norm, which is also applied to words at lookup
         * time.
         */
        val stop: Set<String> = d.stop
        val noCutAfter: Set<String> = d.noCutAfter
        val englishOpeners: Set<String> = d.englishOpeners
        val neg: HashSet<String> = keySet(d.negative)
        val question: HashSet<String> = keySet(d.questionOpeners)
        val tags: HashSet<String> = keySet(d.tagQuestions)
        val camera: HashSet<String> = keySet(d.camera)
        val join: HashSet<String> = keySet(d.listJoiners)
        val pronoun: HashSet<String> = keySet(d.heroPronouns)
        val plain: HashSet<String> = keySet(d.plainVerbs)
        val nstop: HashSet<String> = keySet(d.nativeStop)
        /**
         * When a word appears under several feelings, the first feeling that lists it keeps it.
         */
        val feel: HashMap<String, String> = HashMap<String, String>().also { m ->
            for ((key, words) in d.feelings) for (s in words) {
                val k = NimbuData.norm(s)
                if (!m.containsKey(k)) m[k] = key
            }
        }
        /**
         * Each data group is matched to the Relation with the same key, and first() throws
         * NoSuchElementException when no entry has that key. A word that normalizes to empty is
         * stored under its raw text, which is why the combo search also tries the raw trimmed
         * text.
         */
        val relation: HashMap<String, Relation> = HashMap<String, Relation>().also { m ->
            for ((key, words) in d.relationWords) {
                val rel = Relation.entries.first { it.key == key }
                for (s in words) m[NimbuData.norm(s).ifEmpty { s }] = rel
            }
        }
        /**
         * The order of the sources sets priority, because the first source to list a word keeps
         * it. Underscores become spaces before normalizing. Insertion order is kept, and the
         * prefix list below iterates in that order.
         */
        val nicon: LinkedHashMap<String, String> = LinkedHashMap<String, String>().also { m ->
            for (src in listOf(d.topics, d.more, d.nimbuIconWords, d.nimbuLoanwords)) {
                for ((key, words) in src) for (s in words) {
                    val k = NimbuData.norm(s.replace('_', ' '))
                    if (!m.containsKey(k)) m[k] = key
                }
            }
        }
        /**
         * shared is filled from iconWords and names from iconNames. pairs takes d.pairs first,
         * then multi-word keys from those two sources.
         */
        val shared = HashMap<String, String>()
        val pairs = HashMap<String, String>()
        val names = HashMap<String, String>()
        val noIcon: HashSet<String>
        val suffixed: List<Pair<IntArray, String>>
        val lines: Map<String, List<Pair<String, Map<String, String>>>>
        val sharedLines: Map<String, List<Pair<String, Map<String, String>>>>

        init {
            for ((key, value) in d.pairs) {
                // Each part of the key is normalized on its own and the parts are joined again
                // with single spaces, so keys match what pairIcon builds.
                pairs[key.split(*charArrayOf()).joinToString(" ") { NimbuData.norm(it) }] = value
            }
            for ((key, value) in d.iconWords) {
                for (s in value.split("".toRegex()).filter { it.isNotEmpty() }) {
                    val k = NimbuData.norm(s.replace('_', ' '))
                    // multi-word keys go to the pair table
                    val target = if (k.contains(' ')) pairs else shared
                    // Entries already in the table win, so a key from d.pairs is never replaced by
                    // an iconWords key.
                    if (!target.containsKey(k)) target[k] = key
                }
            }
            for ((slug, name, group) in d.iconNames) {
                // getOrNull gives null for a group index out of range, so such a name is kept
                // rather than skipped.
                if (d.iconGroups.getOrNull(group) in QUIET) continue
                val k = NimbuData.norm(name)
                val target = if (k.contains(' ')) pairs else names
                if (k.split(*charArrayOf()).size <= 2 && !target.containsKey(k)) target[k] = slug
            }
            // Both lists feed one normalized set that is checked on a word and on each of its
            // stems.
            noIcon = (d.noIcon + d.iconSkip).mapTo(HashSet()) { NimbuData.norm(it) }
            suffixed = run {
                val list = ArrayList<Pair<String, String>>()
                fun add(icon: String, key: String) {
                    // Keys shorter than four code points never enter the prefix list.
                    if (NimbuData.cpLength(key) >= 4) list.add(key to icon)
                }
                // Only non-Latin single-word keys are used. Each one adds itself, or a trimmed
                // form, plus extra variants for certain endings, and all of them map to the key's
                // icon.
                for ((key, value) in nicon) {
                    if (NimbuData.latinStart(key) || key.contains(' ')) continue
                    add(value, if (key.isNotEmpty() && "".contains(key.last())) key.dropLast(1) else key)
                    if (key.endsWith("")) add(value, key.dropLast(2) + "")
                    if (key.endsWith("")) {
                        add(value, key.dropLast(1) + "")
                        add(value, key.dropLast(1))
                    }
                    if (key.endsWith("")) add(value, key.dropLast(1))
                }
                // longest prefixes are tried first
                list.sortedByDescending { NimbuData.cpLength(it.first) }
                    .map { NimbuData.codePoints(it.first) to it.second }
            }
            lines = d.lines
            sharedLines = d.sharedLines
        }

        private fun keySet(list: List<String>): HashSet<String> = list.mapTo(HashSet()) { NimbuData.norm(it) }
    }

    // ── a word with its lexicon lookups ───────────────────────────────────────
    internal class Read(val word: Word) {
        /**
         * Every lookup runs once per word here. icon and pairHead are var because the pair pass in
         * plan() rewrites them afterwards.
         */
        val norm = NimbuData.norm(word.text)
        val len = NimbuData.graphemeLength(word.text)
        val stop: Boolean
        val join: Boolean
        val neg: Boolean
        val question: Boolean
        val camera: Boolean
        val feel: String?
        var icon: String?
        var pairHead = false
        val content: Boolean
        val closes: Boolean
        val asks: Boolean

        init {
            val lex = getLex()
            // A word in any of the four lists counts as a stop word, and hero pronouns are among
            // them.
            stop = norm in lex.stop || norm in lex.noCutAfter ||
                norm in lex.nstop || norm in lex.pronoun
            join = norm in lex.join
            neg = norm in lex.neg
            question = norm in lex.question
            camera = norm in lex.camera
            feel = lex.feel[norm]
            icon = iconFor(word.text)
            // Camera words and feeling words can still be content. Only the stop, joiner, negator
            // and question flags, or an empty norm, rule a word out.
            content = norm.isNotEmpty() && !stop && !join && !neg && !question
            val t = word.text.trim()
            closes = t.contains(CLOSES)
            asks = t.endsWith("?")
        }
    }

    enum class Relation(val key: String) { VS(""), TO(""), IS(""), AND("and") }

    /**
     * Picks the hero span of a caption as [first, last, core, pinned] indices, where
     * pinned is 1 when emphasised words decided it. Null when nothing can be picked.
     */
    private fun heroOf(rs: List<Read>, closes: Boolean): IntArray? {
        // Hero scoring and pairing read the plain-verb and pronoun sets from the shared lexicon.
        val lx = getLex()
        // a neighbour joins the hero when both words are short enough to share it
        fun pairs(x: Read, y: Read?) = y != null && y.content && y.norm !in lx.plain && y.len >= 4 &&
            y.len + x.len <= 16 && (x.len <= 6 || y.len <= 6)
        // Emphasis overrides scoring. The hero is the first emphasised word, widened to the next
        // word only when that word is emphasised too, and pinned is 1.
        val em = rs.indexOfFirst { it.word.emph }
        if (em >= 0) return intArrayOf(em, (em + 1).let { if (it < rs.size && rs[it].word.emph) it else em }, em, 1)
        // Ends as the index of the last content, non-plain word, which is the word that gets the
        // closing-sentence bonus.
        var plain = -1
        run {
            for (i in rs.indices) if (rs[i].content && rs[i].norm !in lx.plain) plain = i
        }
        var pick = -1
        var top = -1
        for (i in rs.indices) {
            val x = rs[i]
            if (!x.content || x.norm in lx.plain) continue
            // Score = 4 for a number (plus 2 when it also matches AMOUNT_MONEY), plus 2 for a
            // non-calendar icon, plus the grapheme length, plus 4 for a camera word. A 5-letter
            // word with an icon scores 7 and loses to a 9-letter word without one. A tie keeps the
            // earlier word.
            var s = 0
            if (NimbuData.hasNumber(x.word.text)) s += 4 + if (AMOUNT_MONEY.containsMatchIn(x.word.text)) 2 else 0
            val isWhen = x.icon != null && x.icon in CALENDAR_ICONS
            if (x.icon != null && !isWhen) s += 2
            s += x.len + if (x.camera) 4 else 0
            if (closes && i == plain && !isWhen && NimbuData.latinStart(x.norm)) s += 2
            if (s > top) { top = s; pick = i }
        }
        // top is still -1 here, so the first word that is not a negator, question word or joiner
        // is taken, and the longest such word wins.
        if (pick < 0) for (i in rs.indices) {
            val x = rs[i]
            if (x.neg || x.question || x.join) continue
            if (x.len > top) { top = x.len; pick = i }
        }
        // As a last resort any word can win. Since a length is never below 0, null comes back only
        // for an empty caption.
        if (pick < 0) for (i in rs.indices) if (rs[i].len > top) { top = rs[i].len; pick = i }
        if (pick < 0) return null
        val c = rs[pick]
        // A word holding a number is always a hero on its own, never paired.
        if (NimbuData.hasNumber(c.word.text)) return intArrayOf(pick, pick, pick, 0)
        val prev = rs.getOrNull(pick - 1)
        val nxt = rs.getOrNull(pick + 1)
        return when {
            // A hero pronoun before a short core is tried first. After that, the next word is
            // tried before the previous one.
            c.len <= 6 && prev != null && prev.norm in lx.pronoun -> intArrayOf(pick - 1, pick, pick, 0)
            pairs(c, nxt) -> intArrayOf(pick, pick + 1, pick, 0)
            pairs(c, prev) -> intArrayOf(pick - 1, pick, pick, 0)
            else -> intArrayOf(pick, pick, pick, 0)
        }
    }

    /** Whether a short caption reads as a question. */
    private fun asks(rs: List<Read>, closesSentence: Boolean): Boolean {
        // Captions longer than nine words are never treated as questions.
        if (rs.isEmpty() || rs.size > 9) return false
        val last = rs.last()
        // A tag word ending a one- or two-word caption cancels the question reading, even before
        // the question mark is checked.
        if (rs.size <= 2 && last.norm in getLex().tags) return false
        if (last.asks) return true
        if (rs[0].question) return true
        // A question word at the end counts only when the caption closes a sentence and the word
        // is not an English opener.
        return closesSentence && last.question && last.norm !in getLex().englishOpeners
    }

    // ── caption timing helpers ────────────────────────────────────────────────
    private fun startOf(caps: List<List<Word>>, i: Int) = caps[i].firstOrNull()?.startMs ?: 0.0
    private fun endOf(caps: List<List<Word>>, i: Int) = caps[i].lastOrNull()?.endMs ?: 0.0
    /**
     * An empty caption never closes. Otherwise the caption closes when its last word matches
     * CLOSES, when it is the final caption, when the next caption is empty, or when the gap is at
     * least 600 ms: ending at 4000 with the next start at 4600 closes.
     */
    private fun closesSentence(ws: List<List<Read>>, n: Int, caps: List<List<Word>>, i: Int): Boolean {
        val rs = ws[i]
        if (rs.isEmpty()) return false
        if (rs.last().closes) return true
        return i == n - 1 || caps[i + 1].isEmpty() ||
            startOf(caps, i + 1) - endOf(caps, i) >= SENTENCE_GAP_MS
    }

    /**
     * sep records whether a comma or a joiner set this item apart from the one before it, and cap
     * is the index of the caption it came from.
     */
    private class Item(val read: Read, val cap: Int, val sep: Boolean)

    // ════════════════════════════════════════════════════════════════════════
    //  the output model
    // ════════════════════════════════════════════════════════════════════════
    class Plan(
        val captions: List<Caption>,
        val stacks: List<Stack>,
        val tiles: List<Tiles>,
        val recs: List<Rec>,
        /** Flash times (ms) at sentence ends after a strike and where tiles give way. */
        val flashes: List<Double>,
        /** Sorted icon slugs used by tiles, cards, chat and bubbles. */
        val icons: List<String>,
    )

    class Caption(
        val index: Int,
        /** Ids of this caption's non-blank words, in order. */
        val ids: List<String>,
        val startMs: Double,
        val endMs: Double,
    ) {
        /**
         * Every caption starts as a lockup, and each pass that claims a caption overwrites this.
         */
        var mode: Mode = Mode.LOCKUP
        var lockup: Lockup? = null
        var card: Card? = null
        var chatWordId: String? = null
        var tiles: Int? = null // index into Plan.tiles of the group this caption belongs to
    }

    enum class Mode(val key: String) { LOCKUP("lockup"), CARDS("cards"), TILES("tiles"), CHAT("chat") }

    /** A lockup: the caption keeps its words on screen and the hero swaps to an icon. */
    class Lockup(
        /** Word ids of the hero span. */
        val hero: List<String>,
        /** The core hero word. */
        val core: String,
        val pinned: Boolean, // the hero came from emphasised words
        /** Word ids before the hero span. */
        val lead: List<String>,
        /** Word ids after the hero span. */
        val after: List<String>,
        /** Id of the second trailing word when exactly two follow the hero and no strike is set. */
        val trailKey: String?,
        val strikeAt: Double?,
        val fly: Fly?,
        val combo: Combo?,
        val bubble: Bubble?,
        /** True when a hero word is a camera word. */
        val recDot: Boolean,
    )

    /**
     * at comes from launchAt, so it falls at or after the caption start.
     */
    class Fly(val slug: String, val wordId: String, val at: Double)
    /**
     * The times always keep aAt < relAt <= bAt, with bAt at least 200 ms after aAt and relAt at
     * least 120 ms after it.
     */
    class Combo(
        val a: String, val b: String, val rel: Relation,
        val aWordId: String, val bWordId: String,
        val aAt: Double, val relAt: Double, val bAt: Double,
    )
    class Bubble(val slug: String, val at: Double, val ringAt: Double)
    /**
     * slot and page come from the caption's position in its stack, as for tiles.
     */
    class Card(val stack: Int, val slot: Int, val page: Int, val slug: String)
    /**
     * endMs grows as each later question joins the stack.
     */
    class Stack(val id: Int, val captions: MutableList<Int>, val startMs: Double, var endMs: Double)
    class Tiles(val id: Int, val captions: List<Int>, val startMs: Double, val endMs: Double, val items: List<TileItem>)
    class TileItem(val wordId: String, val text: String, val slug: String, val at: Double, val page: Int, val slot: Int)
    class Rec(val startMs: Double, val endMs: Double, val wordId: String)
    /**
     * emph is what pins a hero in heroOf.
     */
    class Word(val id: String, val text: String, val startMs: Double, val endMs: Double, val emph: Boolean)

    // ════════════════════════════════════════════════════════════════════════
    //  plan(): tiles, cards, chat, lockups, recs and flashes, in that order.
    // ════════════════════════════════════════════════════════════════════════
    fun plan(captions: List<List<Word>>): Plan {
        val L = getLex()
        /**
         * Blank words are dropped before anything else, so ids and word indices refer to non-blank
         * words only. A caption can end up empty, but it keeps its index.
         */
        val caps = captions.map { c -> c.filter { it.text.trim().isNotEmpty() } }
        val n = caps.size
        /**
         * ws runs parallel to caps: ws[i][k] wraps caps[i][k].
         */
        val ws = caps.map { c -> c.map { Read(it) } }
        // a lexicon pair puts its icon on the second word when that word carries content
        for (rs in ws) run {
            // Scans each adjacent pair from left to right. When the second word is content it
            // takes the pair icon and the first becomes a pairHead with no icon. Otherwise the
            // first word takes the icon. A later pair can overwrite an icon set by an earlier one.
            var k = 0
            while (k < rs.size - 1) {
                val p = pairIcon(rs[k].word.text, rs[k + 1].word.text)
                if (p != null) {
                    if (rs[k + 1].content) { rs[k].icon = null; rs[k].pairHead = true; rs[k + 1].icon = p }
                    else rs[k].icon = p
                }
                k++
            }
        }
        val caption = ArrayList<Caption>(n).also { lst ->
            for (i in 0 until n) {
                lst.add(Caption(i, caps[i].map { it.id }, startOf(caps, i), endOf(caps, i)))
            }
        }
        /**
         * Collects every icon a tile, card, chat avatar or bubble will need for the final sorted
         * list.
         */
        val slugs = HashSet<String>()

        // ── groups: list items collected across captions, emitted as tiles ────
        val items = ArrayList<Item>()
        /**
         * Set after an item that followed a joiner without ending in a comma. The next word then
         * fails the closeness test, so the list ends with that item.
         */
        var pendingSep = false
        /**
         * Whether the leading items have already been shed. Shedding happens at most once per
         * list, at its first separator.
         */
        var firstOfItems = false
        var headOpen = false // a joiner was seen; the next item counts as separated

        fun shed() {
            // drop leading items without an icon, keeping at least the last one
            var a = 0
            // Stops one short of the end, so at least one item always survives.
            while (a < items.size - 1 && items[a].read.icon == null) a++
            if (a > 0) items.subList(0, a).clear()
        }

        val tileAccepted = ArrayList<Tiles>()

        fun emitTiles() {
            // The state is reset before any check, so a list that is rejected is simply dropped.
            val list = items.toList()
            items.clear()
            pendingSep = false
            firstOfItems = false
            headOpen = false
            // A list needs 3 to 9 items, and its last item must be separated.
            if (list.size < 3 || list.size > 9) return
            // separators are counted on the items after the head
            val headless = list.subList(1, list.size)
            val seps = headless.count { it.sep }
            if (!list.last().sep) return
            // With three items, every item after the head must be separated. With four or more,
            // one unseparated item is allowed, and more are tolerated only when every item has an
            // icon.
            if (list.size < 4) { if (seps < headless.size) return }
            else if (seps < headless.size - 1) {
                if (list.any { it.read.icon == null }) return
            }
            val withIcon = list.count { it.read.icon != null }
            // Needs at least max(3, ceil(0.6 × size)) icons: 7 items need 5.
            if (withIcon < maxOf(3, ceil(list.size * 0.6).toInt())) return
            if (list.any { it.read.len > 14 }) return
            val capIdx = list.map { it.cap }.distinct()
            if (capIdx.size > 3) return
            if (capIdx.any { caption[it].mode != Mode.LOCKUP }) return
            // density: list words vs spoken words (stops free)
            val spoken = capIdx.sumOf { ci -> ws[ci].count { !it.stop && !it.join } }
            if (list.size.toDouble() / maxOf(1, spoken) < 0.6) return
            // The id is this group's index in tileAccepted, which is the value each member caption
            // stores in Caption.tiles.
            val id = tileAccepted.size
            val t = Tiles(
                id, capIdx,
                startOf(caps, capIdx.first()), endOf(caps, capIdx.last()),
                list.mapIndexed { i, it ->
                    TileItem(it.read.word.id,
                             it.read.word.text.replace(TRAIL_PUNCT, ""),
                             it.read.icon ?: TILE_FALLBACK,
                             it.read.word.startMs,
                             i / TILES_PER_PAGE, i % TILES_PER_PAGE)
                },
            )
            for (item in t.items) slugs.add(item.slug)
            tileAccepted.add(t)
            for (ci in capIdx) {
                caption[ci].mode = Mode.TILES
                caption[ci].tiles = id
            }
        }

        for (i in 0 until n) {
            val rs = ws[i]
            for (r in rs) {
                // A joiner is never an item. After at least one item, it sheds once and marks the
                // next item as separated. A joiner seen before any item does nothing.
                if (r.join) {
                    if (items.isNotEmpty()) {
                        if (!firstOfItems) shed()
                        firstOfItems = true
                        headOpen = true
                        pendingSep = false
                    }
                    continue
                }
                // The first word of a lexicon pair is skipped mid-list, so the pair counts as one
                // item through its second word.
                if (r.pairHead && items.isNotEmpty()) continue
                val last = items.lastOrNull()
                val start = r.content && !r.neg
                // The word is close when no pendingSep is set and it starts within 950 ms of the
                // end of the last item, or when the list is empty.
                val close = !pendingSep && (last == null || r.word.startMs - last.read.word.endMs <= LIST_GAP_MS)
                if (start && close) {
                    // A comma on the previous item's text marks this item as separated.
                    val tight = last != null && last.read.word.text.trim().endsWith(",")
                    if (tight && !firstOfItems) shed()
                    if (tight) firstOfItems = true
                    items.add(Item(r, i, tight || headOpen))
                    if (headOpen) { headOpen = false; pendingSep = !r.word.text.trim().endsWith(",") }
                } else {
                    emitTiles()
                    if (start) items.add(Item(r, i, false))
                }
            }
            // A sentence end always flushes the list, so a list never spans a sentence break.
            if (closesSentence(ws, n, caps, i)) emitTiles()
        }
        emitTiles()

        // ── cards: question captions stack up ────────────────────────────────
        val stack = ArrayList<Stack>()
        var cur: Stack? = null
        for (i in 0 until n) {
            val rs = ws[i]
            // Short captions of five words or fewer that contain a VS relation word never become
            // cards.
            val ok = caption[i].mode == Mode.LOCKUP && asks(rs, closesSentence(ws, n, caps, i)) &&
                !(rs.size <= 5 && rs.any { L.relation[it.norm] == Relation.VS })
            // Any caption that does not qualify breaks the current stack.
            if (!ok) { cur = null; continue }
            // A question starting within 2500 ms of the stack's end joins it. With an end of
            // 10000, a start at 12400 joins, while 12600 opens a new stack.
            val s = cur?.takeIf { !(startOf(caps, i) - it.endMs > 2500) }
                ?: Stack(stack.size, ArrayList(), startOf(caps, i), endOf(caps, i)).also { stack.add(it) }
            cur = s
            val id = s.captions.size
            s.captions.add(i)
            s.endMs = endOf(caps, i)
            // Takes the icon of the longest content word that has one, ahead of the CARD_ICONS
            // cycle.
            val li = rs.filter { it.content && it.icon != null }.sortedByDescending { it.len }.firstOrNull()?.icon
            val slug = li ?: CARD_ICONS[id % CARD_ICONS.size]
            slugs.add(slug)
            caption[i].mode = Mode.CARDS
            caption[i].card = Card(s.id, id % CARDS_PER_PAGE, id / CARDS_PER_PAGE, slug)
        }

        // ── chat: a held last word that closes a short sentence ──────────────
        var chatBudget = Double.NEGATIVE_INFINITY
        for (i in 0 until n) {
            val rs = ws[i]
            if (rs.isEmpty()) continue
            val c = rs.last()
            // Needs a lockup of at most two words that closes a sentence and whose last word is
            // content and held (long enough, or matching HELD_DOTS), at least 20000 ms after the
            // last chat. With a last chat at 5000, a word at 24000 is refused.
            if (caption[i].mode == Mode.LOCKUP && rs.size <= 2 && closesSentence(ws, n, caps, i) &&
                (c.word.endMs - c.word.startMs >= CHAT_HOLD_MS || HELD_DOTS.containsMatchIn(c.word.text.trim())) &&
                c.content && !(c.word.startMs - chatBudget < CHAT_COOLDOWN_MS)) {
                caption[i].mode = Mode.CHAT
                caption[i].chatWordId = c.word.id
                slugs.add(CHAT_AVATAR)
                chatBudget = c.word.startMs
            }
        }

        // ── lockups ───────────────────────────────────────────────────────────
        val recentIcon = HashMap<String, Double>()
        /**
         * A caption right after one with a fly or combo gets neither. Any skipped caption resets
         * this flag.
         */
        var prevAnimated = false // previous caption got a fly or a combo
        var lastBubble = Double.NEGATIVE_INFINITY
        var lastFly = Double.NEGATIVE_INFINITY
        for (i in 0 until n) {
            val rs = ws[i]
            if (caption[i].mode != Mode.LOCKUP || rs.isEmpty()) { prevAnimated = false; continue }
            val closesS = closesSentence(ws, n, caps, i)
            val hr = heroOf(rs, closesS)
            if (hr == null) { prevAnimated = false; continue }
            // ha..hb is the hero span, hc its core word and pinned is 1 for emphasis.
            val (ha, hb, hc, pinned) = hr
            val hero = rs.subList(ha, hb + 1)
            val lead = rs.subList(0, ha)
            val after = rs.subList(hb + 1, rs.size)
            val neg = hero.any { it.neg }
            val di = rs.indexOfFirst { it.neg }
            // Checks the words from the earlier of the negator and the hero start up to, but not
            // including, the later of the two. A clause end among them hides the negator.
            val negVisible = di >= 0 && rs.subList(minOf(di, ha), maxOf(di, hb))
                .none { it.word.text.trim().contains(CLAUSE_END) }
            // latest time for this caption's effects: shortly after its end, or the next caption's start
            val nxtS = minOf(endOf(caps, i) + 120,
                if (i + 1 < n && caps[i + 1].isNotEmpty()) startOf(caps, i + 1) else INF)
            val hStart = hero.first().word.startMs
            val trueCore = if (di >= 0) rs[di].word.startMs else hStart
            // a negator after the hero strikes just before it; otherwise just after the hero starts
            val strikeTarget = if (di > hb) trueCore - 200 else hStart + 200
            val canBack = negVisible && !neg
            // Clamped between hStart + 60 and nxtS - 470. With hStart 1000, a negator at 1800 and
            // nxtS 2500, the target is 1600, which stays 1600.
            val nexusAt = if (canBack && hero.any { it.content })
                maxOf(hStart + 60, minOf(strikeTarget, nxtS - 470)) else null
            // Only set when exactly two words follow the hero, the second is content, and no
            // strike is planned.
            val trailKey = if (after.size == 2 && after[1].content && nexusAt == null) after[1].word.id else null
            val bubble = run {
                // lastBubble changes only when a bubble is made, so a rejected feeling word does
                // not restart the cooldown.
                val af = rs.firstOrNull { it.feel != null && it.word.startMs - lastBubble >= BUBBLE_COOLDOWN_MS }
                if (af != null) {
                    val feel = af.feel!!
                    // Appears at the feeling word, no later than nxtS - 660 and never before the
                    // caption starts.
                    val at = maxOf(startOf(caps, i), minOf(af.word.startMs, nxtS - 660))
                    val ringAt = maxOf(if (i > 0 && caps[i - 1].isNotEmpty()) endOf(caps, i - 1) + 120 else 0.0,
                        startOf(caps, i) - 200)
                    slugs.add(feel); lastBubble = af.word.startMs; Bubble(feel, at, ringAt)
                } else null
            }

            var combo: Combo? = null
            // A combo needs no strike, no bubble, no animation in the previous caption and no
            // negator anywhere in the caption.
            if (nexusAt == null && bubble == null && !prevAnimated && di < 0) {
                // combo: two line-drawn icons linked by a relation word between them
                val limit = nxtS - 600
                var ai = 0
                while (ai < rs.size && combo == null) {
                    val a = rs[ai]
                    val icA = a.icon
                    if (icA == null || !a.content || lineIconOf(icA) == null) { ai++; continue }
                    // b sits 2 to 4 words after a, so the gap between them is 1 to 3 words.
                    var bf = ai + 2
                    while (bf <= minOf(rs.size - 1, ai + 4) && combo == null) {
                        val b = rs[bf]
                        val icB = b.icon
                        if (icB == null || !b.content || icB == icA || lineIconOf(icB) == null) { bf++; continue }
                        // the gap is one relation word, or a single IS with only filler around it
                        val gap = rs.subList(ai + 1, bf)
                        // The raw text is tried as well, because relation words that normalize to
                        // empty were stored under it.
                        val tags = gap.map { L.relation[it.norm] ?: L.relation[it.word.text.trim()] }
                        // A one-word gap takes its relation as it is. A longer gap qualifies only
                        // when its single tagged word is IS and every other word is IS_FILLER.
                        val rel = if (gap.size == 1 && tags[0] != null)
                            tags[0]
                        else if (tags.count { it != null } == 1 && tags.contains(Relation.IS))
                            if (gap.withIndex().any { (idx, r) -> tags[idx] != Relation.IS && r.norm !in IS_FILLER }) null
                            else Relation.IS
                        else null
                        if (rel == null) { bf++; continue }
                        if (CLAUSE_END.containsMatchIn(a.word.text.trim()) ||
                            gap.any { it.word.text.trim().contains(CLAUSE_END) }) { bf++; continue }
                        if (recentSeen(recentIcon, a) && recentSeen(recentIcon, b)) { bf++; continue }
                        // Each start is 300 ms before its word and bounded by the limit. With a
                        // caption start of 1000, a at 1500, b at 2200 and a limit of 3000, aAt is
                        // 1200 and bAt is 1900. A relation word at 1800 gives relAt 1700.
                        val aAt = maxOf(startOf(caps, i), minOf(a.word.startMs - 300, limit - 300))
                        val bAt = maxOf(aAt + 200, minOf(b.word.startMs - 300, limit))
                        // bAt can exceed the limit only when aAt + 200 does, and then the pair is
                        // refused. The fly cooldown counts from a's start.
                        if (!(bAt > limit) && !(a.word.startMs - lastFly < FLY_COOLDOWN_MS)) {
                            val relStart = gap.withIndex().firstOrNull { tags[it.index] != null }?.value?.word?.startMs
                                ?: gap[0].word.startMs
                            val relAt = maxOf(aAt + 120, minOf(relStart - 100, bAt))
                            combo = Combo(icA, icB, rel, a.word.id, b.word.id, aAt, relAt, bAt)
                            lastFly = a.word.startMs
                            recentIcon[icA] = a.word.startMs
                            recentIcon[icB] = b.word.startMs
                        }
                        // The search goes on after a refused pair, and both loops stop once a
                        // combo is set.
                        bf++
                    }
                    ai++
                }
            }
            var flyR: Fly? = null
            // The same gates as the combo apply, plus the rule that a combo, if made, wins.
            if (combo == null && nexusAt == null && bubble == null && !prevAnimated && di < 0) {
                // fly: one line-drawn icon per caption, preferring non-time icons
                val cand = (hero + (if (trailKey != null) after.drop(1) else emptyList()) + after.filter { it.content })
                    .filter { r ->
                        val ic = r.icon
                        ic != null && lineIconOf(ic) != null &&
                            launchAt(i, nxtS, caps, r) in r.word.startMs - 400..nxtS - 600 &&
                            r.word.startMs - (recentIcon[ic] ?: Double.NEGATIVE_INFINITY) >= SAME_ICON_MS
                    }
                // Icons in WHEN_ICONS are used only when nothing else is left.
                val when_ = cand.firstOrNull { it.icon !in WHEN_ICONS } ?: cand.firstOrNull()
                if (when_ != null && when_.word.startMs - lastFly >= FLY_COOLDOWN_MS) {
                    flyR = Fly(when_.icon!!, when_.word.id, launchAt(i, nxtS, caps, when_))
                    lastFly = when_.word.startMs
                    recentIcon[when_.icon!!] = when_.word.startMs
                }
            }
            prevAnimated = flyR != null || combo != null
            caption[i].lockup = Lockup(
                hero.map { it.word.id }, rs[hc].word.id, pinned == 1,
                lead.map { it.word.id }, after.map { it.word.id },
                trailKey, strikeAt = nexusAt,
                fly = flyR, combo = combo, bubble = bubble, recDot = hero.any { it.camera },
            )
        }

        // ── recs: the first camera word of a caption, with a cooldown ─────────
        val recs = ArrayList<Rec>()
        var recGate = Double.NEGATIVE_INFINITY
        for (i in 0 until n) {
            // Card and lockup captions can get recs, while tile and chat captions never do.
            if (caption[i].mode == Mode.TILES || caption[i].mode == Mode.CHAT) continue
            val w = ws[i].firstOrNull { it.camera } ?: continue
            // With s = 10200 and following captions ending at 12000, 14500 and 17300 (small gaps),
            // e grows to 12300 and then 14800. 17300 - 10200 = 7100 exceeds 6500, so the rec ends
            // at min(14800, 17000) = 14800, and the next rec may start at 29800.
            val s = maxOf(0.0, w.word.startMs + 200)
            if (s - recGate < REC_COOLDOWN_MS) continue
            var e = endOf(caps, i) + 300
            var j = i + 1
            // Joining stops at a tile or chat caption, at a gap over 1500 ms, or once a caption's
            // end lies more than REC_MAX_MS after s.
            while (j < n && caption[j].mode != Mode.TILES && caption[j].mode != Mode.CHAT &&
                startOf(caps, j) - endOf(caps, j - 1) <= 1500 && endOf(caps, j) - s <= REC_MAX_MS) { e = endOf(caps, j) + 300; j++ }
            // The first caption's end is not checked against REC_MAX_MS, so this cap bounds the
            // rec in every case.
            recGate = minOf(e, s + REC_MAX_MS + 300)
            recs.add(Rec(s, recGate, w.word.id))
        }

        // ── flashes: after a struck sentence end, and where tiles give way ───
        val flashes = ArrayList<Double>()
        for (i in 0 until n - 1) {
            val j = i + 1
            if (caps[j].isEmpty()) continue
            // Takes a caption with a planned strike that also closes a sentence.
            val strike = caption[i].mode == Mode.LOCKUP && caption[i].lockup?.strikeAt != null &&
                closesSentence(ws, n, caps, i)
            val tilesEnd = caption[i].mode == Mode.TILES && caption[j].mode != Mode.TILES
            if (!strike && !tilesEnd) continue
            // The flash comes 120 ms after the caption ends, or at the next start if that comes
            // earlier. Flashes before 2000 ms are dropped, and each must come 10000 ms after the
            // last flash that was kept.
            val at = minOf(endOf(caps, i) + 120, startOf(caps, j))
            if (at < 2000) continue
            if (flashes.isNotEmpty() && at - flashes.last() < 10000) continue
            flashes.add(at)
        }

        /**
         * The sort uses String.compareTo, which orders by UTF-16 code units.
         */
        return Plan(caption, stack, tileAccepted, recs, flashes, slugs.sortedWith(JS_ORDER))
    }

    /**
     * Requires r.icon to be non-null. The combo search only calls it after checking both icons.
     */
    private fun recentSeen(m: HashMap<String, Double>, r: Read) =
        r.word.startMs - (m[r.icon!!] ?: Double.NEGATIVE_INFINITY) < SAME_ICON_MS

    /**
     * Launch time of a fly for word r: 300 ms before the word, no later than 600 ms
     * before the caption's limit, and never before the caption starts.
     */
    private fun launchAt(i: Int, nxtS: Double, caps: List<List<Word>>, r: Read) =
        maxOf(startOf(caps, i), minOf(r.word.startMs - 300, nxtS - 600))
}
