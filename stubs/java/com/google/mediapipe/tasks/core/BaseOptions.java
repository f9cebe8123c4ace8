/*
 * Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision), which is not served:
 * only the members this app calls. The landmarkers and the segmenter load no model and find
 * nothing: every result is empty, so the app's own code around detection runs unchanged.
 */
package com.google.mediapipe.tasks.core;

import java.nio.ByteBuffer;

public final class BaseOptions {
    private BaseOptions() {}

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        public Builder setModelAssetBuffer(ByteBuffer buffer) { return this; }

        public Builder setDelegate(Delegate delegate) { return this; }

        public BaseOptions build() { return new BaseOptions(); }
    }
}
