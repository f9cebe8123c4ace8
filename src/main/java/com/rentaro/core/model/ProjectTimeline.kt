package com.rentaro.core.model

/** Looks up a media asset in the project's timeline by its id. */
fun Project.media(): MediaLookup = MediaLookup { id -> timeline.media.firstOrNull { it.id == id } }

/** The main-track clips as resolved by [MainTrack.clipsOrFull]. */
fun Project.clipsOrFull(): List<MainClip> = MainTrack.clipsOrFull(timeline.clips, durationMs)
@JvmName("clipsOrFullOf") fun clipsOrFull(p: Project): List<MainClip> = p.clipsOrFull()

/**
 * Segments are cut against the project's source duration and resolve media through the project's
 * own lookup.
 */
fun Project.segments(): List<EditSeg> = MainTrack.buildSegments(clipsOrFull(), durationMs, media())
@JvmName("segmentsOf") fun segments(p: Project): List<EditSeg> = p.segments()

/** The length of the cut result; the source duration when there are no segments. */
fun Project.outDurationMs(): Long {
    // Segments are rebuilt on every call, so keep the result when reading it more than once.
    val s = segments()
    // With no segments the source length is returned instead of a zero-length result.
    return if (s.isEmpty()) durationMs else MainTrack.outDuration(s).toLong()
}

/** True when the main track is untouched and there are no overlays, adjustments
 *  or canvas treatment. */
fun Project.isPlainVideo(): Boolean =
    MainTrack.isIdentity(timeline.clips, durationMs) &&
            timeline.overlays.isEmpty() &&
            timeline.adjustments.isEmpty() &&
            canvasSettings() == null

// --------------------------------- canvas ---------------------------------

/** The background treatment, read from `project.canvas.fill`.
 *
 *  The blur strength is not stored in `project.canvas`; it is taken from
 *  `timeline.canvas.blur`, defaulting to 40. */
fun Project.canvasSettings(): CanvasSettings? = when (canvas.fill) {
    "blur" -> CanvasSettings(bg = "blur", blur = timeline.canvas?.blur ?: 40f)
    "color", "colour" -> CanvasSettings(
        bg = "color",
        color = parseHex(canvas.hex) ?: 0xFF000000.toInt(),
    )
    else -> null
}

/** Write a [CanvasSettings] back into `project.canvas`. */
fun Project.withCanvas(c: CanvasSettings?): Project = copy(
    canvas = when (c?.bg) {
        "color" -> canvas.copy(fill = "colour", hex = toHex(c.color))
        "blur" -> canvas.copy(fill = "blur")
        else -> canvas.copy(fill = "black")
    },
    timeline = timeline.copy(canvas = if (c?.bg == "blur") c else null),
)
