/*
 * Turns a list of timed words into one optional cue per word, each cue being a class name, a
 * weight and sometimes a target word index. readCues normalises every word with normToken and
 * fetches a LangSet from langSet, which compiles lexicon groups from the lazily parsed cues.json
 * through compile and caches the result per resolved language list. It then scans each index
 * through the money, figure, list, contrast, punch, question and cta rules, matching lexicons with
 * match and recording results through setHit so each slot keeps its heaviest cue. A final pass
 * halves untargeted cues that sit on function words.
 */
package com.rentaro.core.sfx

import java.text.Normalizer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Cue reader: finds emphasis moments in timed speech and returns one optional cue per word.
 *
 * ## Cue classes
 *  - money: a currency amount or a money word near a number.
 *  - figure: a bare figure, percent, multiplier or year.
 *  - list: an enumeration start or a counted noun.
 *  - stop / contrast: a hard stop or a pivot word at a clause start.
 *  - punch: an intensity marker, or the content word that follows a forwarding word.
 *  - question: the word after a question that ends in a pause.
 *  - cta: the ask that closes a post.
 */
object SoundCues {

    // ------------------------------------------------------------------
    // Normalisation core.
    // ------------------------------------------------------------------

    const val WS =
        "[\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]"

    // decimal digit zeros of the Indic and Arabic-Indic scripts
    private val ZEROS = intArrayOf(
        0x0966, 0x09E6, 0x0A66, 0x0AE6, 0x0B66, 0x0BE6, 0x0C66, 0x0CE6, 0x0D66,
        0x0660, 0x06F0,
    )
    // Post-NFC indic handling. Single-char mappings only; CHILLU is the one multi-char case
    // (a precomposed chillu becomes consonant + virama).
    private val CHANDRA: Map<Char, Char> = mapOf(
        '\u0901' to '\u0902', '\u0981' to '\u0982', '\u0A01' to '\u0A02',
        '\u0A81' to '\u0A82', '\u0B01' to '\u0B02', '\u0C01' to '\u0C02',
    )
    /**
     * Removed after NFD and before NFC, so a precomposed letter that carries one of these marks is
     * first split apart, loses the mark, and is then recomposed.
     */
    private val NUKTA = Regex("[\u093C\u09BC\u0A3C\u0ABC\u0B3C\u0CBC]")
    private val CHILLU: Map<Char, String> = mapOf(
        '\u0D7A' to "\u0D23\u0D4D", '\u0D7B' to "\u0D28\u0D4D", '\u0D7C' to "\u0D30\u0D4D",
        '\u0D7D' to "\u0D32\u0D4D", '\u0D7E' to "\u0D33\u0D4D", '\u0D7F' to "\u0D15\u0D4D",
    )

    /**
     * Curly single quotes and the modifier apostrophe all become the ASCII apostrophe, which LATIN
     * allows, so such words can still count as Latin.
     */
    private val QUOTES = Regex("[\u2018\u2019\u02BC]")
    private val ZW = Regex("[\u200C\u200D]")
    // Leading punctuation: anything that is NOT a letter, number, or attached currency sign.
    private val LEAD = Regex("^[^\\p{L}\\p{N}\u20B9\$\u20AC\u00A3#]+")
    // Trailing punctuation, kept as the token's punct. Combining marks count as part of the
    // word, so vowel signs stay attached.
    private val TRAIL = Regex("[^\\p{L}\\p{N}\\p{M}%]+\\z")
    /**
     * Must match the whole token, so digits, currency signs, '#' and inner punctuation keep a
     * token Latin; an amount such as "$1,200" is therefore lowercased and squashed too.
     */
    private val LATIN = Regex("[\\p{IsLatin}\\p{N}%\u20B9\$\u20AC\u00A3#.,'\u2019-]*")
    /**
     * Flags a letter repeated three or more times, e.g. "sooo"; it is tested before SQUASH removes
     * the run.
     */
    private val ELONG = Regex("(\\p{L})\\1\\1")
    /**
     * Collapses every run of a repeated letter, so "sooo" becomes "so" and any double letter is
     * reduced as well; compile normalises lexicon entries with the same function, so entries and
     * tokens reduce the same way.
     */
    private val SQUASH = Regex("(\\p{L})\\1+")
    /**
     * Anchored at the start; an optional currency sign and one whitespace character may precede
     * the digits. Java's \d covers only ASCII, so native digits parse only after foldDigits.
     * Example: "₹1,200.50" captures "1,200.50", which becomes 1200.5.
     */
    private val NUM = Regex("^[\u20B9\$\u20AC\u00A3]?${WS}?(\\d[\\d,]*(\\.\\d+)?)")
    /**
     * Splits phrase entries on runs of any of the WS characters.
     */
    private val WS_RUN = Regex("$WS+")

    /**
     * t is the normalised text, punct the trailing punctuation removed from it, elong whether a
     * Latin word had a letter tripled, num the leading numeric value if any, and latin whether the
     * whole token matched LATIN.
     */
    data class Token(
        val t: String, val punct: String, val elong: Boolean, val num: Double?, val latin: Boolean,
    )

    /** Maps native decimal digits to ASCII digits. */
    private fun foldDigits(s: String): String {
        // Walks by code point so characters outside the BMP are copied whole.
        val b = StringBuilder(s.length)
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            val folded = if (Character.getType(cp) == Character.DECIMAL_DIGIT_NUMBER.toInt()) {
                // Picks the table zero whose ten-digit block holds the code point; decimal digits
                // of scripts missing from ZEROS are left unchanged. Example: 0x0967 lies in the
                // block of 0x0966, giving 0x30 + 1, the ASCII '1'.
                val zero = ZEROS.firstOrNull { cp in it..(it + 9) }
                if (zero != null) 0x30 + (cp - zero) else cp
            } else {
                cp
            }
            b.appendCodePoint(folded)
            i += Character.charCount(cp)
        }
        return b.toString()
    }

    /**
     * Each step works on the previous step's output, so the order matters: marks and joiners are
     * removed before digit folding and punctuation stripping, and NUM reads the token only after
     * lowercasing and squashing.
     */
    fun normToken(raw: String): Token {
        var s = Normalizer.normalize(raw, Normalizer.Form.NFD)
        s = Normalizer.normalize(NUKTA.replace(s, ""), Normalizer.Form.NFC)
        s = QUOTES.replace(s, "'")
        s = ZW.replace(s, "")
        s = buildString { for (ch in s) append(CHANDRA[ch] ?: ch) }
        s = buildString { for (ch in s) append(CHILLU[ch] ?: ch) }
        s = foldDigits(s)
        // Leading currency signs and '#' survive, so "₹500" and "#3" keep their prefix for
        // CURRENCY_AMOUNT and LIST_INDEX.
        s = LEAD.replaceFirst(s, "")
        // The stripped tail is returned as punct; readCues reads it for clause ends, questions and
        // list indices such as "2." or "3)".
        val trail = TRAIL.find(s)?.value.orEmpty()
        if (trail.isNotEmpty()) s = s.substring(0, s.length - trail.length)
        val latin = LATIN.matches(s)
        var elong = false
        // Native-script tokens are never lowercased, squashed or flagged as elongated.
        if (latin) {
            s = s.lowercase()
            elong = ELONG.containsMatchIn(s)
            s = SQUASH.replace(s, "\$1")
        }
        // A token with no leading ASCII digit gets null; commas are removed before parsing, so
        // "1,500" yields 1500.0.
        val num = NUM.find(s)?.groupValues?.get(1)?.replace(",", "")?.toDouble()
        return Token(s, trail, elong, num, latin)
    }

    // ------------------------------------------------------------------
    // Lexicon — normalised once into exact / prefix / suffix / phrase.
    // ------------------------------------------------------------------

    class Matcher {
        /**
         * Normalised single word to weight; a duplicate entry keeps the higher weight.
         */
        val exact = HashMap<String, Double>()
        /**
         * Normalised stem with its weight, searched in list order.
         */
        val prefix = ArrayList<Pair<String, Double>>()
        val suffix = ArrayList<Pair<String, Double>>()
        /**
         * Sequence of normalised words that must match consecutive tokens exactly.
         */
        val phrase = ArrayList<Pair<List<String>, Double>>()
    }

    /**
     * Compile lexicon entries: a leading '?' halves the weight, a space makes a phrase, a
     * trailing or leading '*' makes a prefix or suffix entry.
     */
    fun compile(entries: List<String>?): Matcher {
        // A null entry list yields an empty Matcher that never matches.
        val m = Matcher()
        for (entry in entries.orEmpty()) {
            var e = entry
            var weight = 1.0
            if (e.startsWith("?")) {
                weight = 0.5
                e = e.substring(1)
            }
            when {
                // The space test runs first, so an entry with a space becomes a phrase even if it
                // also starts or ends with '*'; words that normalise to empty are dropped from the
                // phrase.
                e.contains(' ') ->
                    m.phrase.add(WS_RUN.split(e).map { normToken(it).t }.filter { it.isNotEmpty() } to weight)
                // The length test counts the '*', so a prefix needs at least three characters of
                // stem, e.g. "rupe*" gives the stem "rupe"; shorter starred entries fall through
                // to the later branches.
                e.endsWith("*") && e.length > 3 -> m.prefix.add(normToken(e.dropLast(1)).t to weight)
                // A suffix needs at least two characters after the '*'.
                e.startsWith("*") && e.length > 2 -> m.suffix.add(normToken(e.substring(1)).t to weight)
                else -> {
                    val t = normToken(e).t
                    // Example: "?paisa" and "paisa" in the same list leave an exact weight of 1.0;
                    // entries that normalise to empty are skipped.
                    if (t.isNotEmpty()) m.exact[t] = maxOf(m.exact[t] ?: 0.0, weight)
                }
            }
        }
        return m
    }

    /**
     * w is the matched entry's weight and len the number of tokens covered.
     */
    class Hit(val w: Double, val len: Int)

    /**
     * The longest phrase starting at i wins (the first one on equal length); otherwise a
     * single-token exact, prefix or suffix match.
     */
    fun match(m: Matcher, toks: List<Token>, i: Int): Hit? {
        /**
         * i must be a valid index into toks; callers range-check neighbour indices before calling.
         */
        var best: Hit? = null
        for ((pattern, weight) in m.phrase) {
            // Skips phrases whose words all normalised away and phrases that would run past the
            // last token.
            if (pattern.isEmpty() || i + pattern.size > toks.size) continue
            if (pattern.indices.all { toks[i + it].t == pattern[it] } &&
                (best == null || pattern.size > best.len)
            ) {
                best = Hit(weight, pattern.size)
            }
        }
        /**
         * Any phrase hit wins over single-token entries, even when a heavier exact entry exists.
         */
        if (best != null) return best

        val t = toks[i].t
        if (t.isEmpty()) return null
        val exact = m.exact[t]
        /**
         * A weight of 0.0 is treated as no match.
         */
        if (exact != null && exact != 0.0) return Hit(exact, 1)
        for ((p, weight) in m.prefix) {
            // The first matching prefix in list order wins, not the longest; stems shorter than
            // three characters after normalisation never match.
            if (p.length >= 3 && t.startsWith(p)) return Hit(weight, 1)
        }
        for ((s, weight) in m.suffix) {
            // The token must be strictly longer than the suffix, so a token equal to the suffix
            // itself does not match.
            if (t.length > s.length && t.endsWith(s)) return Hit(weight, 1)
        }
        return null
    }

    // ------------------------------------------------------------------
    // Data: cues.json, parsed once.
    // ------------------------------------------------------------------

    private val C: JsonObject by lazy {
        // Read once on first access; the !! throws if the resource is absent, and the cast below
        // throws if the top level is not a JSON object.
        val text = SoundCues::class.java.getResourceAsStream("/sfx/cues.json")!!
            .bufferedReader(Charsets.UTF_8).use { it.readText() }
        Json.parseToJsonElement(text) as JsonObject
    }

    /**
     * Both getters re-read C on each call and throw if the key is missing or not an object.
     */
    private val LANGS: JsonObject get() = C["langs"] as JsonObject
    private val LANG_OF: JsonObject get() = C["langOf"] as JsonObject

    /**
     * Returns null for a null or non-array value; jsonPrimitive throws on any element that is not
     * a primitive.
     */
    private fun strings(v: Any?): List<String>? = (v as? JsonArray)?.map { it.jsonPrimitive.content }

    private fun sub(o: Any?, k: String): List<String>? = strings((o as? JsonObject)?.get(k))

    /**
     * Passed through normToken so the entries compare equal to normalised tokens in negated.
     */
    private val NEGATION: Set<String> by lazy {
        listOf(
            "na", "nahi", "nahin", "nhi", "nai", "no", "not", "without", "bina", "zero",
            "\u0928", "\u0928\u093E", "\u0928\u0939\u0940\u0902", "\u0928\u0939\u0940", "\u092C\u093F\u0928\u093E",
            "\u0B87\u0BB2\u0BCD\u0BB2", "\u0B87\u0BB2\u0BCD\u0BB2\u0BC8", "\u0C32\u0C47\u0C26\u0C41",
            "\u09A8\u09C7\u0987", "\u09A8\u09BE\u0987", "\u0A28\u0A39\u0A40\u0A02", "\u0AA8\u0AA5\u0AC0",
            "\u0B28\u0B3E\u0B39\u0B3F\u0B01", "\u0D07\u0D32\u0D4D\u0D32", "\u0C87\u0CB2\u0CCD\u0CB2",
            "\u0646\u06C1\u06CC\u06BA",
        )
            .map { normToken(it).t }
            .toHashSet()
    }

    // ------------------------------------------------------------------
    // Per-language compiled matchers, cached by language list.
    // ------------------------------------------------------------------

    class LangSet(
        val money: Matcher,
        val moneyScale: Matcher,
        val moneyUnsure: Matcher,
        val listStart: Matcher,
        val countNouns: Matcher,
        val listUnsure: Matcher,
        val contrast: Matcher,
        val hardStop: Matcher,
        val contrastUnsure: Matcher,
        val punch: Matcher,
        val mild: Matcher,
        val intensifier: Matcher,
        val punchUnsure: Matcher,
        val question: Matcher,
        val qSuffix: Matcher,
        val ctaAsk: Matcher,
        val ctaStrong: Matcher,
        val ask: Matcher,
        val numberWords: Matcher,
        val functionWords: Set<String>,
        val forward: Matcher,
        val conj: Matcher,
    )

    /**
     * Keyed by the joined language list, so distinct codes that resolve to the same list share one
     * LangSet.
     */
    private val cache = HashMap<String, LangSet>()
    /**
     * Must match the whole trimmed code, with an optional '-' or '_' and any letter case.
     */
    private val HI_LATN = Regex("hi[-_]?latn", RegexOption.IGNORE_CASE)

    /**
     * Tries the exact code in langOf, then the first key whose part before '-' equals the code's,
     * e.g. "hi-IN" can resolve through a "hi" key.
     */
    fun langsFor(code: String?): List<String> {
        val c = code.orEmpty().trim()
        val list = strings(LANG_OF[c])
            ?: if (c.isNotEmpty()) {
                LANG_OF.entries.firstOrNull { it.key.split("-")[0] == c.split("-")[0] }?.let { strings(it.value) }
            } else {
                null
            }
        /**
         * A list is used only if every language it names has a block under langs; otherwise the
         * fallbacks apply.
         */
        if (list != null && list.all { LANGS[it] != null }) return list
        /**
         * Reached only when the langOf lookups found nothing usable, so "hi-Latn" resolves through
         * a "hi" key first if one exists.
         */
        if (c.matches(HI_LATN)) return listOf("hi_Latn", "en")
        // Unknown code: every native-script language, then English and romanised Hindi.
        return LANGS.keys.filter { !it.endsWith("_Latn") && it != "en" } + listOf("en", "hi_Latn")
    }

    /** Lexicons are merged across all languages of the code. */
    fun langSet(code: String?): LangSet {
        // Compilation runs outside the lock, so two threads may build the same set at once; the
        // later put simply replaces an equivalent value.
        val langs = langsFor(code)
        val key = langs.joinToString(",")
        // synchronized is inline, so this return leaves langSet directly with the cached set.
        synchronized(cache) { cache[key]?.let { return it } }
        // Throws if cues.json lacks a functionWords object.
        val fw = C["functionWords"] as JsonObject
        // Gathers one group from every resolved language and compiles the union into a single
        // Matcher; a missing language block or group adds nothing.
        fun langSetAll(groups: (JsonObject?) -> List<String>?): Matcher =
            compile(langs.flatMap { groups(LANGS[it] as? JsonObject).orEmpty() })

        val money = langSetAll { g -> sub(g?.get("money"), "strong") }
        val moneyScale = langSetAll { g -> sub(g?.get("money"), "scale_nearNumber") }
        val moneyUnsure = langSetAll { g -> sub(g?.get("money"), "uncertain") }
        val listStart = langSetAll { g -> sub(g?.get("list"), "clauseStart") }
        val countNouns = langSetAll { g -> sub(g?.get("list"), "countNouns") }
        val listUnsure = langSetAll { g -> sub(g?.get("list"), "uncertain") }
        val contrast = langSetAll { g -> sub(g?.get("contrast"), "clauseStart") }
        val hardStop = langSetAll { g -> sub(g?.get("contrast"), "hardStop_clauseStart") }
        val contrastUnsure = langSetAll { g -> sub(g?.get("contrast"), "uncertain_clauseStart") }
        val punch = langSetAll { g -> sub(g?.get("punch"), "strong") }
        val mild = langSetAll { g -> sub(g?.get("punch"), "mild") }
        val intensifier = langSetAll { g -> sub(g?.get("punch"), "intensifier") }
        val punchUnsure = langSetAll { g -> sub(g?.get("punch"), "uncertain") }
        val question = langSetAll { g -> sub(g?.get("question"), "words") }
        val qSuffix = langSetAll { g -> sub(g?.get("question"), "qSuffix") }
        val ctaAsk = langSetAll { g -> sub(g?.get("cta"), "needsAsk") }
        val ctaStrong = langSetAll { g -> sub(g?.get("cta"), "strong") }
        val ask = langSetAll { g -> strings(g?.get("ask")) }
        val numberWords = langSetAll { g -> strings(g?.get("numberWords")) }
        val functionWords = langs.flatMap { strings(fw[it]).orEmpty() }
            .map { normToken(it).t }.toHashSet()
        // forwardToNext and contrastConjunctions are top-level lists, shared by all languages.
        val forward = compile(strings(C["forwardToNext"]))
        val conj = compile(strings(C["contrastConjunctions"]))

        val s = LangSet(
            money = money, moneyScale = moneyScale, moneyUnsure = moneyUnsure,
            listStart = listStart, countNouns = countNouns, listUnsure = listUnsure,
            contrast = contrast, hardStop = hardStop, contrastUnsure = contrastUnsure,
            punch = punch, mild = mild, intensifier = intensifier, punchUnsure = punchUnsure,
            question = question, qSuffix = qSuffix, ctaAsk = ctaAsk, ctaStrong = ctaStrong,
            ask = ask, numberWords = numberWords,
            functionWords = functionWords, forward = forward, conj = conj,
        )
        synchronized(cache) { cache[key] = s }
        return s
    }

    // ------------------------------------------------------------------
    // The reader: each slot keeps its heaviest cue.
    // ------------------------------------------------------------------

    data class CueWord(val text: String, val startMs: Long, val endMs: Long)

    /**
     * target is the index of the word a cue points at; only contrast hits set it, and a set target
     * exempts the hit from halving.
     */
    data class CueHit(val cls: String, val weight: Double, val target: Int? = null)

    private val QUESTION_PUNCT = Regex("[?\u061F]")
    private val END_PUNCT = Regex("[,.?!\u0964\u0965\u061F]")
    private val CURRENCY_AMOUNT =
        Regex("[\u20B9\$\u20AC\u00A3]${WS}?\\d[\\d,]*(\\.\\d+)?(k|l|lac|lakh|cr|m|mn|bn)?")
    private val CURRENCY_START = setOf('\u20B9', '$', '\u20AC', '\u00A3')
    private val AMOUNT_SCALE =
        Regex("\\d[\\d,]*(\\.\\d+)?(k|l|lac|lakh|lakhs|cr|crore|crores|m|mn|bn)")
    private val YEAR = Regex("(19|20)\\d\\d")
    private val PERCENT = Regex("\\d+(\\.\\d+)?%")
    private val MULTIPLIER = Regex("\\d+x")
    private val BARE = Regex("\\d[\\d,]*(\\.\\d+)?")
    /**
     * Accepts "#3", "2." or "4)"; TRAIL strips the "." or ")", so readCues also tests the token
     * joined with its first punct character.
     */
    private val LIST_INDEX = Regex("#\\d{1,2}|\\d{1,2}[.)]")
    private val PERCENT_WORD = Regex(
        "percent|pratishat|\u092A\u094D\u0930\u0924\u093F\u0936\u0924|\u0938\u0940\u0915\u0921\u093E|" +
            "\u0B9A\u0BA4\u0BB5\u0BC0\u0BA4\u0BAE\u0BCD|\u0C36\u0C3E\u0C24\u0C02|\u09B6\u09A4\u09BE\u0982\u09B6"
    )

    /** Tests whether a word is a function word of the language set. */
    fun functionWordTest(lang: String?): (String) -> Boolean {
        /**
         * Resolves the LangSet once; the returned function normalises each word on every call.
         */
        val set = langSet(lang)
        return { normToken(it).t in set.functionWords }
    }

    private fun clauseStart(lineStarts: Set<Int>, toks: List<Token>, words: List<CueWord>, i: Int): Boolean {
        if (i == 0 || lineStarts.contains(i)) return true
        if (END_PUNCT.containsMatchIn(toks[i - 1].punct)) return true
        // Example: a previous word ending at 1000 ms and this one starting at 1300 ms makes a
        // clause start.
        return words[i].startMs - words[i - 1].endMs >= 300
    }

    /**
     * The range check lets callers pass i - 1 or i + 2 freely; a number is either a parsed value
     * or a numberWords match starting at i.
     */
    private fun isNum(n: Int, toks: List<Token>, set: LangSet, i: Int): Boolean =
        i in 0..<n && (toks[i].num != null || match(set.numberWords, toks, i) != null)

    private fun moneyNear(n: Int, set: LangSet, toks: List<Token>, i: Int): Boolean {
        // Looks three tokens each way, not at i itself, for a money lexicon hit or a token
        // beginning with a currency sign.
        for (k in intArrayOf(i - 3, i - 2, i - 1, i + 1, i + 2, i + 3)) {
            if (k in 0..<n && (match(set.money, toks, k) != null || toks[k].t.firstOrNull() in CURRENCY_START)) {
                return true
            }
        }
        return false
    }

    private fun negated(toks: List<Token>, i: Int): Boolean {
        // Only the two preceding tokens can negate.
        for (k in intArrayOf(i - 1, i - 2)) {
            if (k in toks.indices && toks[k].t in NEGATION) return true
        }
        return false
    }

    private fun nearNumber(n: Int, toks: List<Token>, set: LangSet, i: Int): Boolean {
        for (k in intArrayOf(i - 2, i - 1, i + 1, i + 2)) {
            if (isNum(n, toks, set, k)) return true
        }
        return false
    }

    private fun nextContent(n: Int, words: List<CueWord>, toks: List<Token>, set: LangSet, i: Int, gap: Long): Int {
        var k = i + 1
        // The gap is measured from word i's end, not from the previous word. Example with gap 600:
        // word i ends at 2000 ms, so a word starting at 2500 ms is examined and one starting at
        // 2700 ms stops the scan with -1.
        while (k < n && words[k].startMs - words[i].endMs <= gap) {
            if (toks[k].t !in set.functionWords && toks[k].t.isNotEmpty()) return k
            k++
        }
        return -1
    }

    private fun clauseEnd(n: Int, toks: List<Token>, words: List<CueWord>, i: Int): Int {
        var k = i
        // Returns the last index of the clause holding i: a word whose punct has end punctuation,
        // the word before a gap of at least 600 ms, or n - 1.
        while (k < n - 1) {
            if (END_PUNCT.containsMatchIn(toks[k].punct)) break
            if (words[k + 1].startMs - words[k].endMs >= 600) break
            k++
        }
        return k
    }

    private fun isFn(set: LangSet, toks: List<Token>, i: Int): Boolean = toks[i].t in set.functionWords

    private fun setHit(hits: Array<CueHit?>, i: Int, hit: CueHit) {
        // Only a strictly heavier hit replaces, so on equal weight the first cue stays; hits
        // placed on other slots such as i - 1 or a target follow the same rule.
        if (hits[i] == null || hits[i]!!.weight < hit.weight) hits[i] = hit
    }

    fun readCues(words: List<CueWord>, lineStarts: Set<Int>, lang: String?, durationMs: Long): List<CueHit?> {
        val set = langSet(lang)
        val toks = words.map { normToken(it.text) }
        val n = toks.size
        val hits = arrayOfNulls<CueHit>(n)
        // Texts of numeric tokens already cued; a repeated currency amount gets no cue and skips
        // every other rule, and a repeated figure gets no figure cue.
        val counted = HashSet<String>()

        for (i in 0..<n) {
            val t = toks[i].t
            if (t.isEmpty()) continue

            if (CURRENCY_AMOUNT.matches(t)) {
                if (t !in counted) {
                    counted.add(t)
                    setHit(hits, i, CueHit("money", 3.0))
                }
                continue
            }

            // ---------------- money (concrete) ----------------
            val hStrong = match(set.money, toks, i)
            // The uncertain money list is consulted only when the strong list misses.
            val mUnsure = if (hStrong != null) null else match(set.moneyUnsure, toks, i)
            val strongish = if (hStrong != null) 1.0 else 0.5
            if ((hStrong != null || mUnsure != null) && !negated(toks, i)) {
                // Weight is 3 with a number within two words, else 2, times the entry weight,
                // times 0.5 for uncertain. Example: an uncertain '?' entry near a number gives 3 ×
                // 0.5 × 0.5 = 0.75. A negated money word falls through to the rules below.
                val w = (if (nearNumber(n, toks, set, i)) 3.0 else 2.0) *
                    (mUnsure?.w ?: hStrong!!.w) * strongish
                setHit(hits, i, CueHit("money", w))
                continue
            }
            val hScale = match(set.moneyScale, toks, i)
            if (hScale != null && nearNumber(n, toks, set, i)) {
                // A scale word needs a nearby number; it is money with a money signal within three
                // words and no negation, otherwise a figure, both at 1.5.
                setHit(hits, i, if (moneyNear(n, set, toks, i) && !negated(toks, i)) CueHit("money", 1.5) else CueHit("figure", 1.5))
                continue
            }

            // ---------------- bare figures ----------------
            if (toks[i].num != null && t !in counted) {
                val w = when {
                    // Weight 0 here because such a token is cued as money at 3.0 just below.
                    AMOUNT_SCALE.matches(t) -> if (moneyNear(n, set, toks, i)) 0.0 else 1.5
                    PERCENT.matches(t) || (i + 1 < n && PERCENT_WORD.matches(toks[i + 1].t)) || MULTIPLIER.matches(t) -> 1.5
                    YEAR.matches(t) -> 0.5
                    // YEAR is tested first, so a four-digit token from 1900 to 2099 gets 0.5
                    // rather than 1.2; bare values under ten get nothing, e.g. "7" gives 0 and
                    // "12" gives 1.2.
                    BARE.matches(t) -> if ((toks[i].num ?: 0.0) >= 10.0) 1.2 else 0.0
                    else -> 0.0
                }
                if (AMOUNT_SCALE.matches(t) && moneyNear(n, set, toks, i)) {
                    counted.add(t)
                    setHit(hits, i, CueHit("money", 3.0))
                    continue
                }
                // Only a positive weight marks the text counted, so small bare numbers may cue
                // again later; the figure rules do not continue, so list and other rules still
                // run.
                if (w > 0) {
                    counted.add(t)
                    setHit(hits, i, CueHit("figure", w))
                }
            }

            // ---------------- list ----------------
            if (clauseStart(lineStarts, toks, words, i)) {
                val hL = match(set.listStart, toks, i)
                val lUnsure = if (hL != null) null else match(set.listUnsure, toks, i)
                if (hL != null || lUnsure != null) {
                    setHit(hits, i, CueHit("list", 2.0 * (hL?.w ?: lUnsure!!.w)))
                } else if (LIST_INDEX.matches(t) || LIST_INDEX.matches(t + toks[i].punct.take(1))) {
                    setHit(hits, i, CueHit("list", 2.0))
                }
            }
            // The number before a count noun takes the cue, not the noun; isNum's range check
            // covers i = 0.
            if (match(set.countNouns, toks, i) != null && isNum(n, toks, set, i - 1)) {
                setHit(hits, i - 1, CueHit("list", 1.8))
            }

            // ---------------- contrast ----------------
            val hardHit = if (clauseStart(lineStarts, toks, words, i)) match(set.hardStop, toks, i) else null
            if (hardHit != null) {
                setHit(hits, i, CueHit("stop", 2.5 * hardHit.w))
                continue
            }
            // Conjunctions count anywhere; contrast words need a clause start, full weight for the
            // firm list and 0.4 for the uncertain one.
            val connector = when {
                match(set.conj, toks, i) != null -> 1.0
                !clauseStart(lineStarts, toks, words, i) -> 0.0
                match(set.contrast, toks, i) != null -> 1.0
                match(set.contrastUnsure, toks, i) != null -> 0.4
                else -> 0.0
            }
            if (connector > 0.0) {
                val target = nextContent(n, words, toks, set, i, 600)
                // A found target is always after i and so positive; -1 becomes null, which leaves
                // the hit subject to halving.
                val tgt: Int? = if (target > 0) target else null
                setHit(hits, i, CueHit("contrast", connector, tgt))
            }
            // The forwarding word itself gets no cue here; the next content word within 900 ms
            // takes 1.5, or 0.5 after an intensifier.
            val hFwd = match(set.forward, toks, i)
            val fwd = hFwd ?: match(set.intensifier, toks, i)
            if (fwd != null) {
                val call = nextContent(n, words, toks, set, i, 900)
                if (call > 0) setHit(hits, call, CueHit("punch", if (hFwd != null) 1.5 else 0.5))
            }

            // ---------------- punch + question + cta ----------------
            val hP = match(set.punch, toks, i)
            val punchW = when {
                // Elongation adds 0.3; e.g. "sooo" matching a full-weight entry "so" scores 1.8.
                hP != null -> 1.5 * hP.w + if (toks[i].elong) 0.3 else 0.0
                match(set.mild, toks, i) != null || match(set.punchUnsure, toks, i) != null -> 0.5
                else -> 0.0
            }
            if (punchW > 0.0) setHit(hits, i, CueHit("punch", punchW))

            if (QUESTION_PUNCT.containsMatchIn(toks[i].punct) ||
                (match(set.question, toks, i) != null &&
                    QUESTION_PUNCT.containsMatchIn(toks[clauseEnd(n, toks, words, i)].punct))
            ) {
                // When the token itself carries the question mark, clauseEnd returns i at once
                // because END_PUNCT covers it.
                val orgIdx = clauseEnd(n, toks, words, i)
                // The cue lands on the next word only when a pause follows the question.
                val tgt = if (orgIdx + 1 >= n || words[orgIdx + 1].startMs - words[orgIdx].endMs < 250) -1 else orgIdx + 1
                // tgt is either -1 or an index after orgIdx, so the test only rules out -1.
                // Example: the question ends at 5000 ms and the next word starts at 5300 ms, so
                // that word gets question 2.0.
                if (tgt > 0) setHit(hits, tgt, CueHit("question", 2.0))
            }

            val ctaS = match(set.ctaStrong, toks, i)
            if (ctaS != null) {
                setHit(hits, i, CueHit("cta", 2.5 * ctaS.w))
            } else if (match(set.ctaAsk, toks, i) != null) {
                val nearAsk = intArrayOf(i - 3, i - 2, i - 1, i + 1, i + 2, i + 3)
                    .any { it in 0..<n && match(set.ask, toks, it) != null }
                // Example: with durationMs 60000, a needsAsk word starting at or after 42000 ms
                // qualifies without a nearby ask word.
                if (nearAsk || words[i].startMs >= durationMs * 0.7) {
                    setHit(hits, i, CueHit("cta", 2.0))
                }
            }
        }

        // Untargeted cues on function words keep half their weight.
        for (i in 0..<n) {
            // Applies to every slot, including hits placed from other indices, but targeted
            // contrast hits keep full weight.
            if (hits[i] != null && isFn(set, toks, i) && hits[i]!!.target == null) {
                hits[i] = hits[i]!!.copy(weight = hits[i]!!.weight * 0.5)
            }
        }
        // Same length and order as words; null marks a word without a cue.
        return hits.toList()
    }
}
