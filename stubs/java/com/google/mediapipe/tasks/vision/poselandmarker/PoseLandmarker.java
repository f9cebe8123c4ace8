/*
 * Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision), which is not served:
 * only the members this app calls. The landmarkers and the segmenter load no model and find
 * nothing: every result is empty, so the app's own code around detection runs unchanged.
 */
package com.google.mediapipe.tasks.vision.poselandmarker;

import android.content.Context;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

public final class PoseLandmarker implements AutoCloseable {
    private PoseLandmarker() {}

    public static PoseLandmarker createFromOptions(Context context, PoseLandmarkerOptions options) { return new PoseLandmarker(); }

    /** Finds nothing: the stand-in has no model. The timestamp must rise, as with the real task. */
    public PoseLandmarkerResult detectForVideo(MPImage image, long timestampMs) { return new PoseLandmarkerResult(); }

    @Override public void close() {}

    public static final class PoseLandmarkerOptions {
        private PoseLandmarkerOptions() {}

        public static Builder builder() { return new Builder(); }

        public static final class Builder {
            public Builder setBaseOptions(BaseOptions options) { return this; }

            public Builder setRunningMode(RunningMode mode) { return this; }

            public Builder setNumPoses(int value) { return this; }

            public Builder setMinPoseDetectionConfidence(float value) { return this; }

            public Builder setMinPosePresenceConfidence(float value) { return this; }

            public Builder setMinTrackingConfidence(float value) { return this; }

            public Builder setOutputSegmentationMasks(boolean value) { return this; }

            public PoseLandmarkerOptions build() { return new PoseLandmarkerOptions(); }
        }
    }
}
