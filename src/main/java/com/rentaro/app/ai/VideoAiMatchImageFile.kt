package com.rentaro.app.ai

import android.net.Uri
import java.io.File

// Copies the image at uri into a cache file and returns that file, or null when the copy fails.
internal fun matchImageFile(ai: VideoAi, uri: Uri): File? = runCatching {
    // One fixed file name, so each call overwrites the previous reference image.
    val f = File(ai.ctl.context.cacheDir, "match_ref.img")
    ai.ctl.context.contentResolver.openInputStream(uri)?.use { input -> f.outputStream().use { input.copyTo(it) } }
    f
}.getOrNull()
