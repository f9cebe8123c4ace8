/*
 * Follows the user's selected box across the clip and returns what is seen there. The target
 * string picks the source of frames: face detection, body or hand detection, or grey frames for
 * template matching.
 */
package com.rentaro.app.ai

import com.rentaro.core.ai.Faces
import com.rentaro.core.ai.LockTrack
import com.rentaro.core.model.MainClip
import java.io.File

// Track the picked object across the clip, starting from the user's selection.
internal suspend fun VideoAi.trackRaw(pick: VideoAi.TrackPick, file: File, clip: MainClip, sel: LockTrack.Box): List<LockTrack.Seen> {
    when (pick.target) {
        "face" -> {
            // Samples every 100 ms from the in point to 40 ms before the out point, the same
            // window every branch uses.
            val pack = FaceScan.scan(ctl.context, file, clip.inMs.toDouble(), (clip.outMs - 40).toDouble(), 100.0, progress = this::on).pack
            // Pairs each frame time with its faces' ids and boxes.
            val frames = pack.frames.map { f -> f.t.toDouble() to f.faces.map { Pair(it.id, Faces.box(it).let { b -> LockTrack.Box(b[0], b[1], b[2], b[3]) }) } }
            // A null result means no face could be followed.
            return LockTrack.followFaces(frames, sel, pick.refMs) ?: throw VideoAi.ToolError("No object to track. Select another object or use Custom to select an area.")
        }
        "body", "hand" -> {
            val frames = ArrayList<Pair<Double, List<LockTrack.Box>>>()
            detect(file, pick.target, FrameSampler.times(clip.inMs, clip.outMs - 40, 100.0), this::on) { t, boxes -> frames.add(t to boxes) }
            return LockTrack.followBoxes(frames, sel, pick.refMs)
        }
        else -> {   // anything else: template tracking on sampled frames
            val samples = ArrayList<LockTrack.Grey>()
            val times = FrameSampler.times(clip.inMs, clip.outMs - 40, 100.0)
            // Sampling progress fills only the first 80% of the bar.
            FrameSampler.sample(file, times, 192, onProgress = { on(it * 0.8f) }) { frame -> addGreyFrame(frame, samples) }
            return LockTrack.templateTrack(samples, sel, pick.refMs)
        }
    }
}
