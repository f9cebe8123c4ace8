/*
 * Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision), which is not served:
 * only the members this app calls. The landmarkers and the segmenter load no model and find
 * nothing: every result is empty, so the app's own code around detection runs unchanged.
 */
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode { IMAGE, VIDEO, LIVE_STREAM }
