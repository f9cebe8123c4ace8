/*
 * Scans the wanted face and pose time ranges of a video file and merges the results into the packs
 * stored on VideoAi. The wanted spans are joined and scanned one at a time on the Default
 * dispatcher, with callbacks that report progress and a seconds-remaining estimate. After each
 * span, the face and pose results are merged into the existing packs, saved on IO and pushed back
 * to VideoAi. Cancellation propagates, while any other failure sets an error status and message.
 */
package com.rentaro.app.ai

import android.util.Log

import com.rentaro.core.ai.Faces
import com.rentaro.core.ai.Poses
import com.rentaro.render.ai.FacePackCache
import com.rentaro.render.ai.PosePackCache

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class EnsureFacesRoutine(
    private val ai: VideoAi,
    private val file: File,
    private val want: List<LongArray>,
    private val poseWant: List<LongArray>,
) {
    suspend fun run() {
        try {
            scanAll()
        } catch (e: Exception) {
            // Cancellation is rethrown so that cancelling the coroutine is not reported as a face
            // error.
            if (e is CancellationException) throw e
            Log.w("ReelwiseVideoAi", "faces", e)
            ai.setFaceStatus("error")
            // Only a Vision.NoModel message reaches the user; every other failure gets the generic
            // text.
            ai.setFaceError((e as? Vision.NoModel)?.message ?: "The faces could not be found.")
        }
    }

    private suspend fun scanAll() {
        val joined = Faces.joinSpans(want + poseWant)
        var footageMs = 0L
        // The summed length of the joined spans is the denominator for all progress figures.
        joined.forEach { footageMs += it[1] - it[0] }
        val footage = footageMs.toDouble()
        var doneMs = 0.0
        val t0 = System.currentTimeMillis()
        for (span in joined) {
            val dur = (span[1] - span[0]).toDouble()
            val needFaces = hit(want, span)
            val needPoses = hit(poseWant, span)
            val r = withContext(Dispatchers.Default) {
                Vision.scanFaceSpan(ai, file, span, needFaces, needPoses,
                    { frac -> ai.on(2f + 98f * (((doneMs + dur * frac) / footage).toFloat())) },
                    {
                        val e = (System.currentTimeMillis() - t0).toDouble() / 1000.0
                        val p = (doneMs / footage).toFloat()
                        // After 10 s at p=0.25 this gives ceil(10/0.25*0.75)=30 seconds, and 0
                        // until p>0.04 and e>1 s. Because p counts only finished spans, it holds
                        // steady within a span.
                        if (p > 0.04f && e > 1.0) Math.ceil(e / p * (1f - p)).toInt() else 0
                    })
            }
            doneMs += dur
            if (needFaces) {
                // A stored pack is merged only when its cutsKnown is set; otherwise the merge
                // starts from null.
                val next = Faces.merge(ai.loadFaces()?.takeIf { it.cutsKnown }, r.pack)
                withContext(Dispatchers.IO) { savePacks(ai, next) }
                ai.setFaces(next)
            }
            if (needPoses) {
                val existing = ai.loadPoses()?.takeIf { it.cutsKnown }
                val frames = r.poses.map { (t, kp) -> Poses.Frame(Math.round(t), kp) }
                val next = Poses.merge(existing, span[0], span[1], frames, r.cuts, true)
                withContext(Dispatchers.IO) { savePosePack(ai, next) }
                ai.setPoses(next)
                PosePackCache.invalidate(ai.poseFile().path)
            }
        }
        ai.setFaceStatus("done")
        // The face cache is invalidated once, after all spans, while the pose cache is invalidated
        // after each span.
        FacePackCache.invalidate(ai.packFile().path)
    }

    // Spans are [start, end]; true when any wanted span overlaps this one.
    private fun hit(want: List<LongArray>, span: LongArray): Boolean =
        want.any { it[0] < span[1] && it[1] > span[0] }
}
