/*
 * Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision), which is not served:
 * only the members this app calls. The landmarkers and the segmenter load no model and find
 * nothing: every result is empty, so the app's own code around detection runs unchanged.
 */
package com.google.mediapipe.tasks.vision.facelandmarker;

import android.content.Context;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

public final class FaceLandmarker implements AutoCloseable {
    private FaceLandmarker() {}

    public static FaceLandmarker createFromOptions(Context context, FaceLandmarkerOptions options) { return new FaceLandmarker(); }

    /** Finds nothing: the stand-in has no model. The timestamp must rise, as with the real task. */
    public FaceLandmarkerResult detectForVideo(MPImage image, long timestampMs) { return new FaceLandmarkerResult(); }

    @Override public void close() {}

    public static final class FaceLandmarkerOptions {
        private FaceLandmarkerOptions() {}

        public static Builder builder() { return new Builder(); }

        public static final class Builder {
            public Builder setBaseOptions(BaseOptions options) { return this; }

            public Builder setRunningMode(RunningMode mode) { return this; }

            public Builder setNumFaces(int value) { return this; }

            public Builder setMinFaceDetectionConfidence(float value) { return this; }

            public Builder setMinFacePresenceConfidence(float value) { return this; }

            public Builder setMinTrackingConfidence(float value) { return this; }

            public Builder setOutputFaceBlendshapes(boolean value) { return this; }

            public Builder setOutputFacialTransformationMatrixes(boolean value) { return this; }

            public FaceLandmarkerOptions build() { return new FaceLandmarkerOptions(); }
        }
    }
}
