package com.rentaro.app.transcribe

import com.rentaro.core.model.Project

// One in-flight (or just-finished) transcription job, surfaced to the UI.
data class TranscribeJob(
    val projectId: String,
    val phase: Phase,
    val percent: Int? = null,
    val error: String? = null,
    val regenerate: Boolean = false,
    /** The finished project, if any. */
    val result: Project? = null,
    /** Optional note about quota usage. */
    val quotaNote: String? = null,
    /** A one-line informational note after a run. */
    val note: String? = null,
    /** Whether the UI should run the align flow after this job. */
    val autoAlign: Boolean = false,
) {
    /**
     * True only in the extracting, transcribing and aligning phases; every other Phase value
     * counts as not running, so new active phases must be added here.
     */
    val running get() = phase == Phase.EXTRACTING || phase == Phase.TRANSCRIBING || phase == Phase.ALIGNING
}
