/*
 * Builds a clip's posting checklist and its post text. The clip overload extracts the first word,
 * duration, scores and hook, then delegates to the main overload. That overload tests the
 * normalized first word against weak openers and turns each present score into a pass or fail. A
 * score key absent from the map drops its check, so the list holds four to seven entries in a
 * fixed order.
 */
package com.rentaro.core.clips

import java.text.Normalizer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object PostCheck {
    data class Check(val id: String, val ok: Boolean, val label: String, val note: String? = null)

    // A weak first word means it opens mid-thought or with "so"/"and".
    private val WEAK_OPENERS = setOf(
        "so", "and", "but", "um", "uh", "like", "yeah", "okay", "ok",
        "basically", "actually", "toh", "aur", "lekin", "matlab", "haan",
        "ki", "to", "because", "also",
    )

    /**
     * Lowercases, splits accents off with NFKD, then strips every run of non-letter, non-digit
     * characters, so "So," becomes "so" and "Café" becomes "cafe".
     */
    private fun bare(t: String): String = Normalizer
        .normalize(t.lowercase(), Normalizer.Form.NFKD)
        .replace(Regex("[^\\p{L}\\p{N}]+"), "")

    fun checks(
        firstWord: String?,
        duration: Double,
        stranger: Map<String, Double>,
        hook: String?,
        hookTitle: Boolean,
    ): List<Check> {
        // Null or punctuation-only input becomes empty, so it takes the no-words branch below.
        val first = bare(firstWord ?: "")
        val weak = first in WEAK_OPENERS

        // A score of 7 or more counts as strong; a missing score skips the check.
        val strong: (String) -> Boolean? = { key ->
            val v = stranger[key]
            if (v == null) null else v >= 7.0
        }

        val list = mutableListOf<Check>()
        list.add(
            if (first.isNotEmpty()) {
                Check(
                    "opens", !weak, "Opens on a strong line",
                    if (weak) "It starts on \"${firstWord ?: ""}\". Trim the first word so it starts on the point." else null,
                )
            } else {
                Check("opens", false, "Opens on a strong line", "No words were found at the start.")
            },
        )
        // Passes only when the title flag is set and the hook text is non-empty; failing either
        // gives the same note.
        list.add(
            Check(
                "hook", hookTitle && !hook.isNullOrEmpty(), "A title over the first seconds",
                if (hookTitle && !hook.isNullOrEmpty()) null else "Add a title card in the editor: in the study, the better viewed clips of the same guest had one more often.",
            ),
        )
        // Omitted when the key is absent; a score of 7.0 passes and 6.9 fails.
        strong("clear")?.let { ok ->
            list.add(Check("alone", ok, "Makes sense on its own", if (ok) null else "Someone who never saw the episode may be lost. Start it a sentence earlier."))
        }
        strong("delivered")?.let { ok ->
            list.add(Check("payoff", ok, "Ends on the payoff", if (ok) null else "It stops before the point lands. Let it run to the end of the answer."))
        }
        strong("send")?.let { ok ->
            list.add(Check("send", ok, "Worth sending to someone", if (ok) null else "Post the clips that pass this first."))
        }
        list.add(
            Check(
                "length", true,
                when {
                    // This check always passes and only its label varies: 30 seconds gets the
                    // first label, exactly 60 the second, 60.5 the third.
                    duration < 35 -> "Short enough to finish"
                    duration <= 60 -> "The length editors use for interview clips"
                    else -> "Long enough to tell it whole"
                },
            ),
        )
        // Always reported as passing.
        list.add(Check("sound", true, "Sound levelled for Reels and Shorts"))
        return list
    }

    // Takes the first word from the text of the first entry in the edit's "words" array.
    fun checks(clip: ClipItem, hookTitle: Boolean): List<Check> {
        // Each step is a safe cast, so a missing "words", an empty array or a non-object entry
        // gives null.
        val firstWord = (((clip.edit["words"] as? JsonArray)?.firstOrNull() as? JsonObject)?.get("text") as? JsonPrimitive)?.contentOrNull
        return checks(firstWord, clip.duration, clip.stranger, clip.hook, hookTitle)
    }

    fun postText(caption: String?, hashtags: List<String>, title: String?): String {
        val tags = hashtags.joinToString(" ") { n -> if (n.startsWith("#")) n else "#$n" }
        val body = caption?.ifEmpty { null } ?: title
        // The caption falls back to the title when null or empty, and empty parts are dropped
        // before joining with a blank line; caption "", tags [a, #b] and title "T" give T, a blank
        // line, then #a #b.
        return listOf(body, tags).filter { !it.isNullOrEmpty() }.joinToString("\n\n")
    }
    fun postText(c: ClipItem): String = postText(c.caption, c.hashtags, c.title)
}
