package com.rentaro.core.edit

/**
 * Placement maths for a new timeline graphic: where it starts and how long it
 * lasts, kept inside the edit.
 */
object GraphicTimes {

    /** When a graphic of [durationMs] asked to start at [askedMs] should start:
     *  early enough to close inside an edit of [editMs], and never before 0. */
    fun start(askedMs: Long, durationMs: Long, editMs: Long): Long =
        minOf(askedMs, editMs - durationMs).coerceAtLeast(0)

    /** The length a graphic gets: what was asked, clamped to the edit and
     *  held at no less than 200 ms. */
    fun lasts(askedMs: Long, startMs: Long, editMs: Long): Long =
        minOf(askedMs, editMs - startMs).coerceAtLeast(200)

    /** The length of the timeline to lay a graphic out on: [editMs] when it is
     *  known, else the end of the graphic itself. */
    fun editLength(editMs: Long, startMs: Long, durationMs: Long): Long =
        if (editMs > 0) editMs else startMs + durationMs
}
