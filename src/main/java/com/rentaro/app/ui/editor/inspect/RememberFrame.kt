package com.rentaro.app.ui.editor.inspect

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import com.rentaro.core.model.LookSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Composable wrapper around [Frames.grab]. Snapped to 500 ms so the inspectors don't
 *  re-extract a new frame on every timeline frame during playback. */
@Composable
fun rememberFrame(path: String?, atMs: Long, image: Boolean = false): Bitmap? {
    // Integer division buckets the playhead into 500 ms slots: 1,249 ms gives slot 2, and the grab
    // happens at 1,000 ms.
    val snapped = atMs / 500L
    // Keyed on the slot, so the previous frame is dropped to null while the new one loads.
    var b by remember(path, snapped) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(path, snapped) {
        // Rebuilds the slot start from atMs, so every time in a slot grabs the same frame.
        if (path != null) b = withContext(Dispatchers.IO) { Frames.grab(path, atMs / 500L * 500L, image) }
    }
    return b
}

/** Composable wrapper around [Frames.withLook]; re-grades only when the source frame/look change,
 *  off the main thread. null until ready / when there's no media. */
@Composable
fun rememberGraded(key: String, src: Bitmap?, look: LookSettings?): ImageBitmap? {
    var b by remember(key, src, look) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(key, src, look) {
        if (src != null) b = withContext(Dispatchers.Default) { Frames.withLook(key, src, look) }
    }
    return b
}
