/*
 * Brings outside media into a project: content from a Uri is copied into a "media" folder beside
 * the source video, and then probed into a MediaAsset. import picks the kind from the MIME type,
 * falling back to the extension, names the copy after a new id and passes it to probe. probe reads
 * only the bounds of images and uses MediaMetadataRetriever for audio and video. startRecording
 * writes a microphone take into the same folder and returns a Recording, whose stop must be called
 * to release the recorder.
 */
package com.rentaro.app.ui.editor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.net.Uri
import android.provider.OpenableColumns
import com.rentaro.core.model.Ids
import com.rentaro.core.model.MediaAsset
import com.rentaro.core.model.MediaKind
import java.io.File

/** The project's own media: files picked from the device or recorded are copied next to the
 *  project's source video (folder "media") and probed into [MediaAsset]s. */
object MediaLibrary {

    /**
     * Resolves the parent of the absolute source path and calls mkdirs on every call; the result
     * of mkdirs is not checked.
     */
    private fun folder(sourcePath: String): File =
        File(File(sourcePath).absoluteFile.parentFile, "media").apply { mkdirs() }

    /** Copies [uri] into the project's media folder and probes it; throws when it can't be read. */
    fun import(context: Context, uri: Uri, sourcePath: String): MediaAsset {
        val cr = context.contentResolver
        // A null type becomes "", which matches none of the MIME prefixes below and leaves the
        // choice to the extension.
        val mime = cr.getType(uri) ?: ""
        // A failed query or an empty cursor falls back to the Uri's last segment after its last
        // '/', and then to "media".
        val display = runCatching {
            cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/') ?: "media"
        // No dot gives "": "Clip.MOV" gives "mov", while "Clip" gives "".
        val ext = display.substringAfterLast('.', "").lowercase()
        // The MIME type wins over the extension. An "application/octet-stream" file named
        // "song.flac" becomes AUDIO, and anything unrecognised becomes IMAGE.
        val kind = when {
            mime.startsWith("video/") -> MediaKind.VIDEO
            mime.startsWith("audio/") -> MediaKind.AUDIO
            mime.startsWith("image/") -> MediaKind.IMAGE
            ext in setOf("mp4", "mov", "webm", "mkv", "3gp") -> MediaKind.VIDEO
            ext in setOf("mp3", "m4a", "aac", "wav", "ogg", "flac") -> MediaKind.AUDIO
            else -> MediaKind.IMAGE
        }
        val id = Ids.make("m")
        // The stored file is named by the id plus the lowercased extension, or by the bare id when
        // there is none.
        val file = File(folder(sourcePath), if (ext.isEmpty()) id else "$id.$ext")
        // error throws IllegalStateException, so a Uri that cannot be opened fails the import
        // before any file is written.
        val input = cr.openInputStream(uri) ?: error("cannot open $uri")
        input.use { i -> file.outputStream().use { i.copyTo(it) } }
        // The asset name drops the extension: "Clip.mov" gives "Clip", while ".hidden" leaves ""
        // and so keeps ".hidden".
        return probe(id, kind, display.substringBeforeLast('.').ifEmpty { display }, file)
    }

    /** Reads duration, size, audio presence and (for video) a first-frame thumbnail of [file]. */
    fun probe(id: String, kind: MediaKind, name: String, file: File): MediaAsset {
        // inJustDecodeBounds reads only the size without decoding pixels. An unreadable image
        // reports -1, which is coerced to 0, and the image file serves as its own thumbnail.
        if (kind == MediaKind.IMAGE) {
            val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, o)
            return MediaAsset(id, kind, name, file.path, width = o.outWidth.coerceAtLeast(0),
                height = o.outHeight.coerceAtLeast(0), thumb = file.path)
        }
        val mr = MediaMetadataRetriever()
        try {
            mr.setDataSource(file.path)
            // A missing or non-numeric value reads as 0.
            fun num(key: Int) = mr.extractMetadata(key)?.toLongOrNull() ?: 0L
            val duration = num(MediaMetadataRetriever.METADATA_KEY_DURATION)
            // Audio returns early with only its duration; the finally block still releases the
            // retriever.
            if (kind == MediaKind.AUDIO) return MediaAsset(id, kind, name, file.path, durationMs = duration)
            var w = num(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt()
            var h = num(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt()
            // A rotation of 90 or 270 swaps the sides, so 1920×1080 with rotation 90 is stored as
            // 1080×1920.
            if (num(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) % 180 == 90L) { val t = w; w = h; h = t }
            // The asset is marked silent unless the metadata says exactly "yes".
            val silent = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) != "yes"
            // A missing frame or a failed JPEG write leaves thumb null rather than failing the
            // probe.
            val thumb = mr.getFrameAtTime(0)?.let { frame ->
                val out = File(file.parentFile, "$id.thumb.jpg")
                runCatching { out.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 80, it) } }
                    .getOrNull()?.let { out.path }
            }
            return MediaAsset(id, kind, name, file.path, duration, w, h, thumb, silent)
        } catch (_: Exception) {
            // Any failure while probing still yields an asset with the id, kind, name and path,
            // leaving the other fields at their defaults.
            return MediaAsset(id, kind, name, file.path)
        } finally {
            // Runs on every return path, and a failing release is swallowed so it cannot replace
            // the result.
            runCatching { mr.release() }
        }
    }

    /** Starts a microphone take into the project's media folder; throws when no microphone opens. */
    fun startRecording(context: Context, sourcePath: String, positionMs: Long): Recording {
        val file = File(folder(sourcePath), Ids.make("rec") + ".m4a")
        @Suppress("DEPRECATION")
        val recorder = if (android.os.Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else MediaRecorder()
        try {
            // MediaRecorder requires this order: source, then format, then encoder settings and
            // output file, then prepare, then start. Out of order, the calls throw
            // IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setAudioSamplingRate(44_100)
            recorder.setAudioEncodingBitRate(128_000)
            recorder.setOutputFile(file.path)
            recorder.prepare()
            recorder.start()
        } catch (e: Exception) {
            // On any setup failure the recorder is released and the file removed before the
            // original exception is rethrown.
            recorder.release(); file.delete(); throw e
        }
        // The timeline position is kept as startOutMs, so the take can be placed where recording
        // began.
        return Recording(file, positionMs, recorder)
    }

    /** A running take: [file] it writes, [startOutMs] the timeline time it started at. */
    class Recording internal constructor(val file: File, val startOutMs: Long, private val recorder: MediaRecorder) {
        /** Stops the take; false when the recorder failed (nothing usable was written). */
        fun stop(): Boolean = try {
            // stop throws when the recorder captured no valid data, for instance when it is
            // stopped right after start.
            recorder.stop(); true
        } catch (_: Exception) {
            file.delete(); false
        } finally {
            // The recorder is released on both outcomes, so a Recording cannot be stopped a second
            // time.
            recorder.release()
        }
    }
}
