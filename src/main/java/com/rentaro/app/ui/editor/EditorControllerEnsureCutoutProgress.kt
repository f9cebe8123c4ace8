package com.rentaro.app.ui.editor

import com.rentaro.core.model.MatteRef

/**
 * The progress update for [EditorController.ensureCutout]. While the cutout job is live it
 * shows the cloud progress, and the first time a `jobId` arrives that differs from the
 * project's matte, records it as the project's matte. The `saved` latch makes sure that
 * record is written at most once.
 */
@Suppress("NOTHING_TO_INLINE", "UNUSED_PARAMETER")
internal inline fun EditorController.applyCutoutProgress(
    pr: Float,
    label: String,
    eta: kotlin.Int?,
    saved: kotlin.jvm.internal.Ref.BooleanRef,
    jid: kotlin.String?,
) {
    val live = cutoutJob
    // Progress that arrives after the job stops being active is dropped, and the cutout state
    // stays as it is.
    if (live != null && live.isActive) {
        cutout = EditorController.Cutout.Making(progress = pr, label = label, where = "cloud", etaS = eta)
        if (!saved.element && jid != null) {
            val cur = project.matte
            // Skip the write when the project already holds this job's matte.
            if (cur?.jobId != jid) {
                saved.element = true
                setMatte(MatteRef(jobId = jid, createdAt = System.currentTimeMillis()))
            }
        }
    }
}
