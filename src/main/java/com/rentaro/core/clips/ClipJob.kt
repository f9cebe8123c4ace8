package com.rentaro.core.clips

/** A clip-making job. */
data class ClipJob(
    val id: String,
    val status: String,           // queued, running, done
    val name: String,
    val sourceSeconds: Double,
    val chargedSeconds: Double,
    val options: ClipOptions,
    val stage: String,
    val pct: Double,
    val note: String?,
    val clips: List<ClipItem>,
    val error: String?,
    val createdAt: String,
    val finishedAt: String?,
    val byLink: Boolean = false,
    /** Queued: how many jobs are still ahead of yours. */
    val ahead: Int? = null,
) {
    /**
     * Any status other than queued or running counts as inactive.
     */
    val active get() = status == "queued" || status == "running"
    /** Any clip is being re-laid out. */
    val redrawing get() = clips.any { it.relayout }
    /** Any clip is being re-laid out or rendered. */
    val busyClips get() = clips.any { it.relayout || it.rendering }

    /** Nothing charged yet, and the job came from a link or its source
     *  is at most a second long. */
    val lengthUnknown get() =
        chargedSeconds <= 0 && (byLink || sourceSeconds <= 1.0)

    /** The queue position while queued, otherwise the current stage's label. */
    val stageLabel: String
        get() {
            // Before it's claimed, say where in the shared queue it stands.
            if (status == "queued" && ahead != null) {
                return when {
                    ahead == 0 -> "Next in line for a free machine"
                    else -> "Waiting for a free machine: $ahead video" +
                        "${if (ahead == 1) "" else "s"} ahead of yours"
                }
            }
            // An unknown stage falls back to a generic label.
            return ClipJobs.STAGES.find { it.first == stage }?.second ?: "Working on it"
        }

    val overall: Double
        get() {
            // A done job is complete whatever its stage or pct.
            if (status == "done") return 1.0
            // An unknown stage yields -1, which is counted as the first stage.
            val i = ClipJobs.STAGES.indexOfFirst { it.first == stage }
            // Capped at 0.99 so only a done job shows full progress. With 5 stages, index 2 and
            // pct 0.5 give 2.5 / 4 = 0.625.
            return minOf(0.99, (maxOf(0, i) + pct) / (ClipJobs.STAGES.size - 1))
        }
}
