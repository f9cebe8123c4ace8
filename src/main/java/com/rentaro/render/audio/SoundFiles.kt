package com.rentaro.render.audio

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * Local cache for sound files: bundled SFX cues, downloaded music beds and score tracks,
 * all kept under filesDir/sounds and read back locally by the export pipeline.
 */
object SoundFiles {

    private const val TAG = "AppSounds"
    const val ORIGIN = "https://sounds.example"

    fun dir(context: Context): File = File(context.filesDir, "sounds").apply { mkdirs() }

    fun sfxFile(context: Context, id: String) = File(dir(context), "sfx_$id.m4a")
    fun musicFile(context: Context, bed: String) = File(dir(context), "music_$bed.m4a")

    /**
     * SFX one-shots are copied from the APK assets (assets/sfx → filesDir/sounds). Falls back to
     * downloading from [ORIGIN] when the asset is missing from the bundle or the copy fails.
     */
    fun sfx(context: Context, id: String): File? =
        bundled(context, sfxFile(context, id), "sfx/$id.m4a")
            ?: fetch(sfxFile(context, id), "$ORIGIN/sfx/$id.m4a")

    private val locks = ConcurrentHashMap<String, Any>()

    /**
     * Copy a bundled APK asset into place once. Checks existence INSIDE the per-file
     * lock so concurrent callers can't both write + renameTo (the second renameTo sees no source
     * and falsely flags failure). Missing asset = null with no warning (a quiet expected state).
     */
    private fun bundled(context: Context, file: File, asset: String): File? {
        if (file.exists() && file.length() > 0) return file
        // A zero-length file counts as absent, so an empty leftover gets rewritten rather than
        // returned.
        synchronized(locks.getOrPut(file.path) { Any() }) {
            if (file.exists() && file.length() > 0) return file
            // Writing to a ".part" sibling and renaming means the final path never holds a
            // half-copied asset.
            val tmp = File(file.path + ".part")
            return try {
                context.assets.open(asset).use { input ->
                    tmp.outputStream().use { input.copyTo(it) }
                }
                if (tmp.renameTo(file)) file else null
            } catch (_: FileNotFoundException) {
                // Cue not in the bundled list — caller falls through to the remote fetch.
                null
            } catch (e: Exception) {
                Log.w(TAG, "bundled $asset: ${e.message}")
                // Drops any partial copy so the next attempt starts from an empty temp file.
                tmp.delete()
                null
            }
        }
    }

    fun music(context: Context, bed: String): File? =
        fetch(musicFile(context, bed), "$ORIGIN/music/$bed.m4a")

    /**
     * Render-menu bed URL, cached by URL hash so the same track is only downloaded once.
     * Only accepts https URLs; anything else returns null.
     */
    fun score(context: Context, url: String): File? {
        // Non-https URLs are rejected before any cache name is derived or connection opened.
        if (!url.startsWith("https://")) return null
        return fetch(scoreFile(context, url), url)
    }

    fun scoreFile(context: Context, url: String): File {
        // The name is the first 20 hex chars of the URL's SHA-1, so one URL always maps to one
        // file.
        val digest = MessageDigest.getInstance("SHA-1")
            .digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
            .take(20)
        val ext = url.substringAfterLast('/').substringBefore('?')
            .substringAfterLast('.', "").lowercase()
            .takeIf { it.length in 2..4 }
            ?: "m4a"
        return File(dir(context), "score_$digest.$ext")
    }

    private fun fetch(file: File, url: String): File? {
        if (file.exists() && file.length() > 0) return file
        // The same per-path lock as bundled, so an SFX copy and its remote fallback never write
        // one file at once.
        synchronized(locks.getOrPut(file.path) { Any() }) {
            if (file.exists() && file.length() > 0) return file
            val tmp = File(file.path + ".part")
            return try {
                val c = URL(url).openConnection() as HttpURLConnection
                try {
                    // Values are milliseconds: 10 s to connect, 20 s of silence between reads.
                    c.connectTimeout = 10_000
                    c.readTimeout = 20_000
                    c.setRequestProperty("User-Agent", "AppAndroid")
                    // A non-2xx status writes nothing and returns null, so a later call retries.
                    if (c.responseCode !in 200..299) {
                        Log.w(TAG, "$url -> ${c.responseCode}")
                        c.errorStream?.close()
                        return null
                    }
                    c.inputStream.use { input -> tmp.outputStream().use { input.copyTo(it) } }
                    if (tmp.renameTo(file)) file else null
                } finally {
                    c.disconnect()
                }
            } catch (e: Exception) {
                Log.w(TAG, "fetch $url failed: ${e.message}")
                tmp.delete()
                null
            }
        }
    }
}
