package com.rentaro.core.sfx

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * The offline SFX catalog, read from the bundled /sfx/library.json resource.
 *
 * Loading is lazy and memoized (kotlinx.serialization), so callers that never reach into
 * this object pay nothing at startup.
 */
object SfxLibrary {

    @Serializable data class Group(val key: String, val label: String)

    @Serializable
    data class Entry(
        val id: String,
        val group: String,
        val label: String,
        val words: String = "",
        val durMs: Long = 0,
        val hitMs: Long = 0,
        val trimDb: Float = 0f,
        val maxMs: Long = 0,
        val fadeMs: Long = 0,
        val phone: String = "yes",
        val tags: List<String> = emptyList(),
        val hidden: Boolean = false,
        val voice: Boolean = false,
        val brand: String? = null,
    ) {
        // Lowercased search text built from label, id (underscores as spaces) and words.
        val search: String by lazy {
            "$label ${id.replace('_', ' ')} $words".lowercase()
        }
    }

    @Serializable
    private data class Data(
        val groups: List<Group>,
        val sounds: List<Entry>,
        val aliases: Map<String, String>,
    )

    // Groups in the library's own order.
    val GROUPS: List<Group> get() = data.groups

    /**
     * The default lazy mode is synchronized, so concurrent first callers share a single parse.
     */
    private val data: Data by lazy {
        // A missing resource throws here on first use. Because the lazy value is not stored after
        // a failure, each later access tries the load again.
        val text = SfxLibrary::class.java.getResourceAsStream("/sfx/library.json")!!
            .buffered().use { it.readBytes().toString(Charsets.UTF_8) }
        // Unknown JSON keys are skipped. groups, sounds and aliases have no defaults and must be
        // present, while Entry fields with defaults may be omitted.
        Json { ignoreUnknownKeys = true }.decodeFromString(Data.serializer(), text)
    }

    /**
     * With duplicate ids, the last entry wins here, while ALL still lists every copy.
     */
    private val byId: Map<String, Entry> by lazy { data.sounds.associateBy { it.id } }

    /** Every entry in the library, hidden ones included. */
    val ALL: List<Entry> get() = data.sounds

    /**
     * Hand-tuned retrieval synonyms on top of plain token search, e.g. a search for "taali" also
     * finds entries whose text only says "applause" or "clap".
     */
    private val SYNONYMS: Map<String, List<String>> = mapOf(
        "paisa" to listOf("cash", "money", "coin", "register"),
        "paise" to listOf("cash", "money", "coin", "register"),
        "rupee" to listOf("cash", "money", "register"),
        "rupees" to listOf("cash", "money", "register"),
        "rupaye" to listOf("cash", "money", "register"),
        "kamai" to listOf("cash", "money"),
        "salary" to listOf("cash", "money"),
        "पैसा" to listOf("cash", "money", "register"),
        "पैसे" to listOf("cash", "money", "register"),
        "cha" to listOf("cash", "register"),
        "ching" to listOf("cash", "register", "ting"),
        "kaching" to listOf("cash", "register"),
        "dhamaka" to listOf("boom", "explosion", "impact"),
        "धमाका" to listOf("boom", "explosion", "impact"),
        "blast" to listOf("boom", "explosion"),
        "explosion" to listOf("boom", "explosion", "bomb"),
        "jhatka" to listOf("impact", "hit", "punch"),
        "ghanti" to listOf("bell", "ding", "chime"),
        "घंटी" to listOf("bell", "ding", "chime"),
        "taali" to listOf("applause", "clap"),
        "taliyan" to listOf("applause", "clap"),
        "ताली" to listOf("applause", "clap"),
        "clap" to listOf("applause"),
        "hawa" to listOf("whoosh", "swoosh", "wind"),
        "woosh" to listOf("whoosh", "swoosh"),
        "swoosh" to listOf("whoosh", "swoosh", "swish"),
        "swish" to listOf("swish", "swoosh", "whoosh"),
        "transition" to listOf("whoosh", "swoosh", "transition"),
        "tap" to listOf("click", "tap"),
        "button" to listOf("click", "button"),
        "ghadi" to listOf("clock", "tick"),
        "timer" to listOf("clock", "tick"),
        "photo" to listOf("camera", "shutter"),
        "galat" to listOf("wrong", "error", "buzzer"),
        "wrong" to listOf("wrong", "error", "buzzer"),
        "sahi" to listOf("correct", "success", "ding"),
        "hasi" to listOf("cartoon", "funny", "meme"),
        "funny" to listOf("cartoon", "funny", "meme", "comedy"),
        "comedy" to listOf("cartoon", "funny", "meme"),
        "darr" to listOf("suspense", "tension", "riser"),
        "horror" to listOf("suspense", "tension", "spooky"),
        "suspense" to listOf("suspense", "tension", "riser"),
        "build" to listOf("riser", "build", "swell"),
        "kagaz" to listOf("paper"),
        "message" to listOf("message", "notification", "ping"),
        "notification" to listOf("notification", "message", "ping"),
        "bomb" to listOf("bomb", "explosion", "boom"),
    )

    // Ids already in the catalog pass through; otherwise a known alias is mapped to its canonical id.
    fun canonical(id: String): String = if (id in byId) id else (data.aliases[id] ?: id)

    /**
     * Null when the id is neither in the catalog nor an alias. Only one alias hop is followed.
     */
    fun entry(id: String): Entry? = byId[canonical(id)]

    /** Catalog label, else the id humanized: underscores to spaces, each word capitalized. */
    fun label(id: String): String = entry(id)?.label ?: id.replace('_', ' ').split(' ')
        .joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }

    /** Hit time (ms) of the clip; 0 when the catalog has no entry or no impact point. */
    fun hitMs(id: String): Long = entry(id)?.hitMs ?: 0L

    /**
     * 0 when the id is not in the catalog.
     */
    fun durationMs(id: String): Long = entry(id)?.durMs ?: 0L

    /** Linear gain for this clip's trim, clamped to a ±12 dB window. */
    fun trim(id: String): Float {
        // An unknown id or a zero trim yields unity gain.
        val db = (entry(id)?.trimDb ?: 0f).coerceIn(-12f, 12f)
        // Decibels to linear amplitude: 10^(dB/20). For example, -6 dB gives about 0.50, 0 dB
        // gives 1.0 and the +12 dB cap gives about 3.98.
        return 10.0.pow(db / 20.0).toFloat()
    }

    /**
     * One group's entries after the search filter has been applied.
     */
    data class Shelf(val key: String, val label: String, val sounds: List<Entry>)

    /**
     * Groups with at least one matching entry, preserving the library's own group order.
     */
    fun byGroup(query: String = ""): List<Shelf> {
        // Each query token matches an entry if it (or any of its SYNONYMS) appears in the entry's
        // `search` text. Empty query (default) shows every non-hidden entry.
        val tokens = query.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
            .map { (listOf(it) + (SYNONYMS[it] ?: emptyList())) }
        /**
         * With no tokens, all() is true, so every non-hidden entry matches. Matching is by
         * substring, so "tap" also matches "tape". Entries whose group key names no Group never
         * appear.
         */
        return data.groups.map { g ->
            Shelf(
                key = g.key,
                label = g.label,
                sounds = data.sounds.filter { e ->
                    e.group == g.key && !e.hidden &&
                        tokens.all { syns -> syns.any { e.search.contains(it) } }
                },
            )
        }.filter { it.sounds.isNotEmpty() }
    }

    /** Duration label: "4.2s" under a minute, else "1:05". */
    fun lengthLabel(ms: Long): String {
        // Negative input is clamped so that it prints as "0.0s".
        val sec = (ms.coerceAtLeast(0)) / 1000.0
        if (sec < 60) return "%.1fs".format(sec)
        // From here on whole seconds are rounded. For example, 65,400 ms gives 65 s and "1:05",
        // and 119,600 ms gives 120 s and "2:00".
        val s = sec.roundToLong()
        return "${s / 60}:${"%02d".format(s % 60)}"
    }
}
