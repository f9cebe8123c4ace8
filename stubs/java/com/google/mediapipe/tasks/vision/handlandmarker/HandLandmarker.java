/*
 * Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision), which is not served:
 * only the members this app calls. The landmarkers and the segmenter load no model and find
 * nothing: every result is empty, so the app's own code around detection runs unchanged.
 */
package com.google.mediapipe.tasks.vision.handlandmarker;

import android.content.Context;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

public final class HandLandmarker implements AutoCloseable {
    private HandLandmarker() {}

    public static HandLandmarker createFromOptions(Context context, HandLandmarkerOptions options) { return new HandLandmarker(); }

    /** Finds nothing: the stand-in has no model. The timestamp must rise, as with the real task. */
    public HandLandmarkerResult detectForVideo(MPImage image, long timestampMs) { return new HandLandmarkerResult(); }

    @Override public void close() {}

    public static final class HandLandmarkerOptions {
        private HandLandmarkerOptions() {}

        public static Builder builder() { return new Builder(); }

        public static final class Builder {
            public Builder setBaseOptions(BaseOptions options) { return this; }

            public Builder setRunningMode(RunningMode mode) { return this; }

            public Builder setNumHands(int value) { return this; }

            public HandLandmarkerOptions build() { return new HandLandmarkerOptions(); }
        }
    }
}
