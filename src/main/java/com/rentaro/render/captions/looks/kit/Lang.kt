package com.rentaro.render.captions.looks.kit

// ── Word classes and scripts: what a phrase may end or start with, small words, Hinglish ──

/** Sentence punctuation, optionally followed by closing quotes or brackets, at the very end. */
val SENTENCE_END = Regex("[.!?।॥…][\"'”’)\\]]*\\z")

/** Clause punctuation, optionally followed by closing quotes or brackets, at the very end. */
val CLAUSE_END = Regex("[,;:—–][\"'”’)\\]]*\\z")

private val EDGE_PUNCT = Regex("^[^\\p{L}\\p{N}]+|[^\\p{L}\\p{N}\\p{M}]+\\z")
private val POSSESSIVE = Regex("['’]s\\z")

/** Lower-cased word without edge punctuation or a possessive 's: "World's," gives "world". */
fun bare(text: String): String = text.lowercase().replace(EDGE_PUNCT, "").replace(POSSESSIVE, "")

private fun words(s: String): Set<String> = s.split(' ').filter { it.isNotEmpty() }.toHashSet()

// English function words: never picked as big words.
private val SMALL_EN = words(
    "a an the and or but nor if so of to in on at by for from with as into onto than then is are was were be been " +
        "am do does did it its this that these those i you he she we they me him us them my your his her our their " +
        "not no will would can could should shall may might must just has have had there here up out about over",
)

// Romanised Hindi and Devanagari function words.
private val SMALL_HI = words(
    "hai hain ho tha thi the ka ki ke ko se me mein par pe aur ya na nahi bhi to toh hi jo ek koi ne " +
        "main mai hum tum aap wo woh ye yeh",
)
private val SMALL_DEVA = words("है हैं हो था थी थे का की के को से में पर पे और या न नहीं भी तो ही जो एक कोई ने मैं हम तुम आप वो ये")

// A phrase should not end right after these: they lean on the word that follows.
private val NO_END_EN = words(
    "a an the and or but nor of to in on at by for from with as into onto than if so that my your his her our " +
        "their its this these those i we you they he she is are was were be am very",
)
private val NO_END_HI = words("aur ya ki ke ka agar to jo ek koi")
private val NO_END_DEVA = words("और या कि अगर जो एक कोई")

// A phrase should not start with these: they lean on the word before (Hindi postpositions, tails).
private val NO_START_EN = words("n't 's 've 'll 're 'd")
private val NO_START_HI = words("ka ki ke ko se me mein par pe ne hai hain tha thi the")
private val NO_START_DEVA = words("का की के को से में पर पे ने है हैं था थी थे")

// Words that mark romanised Hindi.
private val HINGLISH_MARKERS = words(
    "hai hain tha thi ka ki ke ko se mein nahi nahin bhi aur kya kyun kaise kaun yeh woh wo aap hum tum mera meri " +
        "mere tera teri apna apni bahut accha acha matlab yaar bhai kar karo karna raha rahi rahe gaya gayi hua hui " +
        "sab kuch abhi phir toh lekin agar jab tab",
)

private val LANG_HINGLISH = Regex("^(hi|hinglish)([-_]latn)?$|^hi[-_]en$", RegexOption.IGNORE_CASE)

/**
 * True when [texts] read as romanised Hindi: a Hindi [lang] ("hi", "hi-Latn", "hinglish") with mostly
 * Latin words, or Latin words of which at least two, and a tenth or more, are Hindi marker words.
 */
fun looksHinglish(texts: List<String>, lang: String? = null): Boolean {
    val latin = texts.filter { scriptOf(it) == "latn" }
    if (lang != null && LANG_HINGLISH.matches(lang.trim())) return latin.size * 2 > texts.size
    if (latin.isEmpty()) return false
    val hits = latin.count { bare(it) in HINGLISH_MARKERS }
    return hits >= 2 && hits * 10 >= latin.size
}

/** A function word ("the", "of"; with [WordClassOpts.hinglish] also "hai", "ka"): never a big word. */
fun isSmallWord(text: String, opts: WordClassOpts): Boolean {
    val b = bare(text)
    if (b.isEmpty()) return true
    return b in SMALL_EN || b in SMALL_DEVA || (opts.hinglish && b in SMALL_HI)
}

/** True when a phrase should not end right after [text]. */
fun noEndAfter(text: String, opts: WordClassOpts): Boolean {
    val b = bare(text)
    return b in NO_END_EN || b in NO_END_DEVA || (opts.hinglish && b in NO_END_HI)
}

/** True when a phrase should not start with [text]. */
fun noStartWith(text: String, opts: WordClassOpts): Boolean {
    val t = text.lowercase()
    if (NO_START_EN.any { t.startsWith(it) }) return true
    val b = bare(text)
    return b in NO_START_DEVA || (opts.hinglish && b in NO_START_HI)
}

/**
 * The script tag of one code point: "latn" for Latin letters, the [INDIC_PARTNERS] tag for an Indic
 * script, "other" for letters of any other script, and null for digits, punctuation, spaces and marks.
 */
fun scriptOfChar(cp: Int): String? = when (cp) {
    in 0x0900..0x097F, in 0xA8E0..0xA8FF, in 0x1CD0..0x1CFF -> "deva"
    in 0x0980..0x09FF -> "beng"
    in 0x0A00..0x0A7F -> "guru"
    in 0x0A80..0x0AFF -> "gujr"
    in 0x0B00..0x0B7F -> "orya"
    in 0x0B80..0x0BFF -> "taml"
    in 0x0C00..0x0C7F -> "telu"
    in 0x0C80..0x0CFF -> "knda"
    in 0x0D00..0x0D7F -> "mlym"
    else -> when {
        !Character.isLetter(cp) -> null
        Character.UnicodeScript.of(cp) == Character.UnicodeScript.LATIN -> "latn"
        else -> "other"
    }
}

/** The script a word is set in: its first Indic or other script, else "latn" (also for digits and punctuation). */
fun scriptOf(text: String): String {
    var i = 0
    while (i < text.length) {
        val cp = Character.codePointAt(text, i)
        val s = scriptOfChar(cp)
        if (s != null && s != "latn") return s
        i += Character.charCount(cp)
    }
    return "latn"
}
