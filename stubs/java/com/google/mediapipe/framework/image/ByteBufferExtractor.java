/*
 * Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision), which is not served:
 * only the members this app calls. The landmarkers and the segmenter load no model and find
 * nothing: every result is empty, so the app's own code around detection runs unchanged.
 */
package com.google.mediapipe.framework.image;

import java.nio.ByteBuffer;

public final class ByteBufferExtractor {
    private ByteBufferExtractor() {}

    /** The image's pixels, copied out of its bitmap. */
    public static ByteBuffer extract(MPImage image) {
        ByteBuffer out = ByteBuffer.allocate(image.bitmap.getByteCount());
        image.bitmap.copyPixelsToBuffer(out);
        out.rewind();
        return out;
    }
}
