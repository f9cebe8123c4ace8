/*
 * Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision), which is not served:
 * only the members this app calls. The landmarkers and the segmenter load no model and find
 * nothing: every result is empty, so the app's own code around detection runs unchanged.
 */
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

/** An image handed to a task. */
public class MPImage implements AutoCloseable {
    final Bitmap bitmap;
    private final int width;
    private final int height;

    MPImage(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    @Override public void close() {}
}
