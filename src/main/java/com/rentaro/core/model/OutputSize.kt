package com.rentaro.core.model

/** Ready-to-render output dimensions for the project's aspect. */
fun Project.outputSize(shortSide: Int = 1080): Pair<Int, Int> {
    val (w, h) = if (aspect == Aspect.ORIGINAL) width to height else aspect.w to aspect.h
    // Nonpositive sizes fall back to portrait 1080x1920.
    if (w <= 0 || h <= 0) return 1080 to 1920
    val s = shortSide / minOf(w, h).toFloat()
    // Each side floors to even; aspect 9x16 at 1080 gives 1080x1920.
    return ((w * s).toInt() / 2) * 2 to ((h * s).toInt() / 2) * 2
}

/** Resolves each caption line's word ids to transcript words, dropping lines that resolve to none. */
fun Project.resolvedLines(): List<ResolvedLine> {
    val warr = transcript?.words ?: return emptyList()
    val wmap = warr.associateBy { it.id }
    // Indexes are assigned after dropping, so they stay contiguous.
    return captions.mapNotNull { line ->
        val ws = line.wordIds.mapNotNull { wmap[it] }
        if (ws.isEmpty()) null else Pair(ws, line.behind)
    }.mapIndexed { i, (ws, behind) -> ResolvedLine(i, ws, behind) }
}
