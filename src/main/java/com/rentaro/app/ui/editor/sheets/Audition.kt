package com.rentaro.app.ui.editor.sheets

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.io.File

/** Audio preview. Only one clip plays at a time; starting another one stops
 *  the current one. */
internal object Audition {
    private var mp: MediaPlayer? = null
    var playing by mutableStateOf<String?>(null) // key of the playing track, or null
        private set

    fun stop() {
        // MediaPlayer.stop throws in some states; release must still run.
        runCatching { mp?.stop() }
        mp?.release()
        mp = null
        playing = null
    }

    /** Plays the clip for [key], or stops it if it is already playing. The file
     *  is obtained via [file] on the IO dispatcher. */
    suspend fun toggle(context: Context, key: String, volume: Float, maxMs: Long? = null, file: suspend () -> File?) {
        if (playing == key) {
            stop()
            return
        }
        stop()
        // Set before loading, so toggling the same key again stops it, and picking another key
        // makes the load below quit.
        playing = key
        val f = withContext(Dispatchers.IO) { file() } ?: run {
            if (playing == key) playing = null
            return
        }
        if (playing != key) return // user picked something else while the file was loading
        val player = MediaPlayer()
        try {
            player.setDataSource(f.absolutePath)
            player.setVolume(volume.coerceIn(0f, 1f), volume.coerceIn(0f, 1f))
            // Identity check: a finished older player must not stop the clip that replaced it.
            player.setOnCompletionListener { if (mp === it) stop() }
            player.prepare()
            player.start()
            mp = player
            if (maxMs != null) {
                delay(maxMs)
                // Stops only if this clip is still the current one after maxMs.
                if (mp === player) stop()
            }
        } catch (_: Exception) {
            player.release()
            if (playing == key) playing = null
        }
    }
}
