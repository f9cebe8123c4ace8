/*
 * Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision), which is not served:
 * only the members this app calls. The landmarkers and the segmenter load no model and find
 * nothing: every result is empty, so the app's own code around detection runs unchanged.
 */
package com.google.mediapipe.tasks.vision.facelandmarker;

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import java.util.Collections;
import java.util.List;

public final class FaceLandmarkerResult {
    FaceLandmarkerResult() {}

    public List<List<NormalizedLandmark>> faceLandmarks() { return Collections.emptyList(); }
}
