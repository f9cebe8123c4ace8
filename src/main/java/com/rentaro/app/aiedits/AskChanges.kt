/*
 * Reduces a render's JSON and its project to a snapshot of comparable strings and counts, then
 * turns two such snapshots into one readable sentence of differences. `of` builds a Parts from the
 * render's plan, words, overlays and inks, plus the project's directed brief, chosen music bed and
 * hook settings. `what` compares two Parts field by field, mostly through list equality. The
 * string formats that `of` produces therefore decide what `what` reports as changed.
 */
package com.rentaro.app.aiedits

import com.rentaro.core.model.Music
import com.rentaro.core.model.Project
import java.util.Locale
import kotlin.math.sign
import org.json.JSONObject

// Describes which parts of the look differ between two renders: sound effects, music,
// zooms, stressed words, b-roll, callouts and the hook title.
object AskChanges {

    class Parts(
        val sounds: List<String>,                     // per placement: "at|role|for"
        val level: String?,                           // brief "sound" level
        val stressed: List<String>,
        val broll: List<String>,
        val callouts: Int,
        val zoom: String,
        val music: Triple<String, String, String>?,   // mood, bed id, cue list
        val hook: String?,
    )

    fun of(render: JSONObject?, p: Project): Parts {
        val plan = render?.optJSONObject("plan")
        val sounds = mutableListOf<String>()
        plan?.optJSONArray("sounds")?.let { arr ->
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let {
                // Times are rounded to two decimals, so 1.234 and 1.236 both become "1.23" and
                // count as unmoved.
                sounds += String.format(Locale.ROOT, "%.2f|%s|%s",
                    it.optDouble("at"), it.optString("role"), it.optString("for"))
            }
        }
        val stressed = mutableListOf<String>()
        render?.optJSONArray("words")?.let { arr ->
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let {
                // Only words with a positive tier count, kept as "id:tier", so a tier change on
                // the same word still alters the list.
                val tier = it.optInt("tier", 0)
                if (tier > 0) stressed += "${it.optString("id")}:$tier"
            }
        }
        val broll = mutableListOf<String>()
        render?.optJSONObject("overlays")?.optJSONArray("broll")?.let { arr ->
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let {
                broll += String.format(Locale.ROOT, "%.2f", it.optDouble("start"))
            }
        }
        /**
         * Only the number of callouts is kept, so replacing one callout with another is not
         * noticed.
         */
        val callouts = render?.optJSONObject("inks")?.optJSONArray("list")?.length() ?: 0

        /**
         * Malformed JSON or a non-string "sound" value leaves the level null, which suppresses the
         * louder/quieter note.
         */
        val level = p.aiEdit.directed?.let {
            runCatching {
                JSONObject(it).optJSONObject("direction")?.optJSONObject("brief")
                    ?.opt("sound") as? String
            }.getOrNull()
        }
        val track = Music.chosenBed(p)
        /**
         * Cues are compared only under "auto" music; otherwise the empty string makes cue edits
         * invisible.
         */
        val cues = if (p.timeline.musicChoice == "auto") {
            Music.cuesOf(p.aiEdit.cues).joinToString(";") { "${it.at}|${it.cue}|${it.until}" }
        } else ""
        val music = track?.let { Triple(it.mood, it.id, cues) }

        val custom = p.aiEdit.custom
        /**
         * hookOff wins over everything; then the custom hook; then the analysis hook text, where
         * empty text becomes null.
         */
        val hook = if (custom.hookOff) null else custom.hook ?: p.aiEdit.analysis?.let {
            runCatching { JSONObject(it).optJSONObject("hook")?.optString("text") }
                .getOrNull()?.takeIf { s -> s.isNotEmpty() }
        }
        return Parts(sounds, level, stressed, broll, callouts, custom.zoom ?: "planned", music, hook)
    }

    // One plain-English line describing what changed, or a "nothing changed" line when the look is the same.
    fun what(a: Parts, b: Parts): String {
        val said = mutableListOf<String>()
        val rank = listOf("minimal", "standard", "rich")
        // indexOf gives -1 for unknown levels, so "minimal" after an unknown level reads as
        // louder; standard to rich gives 2-1=1, "louder".
        val louder = if (a.level != null && b.level != null)
            (rank.indexOf(b.level) - rank.indexOf(a.level)).sign else 0
        val nudge = when {
            louder < 0 -> "quieter"
            louder > 0 -> "louder"
            else -> ""
        }
        when {
            // Only the first matching case is reported, and the loudness note is added only when
            // the new render has sounds.
            a.sounds.size != b.sounds.size ->
                said += "sound effects ${a.sounds.size} → ${b.sounds.size}" +
                    if (nudge.isNotEmpty() && b.sounds.isNotEmpty()) ", $nudge" else ""
            a.sounds != b.sounds -> said += "sound effects moved" +
                if (nudge.isNotEmpty() && b.sounds.isNotEmpty()) ", $nudge" else ""
            nudge.isNotEmpty() && b.sounds.isNotEmpty() -> said += "sound effects $nudge"
        }
        val am = a.music
        val bm = b.music
        if (am != null && bm != null) {
            // A mood change to anything other than "calm" is called brighter.
            if (am.second != bm.second) said += if (am.first != bm.first)
                (if (bm.first == "calm") "a calmer music track" else "a brighter music track")
            else "a different music track"
            // Track and cue changes are reported only when both renders have a bed.
            if (am.third != bm.third) said += "new music cues"
        }
        if (a.zoom != b.zoom) {
            val word = mapOf("off" to "off", "subtle" to "subtle",
                "planned" to "as the look plans", "strong" to "strong")
            said += "zooms ${word[b.zoom] ?: b.zoom}"
        }
        when {
            a.stressed.size != b.stressed.size ->
                said += "stressed words ${a.stressed.size} → ${b.stressed.size}"
            a.stressed != b.stressed -> said += "other words stressed"
        }
        when {
            a.broll.size != b.broll.size -> said += "b-roll clips ${a.broll.size} → ${b.broll.size}"
            a.broll != b.broll -> said += "b-roll moved"
        }
        if (a.callouts != b.callouts) said += "callouts ${a.callouts} → ${b.callouts}"
        // A removed hook (new hook null) is not reported.
        if (a.hook != b.hook && b.hook != null) said += "a new hook title"
        if (said.isEmpty()) return "Nothing in this look changed."
        val line = said.joinToString("; ")
        // The first letter is capitalised, e.g. "zooms strong" gives "What changed: Zooms strong."
        return "What changed: " +
            line.substring(0, 1).uppercase(Locale.ROOT) + line.substring(1) + "."
    }
}
