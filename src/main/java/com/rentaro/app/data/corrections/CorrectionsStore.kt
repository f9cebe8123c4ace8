package com.rentaro.app.data.corrections

import android.content.Context
import android.content.SharedPreferences
import com.rentaro.app.data.Net
import com.rentaro.core.model.TWord
import kotlin.ranges.coerceIn
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * The correction learning layer, kept in the app's shared preferences.
 *
 * Records:
 * 1. **Single-word spelling fixes**. When the same token shows up again it is swapped to the
 *    remembered right spelling by [applyLearnedSpelling].
 * 2. **A timing lead-bias**: a running mean of timing-edit deltas, clamped to
 *    ±[BIAS_CLAMP_MS]; reset via [resetTimingBias].
 *
 * Multi-word corrections are ignored.
 */
class CorrectionsStore(context: Context) {

    private val prefs = context.getSharedPreferences("rentaro_corrections_v1", Context.MODE_PRIVATE)

    @Serializable
    private data class Stored(
        val spell: List<SpellingCorrection> = emptyList(),
        val leadBiasMs: Int = 0,
        val biasSamples: Int = 0,
    )

    /**
     * Missing or undecodable JSON yields an empty Stored, and the next write then replaces
     * whatever was there.
     */
    private fun read(): Stored = prefs.getString(KEY, null)
        ?.let { runCatching { Net.json.decodeFromString<Stored>(it) }.getOrNull() }
        ?: Stored()

    private fun write(s: Stored) {
        // apply() updates the in-memory preferences at once, so the next read() sees the change
        // while the disk write finishes later.
        prefs.edit().putString(KEY, Net.json.encodeToString(s)).apply()
    }

    // --- writes -----------------------------------------------------------

    /** Record one single-word correction. Multi-word sequences are not stored.
     *  Canonical identity is (lang, normalized ORIGINAL); the stored `wrong` keeps the
     *  ORIGINAL spelling of the first sighting, and the count goes up on every repeat. */
    @Synchronized
    fun recordSpellingCorrection(wrong: String, right: String, lang: String) {
        val w = wrong.trim()
        val r = right.trim()
        if (w.isEmpty() || r.isEmpty()) return
        if (norm(w) == norm(r)) return // punctuation-only / cap-only change — nothing to teach
        if (!single(w) || !single(r)) return
        val key = scope(lang, norm(w))
        val stored = read()
        val existing = stored.spell.firstOrNull { it.key == key }
        val entry = SpellingCorrection(
            key = key,
            wrong = existing?.wrong ?: w,
            right = r,
            lang = lang,
            count = (existing?.count ?: 0) + 1,
            lastUsed = System.currentTimeMillis(),
        )
        // Dropping the old entry and appending keeps one entry per key, with the latest recording
        // at the end.
        write(stored.copy(spell = stored.spell.filter { it.key != key } + entry))
    }

    /** One timing-edit sample of [deltaMs]: folded into the running mean lead bias,
     *  clamped to ±[BIAS_CLAMP_MS]. A zero delta is ignored. */
    @Synchronized
    fun recordTimingBias(deltaMs: Int) {
        if (deltaMs == 0) return
        // Read-modify-write runs under the instance lock, so concurrent samples on this instance
        // are not lost.
        val s = read()
        val n = s.biasSamples + 1
        // Incremental mean: bias + (delta - bias) / n. With a bias of 100 after one sample and a
        // delta of 40, it becomes 100 + (40 - 100) / 2 = 70. The stored bias is the clamped value,
        // so later samples fold into it.
        val bias = Math.round(s.leadBiasMs + (deltaMs - s.leadBiasMs).toDouble() / n)
            .toDouble()
            .coerceIn(-BIAS_CLAMP_MS.toDouble(), BIAS_CLAMP_MS.toDouble())
            .toInt()
        write(s.copy(leadBiasMs = bias, biasSamples = n))
    }

    // --- reads ------------------------------------------------------------

    /** Swap in remembered spellings: every single-word token whose normalized text matches
     *  a stored correction's original under [lang] gets the corrected spelling. */
    fun applyLearnedSpelling(words: List<TWord>, lang: String): List<TWord> {
        val store = read().spell.associateBy { it.key }
        if (words.isEmpty() || store.isEmpty()) return words
        return words.map { w ->
            if (!single(w.text)) return@map w
            val c = store[scope(lang, norm(w.text))] ?: return@map w
            if (norm(c.wrong) != norm(w.text)) return@map w
            w.copy(text = c.right)
        }
    }

    fun leadBiasMs(): Int = read().leadBiasMs

    fun list(): List<SpellingCorrection> = read().spell.sortedByDescending { it.lastUsed }

    // --- deletes ------------------------------------------------------------

    @Synchronized
    fun delete(key: String) {
        val s = read()
        write(s.copy(spell = s.spell.filter { it.key != key }))
    }

    @Synchronized
    fun resetTimingBias() = write(read().copy(leadBiasMs = 0, biasSamples = 0))

    companion object {
        private const val KEY = "corrections"
        private const val BIAS_CLAMP_MS = 150
        private val PUNCT =
            Regex("[\u0964,.!?;:\"\u201c\u201d'\u2018\u2019\u300c\u300d\u3010\u3011()\\[\\]]")

        // For example, "“Hello,”" becomes "hello".
        fun norm(s: String): String = PUNCT.replace(s, "").trim().lowercase()
        // Splits on whitespace runs, so " word " counts as one and "new york" as two. A blank
        // string counts as zero and is not single.
        private fun single(s: String) = s.trim().split(Regex("\\s+")).count { it.isNotEmpty() } == 1
        fun scope(writingSystem: String, languageCode: String) = "$writingSystem:$languageCode"
    }
}
