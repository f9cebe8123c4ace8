/*
 * Scans one clip's span for faces, pose or both at the project's size. It converts that clip's
 * progress into progress and an ETA for the whole set. done, len and total are in the same units,
 * so done 10, len 20, total 40 and fraction 0.5 give 0.5 overall.
 */
package com.rentaro.app.ai

import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

internal class FaceScanTask(
    private val ai: VideoAi,
    private val file: File,
    private val span: LongArray,
    private val wantFaces: Boolean,
    private val wantPose: Boolean,
    private val done: Ref.DoubleRef,
    private val len: Double,
    private val total: Double,
    private val started: Long,
) {
    suspend fun run(): FaceScan.Result =
        FaceScan.scan(
            ai.ctl.context,
            file,
            span[0].toDouble(),
            span[1].toDouble(),
            faces = wantFaces,
            pose = wantPose,
            width = ai.ctl.project.width,
            height = ai.ctl.project.height,
            sampled = true,
        ) { fraction ->
            // Across however many clips the set has, not within one of them.
            val overall = ((done.element + fraction * len) / total).toFloat()
            // The shared progress fields are set through ai.scope rather than directly inside the
            // scan callback.
            ai.scope.launch {
                ai.faceProgress = overall
                val elapsed = (System.currentTimeMillis() - started) / 1000.0
                // There is no ETA until 5% is done. After that, 30 s elapsed at 0.25 gives 30 /
                // 0.25 × 0.75 = 90 s left.
                ai.faceEtaS = if (overall > 0.05f) Math.round(elapsed / overall * (1f - overall)).toInt() else null
            }
        }
}
