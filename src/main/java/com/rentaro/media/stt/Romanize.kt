package com.rentaro.media.stt

/**
 * Offline romanisation of the Indic scripts (Devanagari through Malayalam), used when the
 * translate service can't give roman text. The nine scripts share one layout, 0x80 code points
 * each, so one table read by offset covers them all.
 */
object Romanize {
    private const val FIRST = 0x0900
    private const val LAST = 0x0D7F

    private val VOWELS = mapOf(
        0x05 to "a", 0x06 to "aa", 0x07 to "i", 0x08 to "ee", 0x09 to "u", 0x0A to "oo", 0x0B to "ri",
        0x0C to "li", 0x0D to "e", 0x0E to "e", 0x0F to "e", 0x10 to "ai", 0x11 to "o", 0x12 to "o",
        0x13 to "o", 0x14 to "au",
    )
    private val SIGNS = mapOf(
        0x3E to "aa", 0x3F to "i", 0x40 to "ee", 0x41 to "u", 0x42 to "oo", 0x43 to "ri", 0x44 to "ri",
        0x45 to "e", 0x46 to "e", 0x47 to "e", 0x48 to "ai", 0x49 to "o", 0x4A to "o", 0x4B to "o",
        0x4C to "au",
    )
    private val CONSONANTS = listOf(
        "k", "kh", "g", "gh", "n", "ch", "chh", "j", "jh", "n", "t", "th", "d", "dh", "n",
        "t", "th", "d", "dh", "n", "n", "p", "ph", "b", "bh", "m", "y", "r", "r", "l", "l", "l",
        "v", "sh", "sh", "s", "h",
    )
    private val EXTRA = mapOf(
        0x58 to "q", 0x59 to "kh", 0x5A to "gh", 0x5B to "z", 0x5C to "r", 0x5D to "rh", 0x5E to "f", 0x5F to "y",
    )
    private const val VIRAMA = 0x4D

    fun hasNativeScript(s: String): Boolean = s.any { it.code in FIRST..LAST }

    /** [s] with every Indic letter spelled in Latin; other characters pass through. */
    fun romanizeLocal(s: String): String {
        val out = StringBuilder()
        var pendingA = false
        fun flushA(atWordEnd: Boolean) {
            // The inherent vowel is dropped at the end of a word ("kamal", not "kamala").
            if (pendingA && !atWordEnd) out.append('a')
            pendingA = false
        }
        for (ch in s) {
            val c = ch.code
            if (c !in FIRST..LAST) {
                flushA(atWordEnd = true)
                out.append(ch)
                continue
            }
            val off = (c - FIRST) % 0x80
            val consonant = when (off) {
                in 0x15..0x39 -> CONSONANTS[off - 0x15]
                else -> EXTRA[off]
            }
            when {
                consonant != null -> { flushA(false); out.append(consonant); pendingA = true }
                off in SIGNS -> { pendingA = false; out.append(SIGNS.getValue(off)) }
                off == VIRAMA -> pendingA = false
                off in VOWELS -> { flushA(false); out.append(VOWELS.getValue(off)) }
                off == 0x01 || off == 0x02 -> { flushA(false); out.append('n') }
                off == 0x03 -> { flushA(false); out.append('h') }
                off == 0x50 -> { flushA(false); out.append("om") }
                off == 0x64 || off == 0x65 -> { flushA(true); out.append('.') }
                off in 0x66..0x6F -> { flushA(true); out.append('0' + (off - 0x66)) }
                else -> Unit // nukta, avagraha and the rest carry no sound of their own
            }
        }
        flushA(atWordEnd = true)
        return out.toString()
    }

    /** Each segment romanised locally. */
    fun romanizeLocal(segments: List<String>): List<String> = segments.map { romanizeLocal(it) }

    /** Segments the service left in native script are romanised locally; the rest are kept. */
    fun ensureRomanSegments(segments: List<String>): List<String> =
        segments.map { if (hasNativeScript(it)) romanizeLocal(it) else it }
}
