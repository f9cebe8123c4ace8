package com.rentaro.render.captions.engine

import java.util.concurrent.ConcurrentHashMap

/**
 * Optional trace of which face file [FontBook] picks per word, family, weight and italic.
 * Each distinct line goes to [sink] once until [reset].
 */
object FontTrace {
    /** Null turns tracing off. */
    @kotlin.concurrent.Volatile
    var sink: ((String) -> Unit)? = null

    private val seen = ConcurrentHashMap.newKeySet<String>()

    fun reset() {
        seen.clear()
    }

    /** Reports the face file used for [word]: [userFont] when given, else the bundled file
     *  [FontBook] picks for [family] at this weight+italic. */
    internal fun note(
        word: String?,
        family: Family,
        weight: Int,
        italic: Boolean,
        userFont: String? = null,
    ) {
        // Returns before resolving a face, so tracing costs nothing when off.
        val out = sink ?: return
        val file = userFont?.let { "user font $it" } ?: FontBook.faceFor(family, weight, italic)
        val line = "word='${word ?: ""}' family=${family.css} file=$file weight=$weight italic=$italic"
        // Duplicate lines are dropped; the set keeps every distinct line until reset, so it grows
        // with each new word.
        if (seen.add(line)) out(line)
    }
}
