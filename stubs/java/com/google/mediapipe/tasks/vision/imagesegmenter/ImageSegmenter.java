/*
 * Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision), which is not served:
 * only the members this app calls. The landmarkers and the segmenter load no model and find
 * nothing: every result is empty, so the app's own code around detection runs unchanged.
 */
package com.google.mediapipe.tasks.vision.imagesegmenter;

import android.content.Context;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

public final class ImageSegmenter implements AutoCloseable {
    private ImageSegmenter() {}

    public static ImageSegmenter createFromOptions(Context context, ImageSegmenterOptions options) { return new ImageSegmenter(); }

    /** Finds nothing: the stand-in has no model. The timestamp must rise, as with the real task. */
    public ImageSegmenterResult segmentForVideo(MPImage image, long timestampMs) { return new ImageSegmenterResult(); }

    @Override public void close() {}

    public static final class ImageSegmenterOptions {
        private ImageSegmenterOptions() {}

        public static Builder builder() { return new Builder(); }

        public static final class Builder {
            public Builder setBaseOptions(BaseOptions options) { return this; }

            public Builder setRunningMode(RunningMode mode) { return this; }

            public Builder setOutputConfidenceMasks(boolean value) { return this; }

            public Builder setOutputCategoryMask(boolean value) { return this; }

            public ImageSegmenterOptions build() { return new ImageSegmenterOptions(); }
        }
    }
}
