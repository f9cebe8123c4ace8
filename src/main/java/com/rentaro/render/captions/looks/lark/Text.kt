package com.rentaro.render.captions.looks.lark

import java.util.Locale

/** Devanagari, and the wider Indic range from Devanagari through Sinhala. */
private val DEVA = Regex("[\u0900-\u097F]")
/**
 * Also matches Devanagari, so INDIC decides Indic handling wherever DEVA would.
 */
private val INDIC = Regex("[\u0900-\u0DFF]")
private val MARK = Regex("\\p{M}")
/**
 * Strips only leading and trailing runs, so inner apostrophes stay and "it's" still matches
 * LIGHT_WORDS.
 */
private val EDGE_PUNCT = Regex("^[^\\p{L}\\p{N}\\p{M}]+|[^\\p{L}\\p{N}\\p{M}]+$")

/**
 * Sentence-final and clause-final punctuation, allowing trailing quotes and brackets.
 */
private val THOUGHT_END = Regex("[.!?\u2026\u0964\u0965][\"'\u201D\u2019)\\]]*\$") // . ! ? … । ॥
/**
 * Holds no full stop, so a word closes either a thought or a phrase, never both; trailing quotes
 * or brackets still count, as in 'so,"'.
 */
private val PHRASE_END = Regex("[,;:\u2013\u2014][\"'\u201D\u2019)\\]]*\$") // , ; : – —

/**
 * Function words in English, romanized Hindi and Devanagari.
 */
private val LIGHT_WORDS = listOf(
    "a",
    "an",
    "the",
    "and",
    "or",
    "but",
    "so",
    "if",
    "of",
    "to",
    "in",
    "on",
    "at",
    "by",
    "for",
    "with",
    "from",
    "as",
    "is",
    "am",
    "are",
    "was",
    "were",
    "be",
    "been",
    "it",
    "its",
    "it's",
    "this",
    "that",
    "these",
    "those",
    "i",
    "i'm",
    "me",
    "my",
    "we",
    "our",
    "you",
    "your",
    "you're",
    "he",
    "she",
    "his",
    "her",
    "they",
    "them",
    "their",
    "do",
    "does",
    "did",
    "not",
    "no",
    "just",
    "than",
    "then",
    "there",
    "here",
    "here's",
    "there's",
    "what",
    "which",
    "who",
    "how",
    "when",
    "where",
    "why",
    "can",
    "will",
    "would",
    "could",
    "should",
    "have",
    "has",
    "had",
    "about",
    "into",
    "up",
    "out",
    "over",
    "very",
    "really",
    "also",
    "like",
    "get",
    "got",
    "let",
    "us",
    "all",
    "one",
    // romanized Hindi
    "hai",
    "hain",
    "tha",
    "thi",
    "the",
    "ho",
    "hoga",
    "ke",
    "ki",
    "ka",
    "ko",
    "se",
    "me",
    "mein",
    "mai",
    "main",
    "aur",
    "ya",
    "par",
    "pe",
    "to",
    "toh",
    "bhi",
    "hi",
    "ye",
    "yeh",
    "wo",
    "woh",
    "jo",
    "ek",
    "kya",
    "na",
    "nahi",
    "aap",
    "aapke",
    "apne",
    "unke",
    "uske",
    "iske",
    "liye",
    "sa",
    "si",
    "kar",
    "karo",
    "kuch",
    "jab",
    "tab",
    "maine",
    "mainne",
    "humne",
    "tumne",
    "bas",
    "kiya",
    "kiye",
    "diya",
    "liya",
    "gaya",
    "gayi",
    "raha",
    "rahi",
    "rahe",
    "hota",
    "hoti",
    "hote",
    "mujhe",
    "mera",
    "meri",
    "mere",
    "hum",
    "tum",
    "ab",
    "abhi",
    "phir",
    // and the Devanagari forms
    "है", "हैं", "था", "थी", "थे", "हो", "के", "की", "का", "को", "से", "में",
    "मैं", "और", "या", "पर", "तो", "भी", "ही", "ये", "यह", "वो", "वह",
    "जो", "एक", "क्या", "न", "नहीं", "आप", "आपके", "अपने", "उनके", "लिए", "कि",
    "कर", "हम", "मेरे", "मेरा", "मेरी", "इस", "उस", "अब", "जब", "तब", "सा", "सी",
).map { it.lowercase(Locale.ROOT) }.toHashSet()

/**
 * Leaves out forms that are also English ("to", "the", "me", "hi", "main", "do"), because a single
 * hit marks the whole caption as Roman-Hindi.
 */
private val ROMAN_HINDI = hashSetOf(
    "hai",
    "hain",
    "ke",
    "ka",
    "ko",
    "se",
    "mein",
    "aur",
    "bhi",
    "nahi",
    "kya",
    "toh",
    "liye",
    "unke",
    "aapke",
    "karo",
    "maine",
    "kiya",
    "kiye",
    "diya",
    "liya",
    "gaya",
    "raha",
    "rahe",
    "hota",
    "hote",
    "mujhe",
    "mera",
    "meri",
    "ek",
    "bas",
)

/**
 * Number words in English, romanized Hindi and Devanagari.
 */
private val COUNT_WORDS = listOf(
    "two",
    "three",
    "four",
    "five",
    "six",
    "seven",
    "eight",
    "nine",
    "ten",
    "eleven",
    "twelve",
    "twenty",
    "thirty",
    "forty",
    "fifty",
    "sixty",
    "seventy",
    "eighty",
    "ninety",
    "hundred",
    "thousand",
    "million",
    "billion",
    "lakh",
    "lakhs",
    "crore",
    "crores",
    "percent",
    "double",
    "doubled",
    "triple",
    "half",
    "do",
    "teen",
    "char",
    "paanch",
    "das",
    "sau",
    "hazaar",
    "hazar",
    "दो", "तीन", "चार", "पांच", "पाँच", "छह", "सात", "आठ", "नौ",
    "दस", "सौ", "\u0939\u091C\u093C\u093E\u0930", "हजार", "लाख", "\u0915\u0930\u094B\u0921\u093C", "प्रतिशत",
).map { it.lowercase(Locale.ROOT) }.toHashSet()

/**
 * Any Unicode decimal digit, so Devanagari digits count as figures too.
 */
private val DIGIT = Regex("[\\p{Nd}]")
private val MONEY = Regex("[₹\$€£%]")

/**
 * Does this word read as a figure — a digit, a money or percent sign, or a number word?
 */
fun isFigure(text: String): Boolean {
    val t = text.trim()
    // Digits and signs are checked before the word lists, so "₹do" is a figure while a bare "do"
    // is not.
    if (DIGIT.containsMatchIn(t)) return true
    if (MONEY.containsMatchIn(t)) return true
    val w = bare(t)
    if (w == "do") return false // "do" is also an English function word
    return w in COUNT_WORDS
}

/** JS Math.round: round half up, toward +∞. */
fun jsRound(v: Double): Double = kotlin.math.floor(v + 0.5)
/**
 * Splits on code points so surrogate pairs stay whole: "a😀" gives two entries, not three;
 * combining marks come out as entries of their own.
 */
fun codePoints(s: String): List<String> {
    val ov = ArrayList<String>(s.length)
    var i = 0
    while (i < s.length) {
        val cp = s.codePointAt(i)
        val n = Character.charCount(cp)
        ov.add(s.substring(i, i + n))
        i += n
    }
    return ov
}

/**
 * One Indic character anywhere makes the whole string Indic.
 */
fun isIndic(s: String) = INDIC.containsMatchIn(s)

/**
 * Upper is nullable; null is treated as false.
 */
fun cased(text: String, face: Face) = if (face.upper == true) text.uppercase() else text

private fun advance(ch: String, key: String): Double {
    // A glyph missing from the face falls back: Indic letters to the deva metrics,
    // combining marks to zero width, anything else to the face's average.
    val f = FACE_METRICS.getValue(key)
    f.adv[ch]?.let { return it }
    // The face's own advance wins first, so only glyphs it lacks fall back.
    if (DEVA.containsMatchIn(ch) || INDIC.containsMatchIn(ch)) return FACE_METRICS.getValue("deva").adv[ch] ?: FACE_METRICS.getValue("deva").avg
    // Checked after the Indic test so Indic vowel signs take deva widths; only other marks get
    // zero width.
    if (MARK.containsMatchIn(ch)) return 0.0
    return f.avg
}

/**
 * Advances are in 1/1000 em: 500 at 40px is 20px, plus tracking on every letter, the last
 * included, unlike measure.
 */
fun letterAdvances(text: String, face: Face, px: Double) = codePoints(text).map { ch ->
    LetterAdvance(ch, advance(ch, face.key) / 1000.0 * px + face.tracking * px)
}

/**
 * Width of `text` at `px` in `face`'s metrics: the letter advances plus tracking
 * between letters.
 */
fun measure(text: String, face: Face, px: Double) =
    codePoints(text).sumOf { advance(it, face.key) } / 1000.0 * px +
        maxOf(0, codePoints(text).size - 1) * face.tracking * px

/** The cap height in em; Indic text uses the deva metrics. */
fun capOf(face: Face, text: String? = null): Double {
    // The text argument only switches metrics; without it the face's own are used.
    val f = FACE_METRICS.getValue(if (text != null && isIndic(text)) "deva" else face.key)
    return f.cap / 1000.0
}

/** The face's x-height in em. */
fun xhOf(face: Face): Double = FACE_METRICS.getValue(face.key).xh / 1000.0

/** The descender depth in em; Indic text uses the deva metrics. */
fun descOf(face: Face, text: String? = null): Double {
    val f = FACE_METRICS.getValue(if (text != null && isIndic(text)) "deva" else face.key)
    return f.desc / 1000.0
}

/** lowercased, edge-punctuation-stripped — fuzzy word identity for highlight matching. */
fun bare(text: String): String = EDGE_PUNCT.replace(text, "").lowercase()

/**
 * Does this word close a THOUGHT — sentence-final punctuation (. ! ? …, Devanagari
 * । ॥)?
 */
fun closesThought(text: String) = THOUGHT_END.containsMatchIn(text.trim())

/** Does this word close a CLAUSE — a soft phrase-break (, ; : – —)? */
fun closesPhrase(text: String) = PHRASE_END.containsMatchIn(text.trim())

/**
 * Is this a Roman-Hindi (transliterated) caption? No Indic script anywhere, but it
 * carries the romanized function words that mark Hindi rather than English.
 */
fun isRomanHindi(texts: List<String>): Boolean {
    // An empty caption is never Roman-Hindi.
    if (texts.isEmpty()) return false
    // Any Indic script disqualifies, even alongside romanized words.
    if (texts.any { INDIC.containsMatchIn(it) }) return false
    return texts.any { bare(it) in ROMAN_HINDI }
}

/** Is this a function word ("to","and","the"), or nothing once stripped? */
fun isFunctionWord(text: String): Boolean {
    // Pure punctuation or symbols strip to empty and count as function words.
    val w = bare(text)
    return w.isEmpty() || w in LIGHT_WORDS
}

/** 32-bit FNV-1a over the string's UTF-16 chars. */
fun hash32(s: String): Long {
    // Long keeps the multiply exact: a value under 2^32 times a prime under 2^25 stays under 2^57.
    var h = 0x811C9DC5L
    // Hashes UTF-16 units, not UTF-8 bytes, so non-ASCII text differs from byte-wise FNV-1a.
    for (i in s.indices) {
        h = h xor s[i].code.toLong()
        h = (h * 0x01000193L) and 0xFFFFFFFFL
    }
    return h and 0xFFFFFFFFL
}
