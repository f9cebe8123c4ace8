package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.contract.DrawInput

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode

import kotlin.math.ceil
import kotlin.math.floor

private val FLOAT_PREFIX =
    Regex("""^[+-]?(?:\d+\.?\d*|\.\d+)(?:[eE][+-]?\d+)?""")

// ── Grid primitives ───────────────────────────────────────────────────────────

/** Clamp [v] to [0..1] by default. */
fun clamp(v: Double, lo: Double = 0.0, hi: Double = 1.0): Double {
    if (v < lo) return lo
    if (v > hi) return hi
    return v
}

/** Where v sits in [a..b], clamped 0..1. */
fun between(v: Double, a: Double, b: Double): Double {
    // A zero-width range acts as a step: 1 at or past b, else 0.
    if (b == a) return if (v >= b) 1.0 else 0.0
    return clamp((v - a) / (b - a))
}

/** FNV-1a 32-bit hash of [s] → unsigned double (mirrors the JS `hashString`). */
fun hashString(s: String): Double {
    var h = 0x811c9dc5.toInt()
    for (i in s.indices) {
        h = h xor s[i].code
        // Int multiplication wraps modulo 2^32, matching the 32-bit multiply of the JS version.
        // s[i] is a UTF-16 unit, so a surrogate pair is hashed as two units.
        h *= 0x01000193
    }
    // The signed result is read as unsigned, so -1 becomes 4294967295.0.
    return (h.toLong() and 0xFFFFFFFFL).toDouble()
}

/** ToUint32 of a JS number: Inf/NaN → 0, else the value truncated toward zero, modulo 2^32. */
fun toUint32(d: Double): Long {
    if (d.isNaN() || d.isInfinite()) return 0L
    // Truncates toward zero. For example, -1.5 becomes -1, which the mod below maps to 4294967295.
    val f = if (d < 0) ceil(d) else floor(d)
    // double → exact integer via BigDecimal, then ToUint32 (mod 2^32) to mirror the JS coercion.
    val bn = BigDecimal(f).toBigInteger()
    // BigInteger.mod always returns a non-negative result, so the value lands in [0, 2^32).
    val mod = bn.mod(BigInteger.valueOf(4294967296L))
    return mod.toLong()
}

/**
 * A deterministic Mulberry32 stream seeded from the FNV-1a hash of [seed].
 */
fun seeded(seed: String): () -> Double = mulberry(toUint32(hashString(seed)).toInt())

/** JS `seeded(number)`: ToUint32(seed) then the same mulberry32 stream as the string version. */
fun seeded(seed: Double): () -> Double = mulberry(toUint32(seed).toInt())

private fun mulberry(start: Int): () -> Double {
    var t = start
    return {
        t = (t + 0x6d2b79f5).toInt()
        var m = t
        // "m or 1" keeps the multiplier odd. All arithmetic wraps in 32 bits.
        m = (m xor (m ushr 15)) * (m or 1)
        m = m xor (m + ((m xor (m ushr 7)) * (m or 61)))
        m = m xor (m ushr 14)
        (m.toLong() and 0xFFFFFFFFL).toDouble() / 4294967296.0
    }
}

/** Stable unit double (0..1) per key, no RNG state — same as `seeded(key)()`. */
fun unit(key: String): Double = seeded(key)()

/** Deterministic pick: stable across re-renders, spread across the elements. */
fun <T> pickBy(items: List<T>, key: String): T = items[(hashString(key) % items.size).toInt()]

// ── Shared resolvers ──────────────────────────────────────────────────────────

/**
 * Per-run seed: the input's own seed, else the ids of its first four words joined by "|".
 */
fun talkSeed(input: DrawInput): String = input.seed ?: input.words.take(4).joinToString("|") { it.id }

/**
 * JS `Math.round`: halves round toward +∞.
 */
fun jsRound(x: Double): Double = floor(x + 0.5)

/** Split a string into its code points (JS `[...s]` — a surrogate pair is one unit). */
fun codePointStrings(s: String): List<String> {
    val out = ArrayList<String>(s.length)
    var i = 0
    while (i < s.length) {
        val cp = s.codePointAt(i)
        val n = Character.charCount(cp)
        out.add(s.substring(i, i + n))
        i += n
    }
    return out
}

/** JS `[...s].length` — number of code points (an astral glyph counts once). */
fun codePointLength(s: String): Int = s.codePointCount(0, s.length)

/**
 * A Unicode mark (non-spacing, spacing combining or enclosing).
 */
fun isMark(cp: Int): Boolean = when (Character.getType(cp)) {
    Character.NON_SPACING_MARK.toInt(),
    Character.COMBINING_SPACING_MARK.toInt(),
    Character.ENCLOSING_MARK.toInt(),
    -> true
    else -> false
}

/**
 * JS `parseFloat`: skips leading JS whitespace, accepts a leading (signed) Infinity, otherwise the
 * longest decimal prefix; NaN when there is none.
 */
fun parseFloatJs(s: String): Double {
    // Skip leading JS whitespace.
    var start = 0
    // Steps by code point, so whitespace outside the BMP would be skipped correctly as well.
    while (start < s.length && isJsSpace(s.codePointAt(start))) {
        start += Character.charCount(s.codePointAt(start))
    }
    val rest = s.substring(start)
    when {
        // Infinity is checked first because the prefix regex only matches digits.
        rest.startsWith("Infinity") || rest.startsWith("+Infinity") -> return Double.POSITIVE_INFINITY
        rest.startsWith("-Infinity") -> return Double.NEGATIVE_INFINITY
    }
    // The regex is anchored at the start. "12px" yields "12", and "1e" yields "1" because the
    // exponent needs digits.
    val prefix = FLOAT_PREFIX.find(rest)?.value ?: return Double.NaN
    return prefix.toDoubleOrNull() ?: Double.NaN
}

/**
 * The number truncated toward zero as a plain integer string; NaN and ±Infinity by name, and a
 * magnitude ≥ 1e21 in the double's own notation.
 */
fun jsIntString(d: Double): String {
    if (d.isNaN()) return "NaN"
    if (d.isInfinite()) return if (d > 0) "Infinity" else "-Infinity"
    // -0.0 equals 0.0, so it also prints "0".
    if (d == 0.0) return "0"
    if (kotlin.math.abs(d) >= 1e21) return d.toString()
    // BigDecimal(d) holds the exact binary value, and DOWN truncates toward zero. For example,
    // -2.7 gives "-2".
    return BigDecimal(d).setScale(0, RoundingMode.DOWN).toPlainString()
}

/** Is this code point JS whitespace (WhiteSpace + LineTerminator)? */
fun isJsSpace(cp: Int): Boolean =
    cp == 0x20 || cp == 0x09 || cp == 0x0A || cp == 0x0B || cp == 0x0C || cp == 0x0D ||
        cp == 0xA0 || cp == 0x1680 || cp in 0x2000..0x200A || cp == 0x2028 || cp == 0x2029 ||
        cp == 0x202F || cp == 0x205F || cp == 0x3000 || cp == 0xFEFF

/** Linear interpolate [a]→[b] at [k]. */
fun lerp(a: Double, b: Double, k: Double): Double = a + (b - a) * k
