package com.rentaro.app.ai

import com.rentaro.core.ai.LockTrack
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker
import kotlin.jvm.internal.Ref

// One detection pass over a frame: the boxes found leave through `each`.
internal fun detectFrame(
    ts: Ref.LongRef,
    body: Boolean,
    ai: VideoAi,
    each: (Double, List<LockTrack.Box>) -> Unit,
    pose: PoseLandmarker?,
    hand: HandLandmarker?,
): suspend (FrameSampler.Frame) -> Unit = { f: FrameSampler.Frame ->
    // MediaPipe's video mode demands strictly increasing timestamps, so they are
    // counted here rather than taken from the frame.
    ts.element += 100
    val frame = Vision.image(f.bitmap())
    val sets =
        if (body) {
            // A failed detection gives this frame no boxes instead of ending the pass.
            runCatching { pose!!.detectForVideo(frame, ts.element).landmarks() }.getOrNull()
        } else {
            runCatching { hand!!.detectForVideo(frame, ts.element).landmarks() }.getOrNull()
        }
    val boxes = ArrayList<LockTrack.Box>()
    for (set in sets ?: emptyList()) {
        val xs = FloatArray(set.size) { set[it].x() }
        val ys = FloatArray(set.size) { set[it].y() }
        // Hand landmarks carry no visibility, so none is passed and the threshold is 0.
        val vis = if (body) FloatArray(set.size) { set[it].visibility().orElse(1f) } else null
        LockTrack.boxOf(xs, ys, vis, if (body) 0.5f else 0f)?.let { boxes.add(it) }
    }
    each(f.t, boxes)
}
