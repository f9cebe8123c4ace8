/*
 * Holds the fixed option lists shown before a clip run and the limits that go with them. Every
 * option is a Choice: an id, a label and an optional note, with a seconds range that only length
 * options fill in. edit and layout turn a stored id back into its Choice and fall back to the
 * first entry. isTemplateId checks an id's shape against a short pattern.
 */
package com.rentaro.core.clips

/// What the person is asked for before a clip run.
///
object ClipChoices {

    /**
     * minSec and maxSec default to 0, which every list except LENGTHS keeps.
     */
    class Choice(val id: String, val label: String, val note: String? = null, val minSec: Int = 0, val maxSec: Int = 0)

    /// Length presets.
    val LENGTHS = listOf(
        Choice("short", "15 to 30 s", minSec = 15, maxSec = 30),
        Choice("medium", "30 to 60 s", minSec = 30, maxSec = 60),
        Choice("long", "60 to 90 s", minSec = 60, maxSec = 90),
    )

    /// Edit style presets.
    val EDITS = listOf(
        Choice("auto", "Pick for me", "Chosen from the kind of video."),
        Choice("natural", "Natural", "Long pauses out, a calm camera, every laugh kept."),
        Choice("punchy", "Punchy", "Tight pace, a closer punch on the strong words, a bright bed."),
        Choice("cinematic", "Cinematic", "Slow push ins, the pauses that matter kept, a calm bed."),
        Choice("raw", "Raw", "The cut as it is: no trims, zooms or music."),
    )

    /**
     * An unknown or empty id resolves to auto, the first entry, rather than failing.
     */
    fun edit(id: String): Choice = EDITS.firstOrNull { it.id == id } ?: EDITS[0]

    /// Aspect ratios.
    val SHAPES = listOf(
        Choice("9:16", "Vertical", "Reels, Shorts"),
        Choice("4:5", "Portrait", "Instagram feed"),
        Choice("1:1", "Square", "LinkedIn, X"),
        Choice("16:9", "Landscape", "YouTube"),
    )

    /// Whose face to favour.
    val FOCUS = listOf(
        Choice("anyone", "Anyone"),
        Choice("guest", "The guest"),
        Choice("host", "The host"),
    )

    /// The optional genre override.
    val GENRES = listOf(
        Choice("auto", "Work it out"),
        Choice("podcast", "Podcast"),
        Choice("interview", "Interview"),
        Choice("gaming", "Gaming stream"),
        Choice("education", "Teaching"),
        Choice("business", "Business"),
        Choice("comedy", "Comedy"),
        Choice("motivation", "Motivation"),
        Choice("storytelling", "Vlog"),
    )

    /// Layout presets.
    val LAYOUTS = listOf(
        Choice("speaker", "Follow the speaker", "One person in frame, the window on whoever is talking."),
        Choice("split", "Two people", "Both faces at once, one above the other."),
        Choice("screen", "Screen and face", "The game or the screen on top, the face beneath."),
    )

    /**
     * An unknown id resolves to speaker.
     */
    fun layout(id: String): Choice = LAYOUTS.firstOrNull { it.id == id } ?: LAYOUTS[0]

    /// Suggested idea chips.
    val IDEAS = listOf(
        "Funny moments",
        "Strong opinions",
        "Money and numbers",
        "Stories with a twist",
        "Advice people save",
    )

    /// Guardrails.
    const val COUNT_DEFAULT = 8

    const val COUNT_MAX = 20
    const val MIN_PART_SEC = 60

    /**
     * 8 * 60 is 480 seconds.
     */
    const val SUGGEST_SEC = 8 * 60

    const val TOPIC_MAX = 300
    /**
     * 3 * 60 * 60 is 10800 seconds, three hours.
     */
    const val MAX_SOURCE_SEC = 3 * 60 * 60
    /**
     * The pattern is anchored at both ends: one to 40 characters, each a lowercase ASCII letter,
     * digit or underscore.
     */
    private val TEMPLATE_ID = "^[a-z0-9_]{1,40}$".toRegex()

    /**
     * matches tests the whole string, so an empty id, Punchy or ab-c is rejected.
     */
    internal fun isTemplateId(t: String): Boolean = TEMPLATE_ID.matches(t)
}
