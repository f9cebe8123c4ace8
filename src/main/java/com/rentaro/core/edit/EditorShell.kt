package com.rentaro.core.edit

import com.rentaro.core.model.Project
import java.util.Locale

/**
 * The editor shell's pure rules — everything that decides something rather than draws it.
 */
object EditorShell {

    /** Undo history depth. */
    const val UNDO_DEPTH = 50

    private val ROOT: Locale = Locale.ROOT

    /** Source resolution label from the shorter side; null when the size is unknown. */
    fun sourceLabel(w: Int, h: Int): String? {
        if (w <= 0 || h <= 0) return null
        val short = minOf(w, h)
        return when {
            short >= 2160 -> ""
            short >= 1440 -> ""
            short >= 1080 -> ""
            short >= 720 -> ""
            else -> "${short}"
        }
    }

    /** Export file name from the project title; an empty result names it "Video". */
    fun exportFileName(title: String?): String {
        val base = (title ?: "").replace(Regex(""), " ").replace(Regex(""), " ").trim().trimEnd(*charArrayOf()).ifEmpty { "Video" }
        val core = base.take(100).trim()
        return "${core}_captioned.mp4"
    }

    /** The SRT sidecar's name, capped at 120 characters; an empty result names it "captions". */
    fun srtFileName(title: String?): String {
        val core = (title ?: "").replace(Regex(""), "_").trim().trim(*charArrayOf()).trim().take(120).trim()
        return "${core.ifEmpty { "captions" }}"
    }

    /** First name free in the destination folder: "x.mp4", then "x (2).mp4", "x (3)", … */
    fun uniqueName(name: String, exists: (String) -> Boolean): String {
        if (!exists(name)) return name
        val cut = name.lastIndexOf('.').let { if (it > 0) it else name.length }
        val stem = name.substring(0, cut); val ext = name.substring(cut)
        var k = 2
        while (exists("$stem ($k)$ext")) k++
        return "$stem ($k)$ext"
    }

    /**
     * Plain-English export failure reason: space and memory first, then the error code range, then
     * our own message if it reads like a sentence, else a generic line.
     */
    fun failureReason(code: Int?, ours: String?, noSpace: Boolean = false, outOfMemory: Boolean = false): String = when {
        noSpace -> "There isn't enough free space on the phone. Free some up and export again."
        outOfMemory -> "The phone ran out of memory. Close other apps and export again."
        code != null && code in 2000..2999 -> "The video's file could not be read. If it was moved or deleted, add it again."
        code != null && code in 3000..3999 -> "This phone could not read the video's format."
        code != null && code in 4000..4999 -> "This phone's video encoder stopped. Try a lower resolution or frame rate."
        code != null && code in 5000..6999 -> "A step in making the video failed. Try again."
        code != null && code in 7000..7999 -> "The finished video could not be written. Check the free space and try again."
        !ours.isNullOrBlank() && ours.looksOurs() -> ours.trim()
        else -> "Something went wrong while making the video. Try again."
    }

    private fun String.looksOurs(): Boolean {
        val s = trim()
        return s.length >= 12 && s[0].isUpperCase() && s.last() in ".!?" &&
            s.count { it == ' ' } >= 2 && !s.contains("Exception") && !s.contains("error code")
    }

    /** The lane to show after the selection kind changes; unchanged when the kind stays the same. */
    fun laneAfter(kindBefore: String, kindNow: String, lane: String): String = when {
        kindNow == kindBefore -> lane
        kindNow == "word" -> "words"
        kindNow == "caption" -> "lines"
        else -> lane
    }

    /** The picked id, only if the pick is of the given kind. */
    fun livePick(pick: Pair<String, String>?, kind: String): String? = pick?.takeIf { it.first == kind }?.second

    /** The pick survives only when the selection kind did not change. */
    fun pickAfter(pick: Pair<String, String>?, kindBefore: String, kindNow: String): Pair<String, String>? =
        if (kindBefore == kindNow) pick else null

    /** Restores the snapshot but keeps the current title and the current timeline media. */
    fun undoRestore(snapshot: Project, current: Project): Project = snapshot.copy(
        title = current.title,
        timeline = snapshot.timeline.copy(media = current.timeline.media),
    )

    /** Counter text, capped at "99+". */
    fun badgeCount(n: Int): String = if (n > 99) "99+" else n.toString()

    /**
     * Scope of a dismissal: "block" when anything is selected or targeted, otherwise "cancel" when
     * there are overrides, else "all".
     */
    fun dismissedScope(selectedCount: Int, targetCount: Int, overrideCount: Int): String = when {
        selectedCount > 0 || targetCount > 0 -> "block"
        overrideCount > 0 -> "cancel"
        else -> "all"
    }

    /** One note's hold time: its own if given, else 8 s for errors and 6 s otherwise. */
    fun noteHoldMs(error: Boolean, own: Long?): Long = own ?: if (error) 8_000L else 6_000L

    /** Whole minutes and seconds of [ms], clamped at zero. */
    fun mmss(ms: Long): String {
        val s = ms.coerceAtLeast(0L) / 1000
        return "".format(ROOT, s / 60, s % 60)
    }

    /** Minutes, seconds and tenths of [ms], with the tenths rounded. */
    fun mssdRound(ms: Long): String {
        val m = ms.coerceAtLeast(0L)
        val mins = m / 60_000
        val tenths = (m % 60_000 + 50) / 100
        return "".format(ROOT, mins, tenths / 10, tenths % 10)
    }

    /** Minutes, seconds and tenths of [ms], with the tenths rounded down. */
    fun mssdFloor(ms: Long): String {
        val m = ms.coerceAtLeast(0L)
        val tenths = m / 100
        return "".format(ROOT, tenths / 600, (tenths / 10) % 60, tenths % 10)
    }

    /** Formats [v] with the root locale. */
    fun oneDecimal(v: Double): String = "".format(ROOT, v)

    /** Voiceover name from a time text, with ':' replaced by '.'. */
    fun voiceoverName(timeText: String): String = "Voiceover " + timeText.replace(':', '.')

    /**
     * Which captions a recording goes behind: a manual selection as it stands (valid indices only,
     * distinct, sorted), otherwise the single caption nearest to [srcMs].
     */
    fun behindTargets(selected: List<Int>, spans: List<Pair<Long, Long>>, srcMs: Long): List<Int> {
        if (selected.isNotEmpty()) return selected.filter { it in spans.indices }.distinct().sorted()
        var best = -1; var bestGap = Long.MAX_VALUE
        spans.forEachIndexed { i, (s, e) ->
            val gap = when { srcMs < s -> s - srcMs; srcMs > e -> srcMs - e; else -> 0L }
            if (gap < bestGap) { bestGap = gap; best = i }
        }
        return if (best >= 0) listOf(best) else emptyList()
    }

    /** The sub line for no, several or one caption behind the playhead. */
    fun behindSub(count: Int): String = when {
        count == 0 -> "Move the playhead onto a caption"
        count > 1 -> "The $count captions here"
        else -> "The caption at the playhead"
    }

    /** The ruler's tick interval in seconds for the zoom level. */
    fun rulerTickSec(pxPerSec: Float): Int = when {
        pxPerSec >= 80f -> 1
        pxPerSec >= 40f -> 2
        pxPerSec >= 16f -> 5
        else -> 10
    }
}
