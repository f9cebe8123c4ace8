package com.rentaro.app.ui.clips

import android.content.ContentValues
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableState
import com.rentaro.app.AppGraph
import com.rentaro.app.data.clips.ClipsStore
import com.rentaro.core.clips.ClipItem
import com.rentaro.core.clips.ClipJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException

/**
 * Loads the clip jobs into the page's state. A failed load keeps the jobs already shown, counts a
 * miss and shows why; signed out and unavailable are flags of their own.
 */
internal suspend fun loadClips(
    clips: ClipsStore,
    jobs: MutableState<List<ClipJob>?>,
    balance: MutableState<Double>,
    loadError: MutableState<String?>,
    misses: MutableState<Int>,
    linksOn: MutableState<Boolean?>,
    unavailable: MutableState<Boolean>,
    signedOut: MutableState<Boolean>,
) {
    when (val r = clips.list()) {
        is ClipsStore.Load.Ok -> {
            jobs.value = r.jobs
            r.balance?.let { balance.value = it }
            linksOn.value = r.links
            loadError.value = null
            misses.value = 0
            unavailable.value = false
            signedOut.value = false
        }
        ClipsStore.Load.SignedOut -> signedOut.value = true
        ClipsStore.Load.Unavailable -> unavailable.value = true
        is ClipsStore.Load.Failed -> {
            misses.value += 1
            loadError.value = r.message
        }
    }
}

/** Name, size, length and type of a picked video; [demoSeconds] stands in for the length in demos. */
internal suspend fun describe(context: Context, uri: Uri, demoSeconds: Double?): Picked = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    var name = uri.lastPathSegment.orEmpty()
    var size = 0L
    resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
        if (c.moveToFirst()) {
            name = c.getString(0) ?: name
            size = c.getLong(1)
        }
    }
    // A file the demo picks (file:) has no provider to ask.
    if (uri.scheme == "file") size = File(uri.path.orEmpty()).length()
    val seconds = demoSeconds ?: MediaMetadataRetriever().run {
        try {
            setDataSource(context, uri)
            extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.let { it / 1000.0 }
        } finally {
            release()
        }
    }
    Picked(uri, name, size, seconds, resolver.getType(uri) ?: "video/mp4")
}

/** Downloads [clip] of [job] and saves it to Movies/Rentaro, reporting progress 0..1. */
internal suspend fun saveClip(context: Context, graph: AppGraph, job: ClipJob, clip: ClipItem, onProgress: (Float) -> Unit) {
    val tmp = File(context.cacheDir, "clip-${job.id}-${clip.id}.mp4")
    try {
        graph.clips.fetch(job.id, clip, "download", tmp, onProgress)
        withContext(Dispatchers.IO) {
            val values = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, "clip_${System.currentTimeMillis()}.mp4")
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/Rentaro")
            }
            val uri = context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw IOException("The gallery did not take the clip.")
            context.contentResolver.openOutputStream(uri)?.use { o -> tmp.inputStream().use { it.copyTo(o) } }
        }
    } finally {
        tmp.delete()
    }
}
