/*
 * Runs one sampled frame through the segmenter in video mode and, if it returns at least four
 * confidence masks, builds a subject from the fourth mask against the complement of the first.
 */
package com.rentaro.app.ai

import com.rentaro.core.ai.Analysis
import com.google.mediapipe.tasks.vision.imagesegmenter.ImageSegmenter
import kotlin.jvm.internal.Ref

// Per-frame matting step: segments the frame and adds the subject found in its masks.
internal suspend fun subjectFrame(
    frame: FrameSampler.Frame, matTs: Ref.LongRef,
    seg: ImageSegmenter, out: ArrayList<Analysis.Subject>
) {
    // The caller's shared counter moves on 200 ms per call, so the video-mode timestamps keep
    // increasing from frame to frame.
    matTs.element += 200L
    val result = try { seg.segmentForVideo(Vision.image(frame.bitmap()), matTs.element) }
        catch (_: Throwable) { return }
    val masks = result.confidenceMasks().orElse(null) ?: return
    if (masks.size < 4) return
    val w = masks[0].width; val h = masks[0].height
    val hair = Vision.floats(masks[0])
    val bgm = FloatArray(hair.size) { i -> 1f - hair[i] }
    val sb = Analysis.subjectFromMasks(Vision.floats(masks[3]), bgm, w, h, frame.t)
    if (sb != null) out.add(sb)
}
