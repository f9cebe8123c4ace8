package com.rentaro.core.emphasis

import kotlin.math.roundToInt

// Smart emphasis — picks the words of a caption chunk worth emphasising.
//
// Pure logic, no UI.

object Emphasis {

    /**
     * These ranges are the Unicode Devanagari-through-Sinhala blocks plus the Arabic block.
     */
    private val NON_LATIN = Regex("[\u0900-\u0dff\u0600-\u06ff]")
private val NOT_WORD_CHAR = Regex("[^A-Za-z0-9\u0900-\u0dff\u0600-\u06ff]")
private val LATIN = Regex("[A-Za-z]")

// Reference lexicon — fillers, articles, pronouns, auxiliaries & connectors for English and romanised
// Hindi. A token is a stopword when its lowercase form sits here.
private val STOP: Set<String> = setOf(
    "hai","hain","tha","thi","the","ho","hoga","hogi","hota","hoti","hua","hue","raha","rahi","rahe","rha","rhi","gaya","gayi","gaye",
    "ka","ki","ke","ko","ne","se","mein","me","par","pe","tak","bina","liye","wala","wali","wale",
    "yeh","yah","ye","wo","woh","vo","is","us","in","un","iska","uska","inka","unka","isko","usko",
    "aur","ya","toh","to","bhi","hi","na","naa","nahi","nahin","nai","mat","kya","kyun","kyu","kyunki","kaise","kaisa","kaisi",
    "ek","do","teen","koi","kuch","kuchh","sab","saara","saari","sara","sari","bahut","kaafi","kafi","sirf","bas",
    "abhi","ab","jab","tab","agar","lekin","magar","phir","fir","jo","jis","matlab","yaani",
    "waise","aisa","aise","jaise","jese","aap","hum","tum","main","mai","mera","meri","mere","tera","teri","apna","apni","apne","uske","iske",
    "yahan","wahan","yaha","waha","karo","kar","karna","karne","karta","karti","karte","kiya","kiye","diya","dena","lena","hona",
    "a","an","is","are","was","were","be","been","being","am","have","has","had","does","did","will","would","could","should","may","might","shall","must","can","cant","wont","dont",
    "it","its","this","that","these","those","i","me","my","mine","we","our","ours","us","you","your","yours","he","him","his","she","her","hers","they","them","their","theirs","who","whom","whose","which","what","where","when","why","how",
    "in","on","at","by","for","from","with","of","off","up","down","out","into","onto","over","under",
    "as","if","but","or","nor","and","not","no","yes","so","than","then","just","very","too","also","here","there","now","well","after","before","between","through","during","about","around",
    "again","all","any","some","more","most","much","such","each","every",
    // high-frequency content words that aren't worth emphasising
    "add","show","shows","showed","make","makes","made","get","gets","got","use","uses","used","using","see","seen","look","looks","looking",
    "go","goes","going","went","come","comes","came","give","gives","gave","want","wants","need","needs","like","likes","know","knows",
    "think","thinks","tell","say","says","said","saying","take","takes","took","put","set","let","keep","turn","open","opens","close",
    "click","clicks","tap","taps","try","tries",
    "really","actually","basically","literally","simply","maybe","okay","ok","yeah","yep","guys","bhai","bro","dude",
    "thing","things","way","ways","lot","lots","bit","kind","sort","stuff","one","two","three","type"
)

// How tempting each word is to emphasise — higher = more worth it. A digit is the strongest signal,
// then purely Latin tokens in mixed-script text, capitalised tokens after the first word,
// acronym-shaped tokens, then sheer length. Empty tokens and stopwords score -1.
fun score(text: String, i: Int, mixedScript: Boolean): Int {
    // Punctuation and other symbols are stripped before scoring, so "Hello," scores as "Hello".
    val t = text.replace(NOT_WORD_CHAR, "")
    if (t.isEmpty()) return -1
    // Only the lowercase form is compared, and STOP holds Latin entries only. A token in the
    // listed scripts is therefore never a stopword.
    if (t.lowercase() in STOP) return -1
    var s = 1
    if (t.any { it in '0'..'9' }) s += 8
    if (mixedScript && LATIN.containsMatchIn(t) && !NON_LATIN.containsMatchIn(t)) s += 6
    // i > 0 keeps a sentence-initial capital from counting.
    if (t[0] in 'A'..'Z' && i > 0) s += 4
    // This matches two or more capitals anywhere in the token. "API" at i > 0 scores 1 + 4 + 3 =
    // 8, while "iPhone15" scores 1 + 8 + 2 = 11.
    if (Regex("[A-Z].*[A-Z]").containsMatchIn(t)) s += 3
    if (t.length >= 6) s += 2
    if (t.length >= 9) s += 1
    return s
}

/** Indices of the words to emphasise within one caption chunk. */
fun indices(words: List<String>): List<Int> {
    if (words.isEmpty()) return emptyList()
    val mixed = words.any { NON_LATIN.containsMatchIn(it) }
    val scores = words.mapIndexed { i, w -> score(w, i, mixed) }
    // ~18% of the words, rounded, and at least one.
    val cap = maxOf(1, (words.size * 0.18).roundToInt())
    // Only positive scores qualify. Equal scores favour the earlier word, and the final sort
    // restores word order.
    val picked = scores.indices.filter { scores[it] > 0 }
        .sortedWith(compareByDescending<Int> { scores[it] }.thenBy { it })
        .take(cap)
        .sorted()
    // Collapse index-adjacent keepers to a single one (the stronger).
    val out = mutableListOf<Int>()
    // Each index is compared with the last kept index, not the previous pick. With picks 3, 4, 5,
    // if 3 outscores 4, then 5 is kept as well. On a tie the earlier word stays, and the result
    // can be shorter than cap.
    for (i in picked) {
        val last = out.lastOrNull()
        if (last != null && last == i - 1) {
            if (scores[i] > scores[last]) out[out.size - 1] = i
            continue
        }
        out += i
    }
    return out
}

}
