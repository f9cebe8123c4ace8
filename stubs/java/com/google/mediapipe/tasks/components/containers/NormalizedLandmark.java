/*
 * Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision), which is not served:
 * only the members this app calls. The landmarkers and the segmenter load no model and find
 * nothing: every result is empty, so the app's own code around detection runs unchanged.
 */
package com.google.mediapipe.tasks.components.containers;

import java.util.Optional;

/** A landmark in image fractions (0..1), with its visibility when the task reports one. */
public final class NormalizedLandmark {
    private final float x;
    private final float y;
    private final float z;
    private final Optional<Float> visibility;

    private NormalizedLandmark(float x, float y, float z, Optional<Float> visibility) {
        this.x = x; this.y = y; this.z = z; this.visibility = visibility;
    }

    public float x() { return x; }

    public float y() { return y; }

    public float z() { return z; }

    public Optional<Float> visibility() { return visibility; }
}
