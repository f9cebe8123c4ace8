package com.rentaro.app.ui.editor.style

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque

/**
 * A small pool of muted, looping [ExoPlayer]s for style tile previews.
 * At most [MAX] players are checked out at once; given-back players
 * are kept in [idle] for reuse. Preview URLs are resolved per template
 * id and remembered in memory and in prefs.
 */
object TilePreviews {
    private const val MAX = 3
    private val idle = ArrayDeque<ExoPlayer>()
    private val log = Collections.synchronizedList(mutableListOf<String>())
    /** The last 40 decisions made while resolving URLs. */
    val events: List<String> get() = log

    private val urls = java.util.concurrent.ConcurrentHashMap<String, String>()

    /** Players currently checked out. */
    private var busy = 0

    /** Disk cache shared by every preview player. */
    @Volatile private var cache: SimpleCache? = null

    private const val SITE = "https://previews.example/previews/t/"
    private fun prefs(c: Context) = c.getSharedPreferences("rentaro_tile_previews", Context.MODE_PRIVATE)
    fun urlOf(c: Context, id: String): String? {
        // Lookup order is memory, then prefs, then a HEAD request.
        urls[id]?.let { return it }
        // Resolved URLs are kept in prefs and trusted for a day.
        val p = prefs(c)
        val cached = p.getString("u:$id", null)
        // 86_400_000 ms is 24 h; a missing timestamp reads as 0 and so is never fresh.
        val fresh = p.getLong("t:$id", 0) > System.currentTimeMillis() - 86_400_000
        if (cached != null && fresh) { urls[id] = cached; return cached }
        val resolved = runCatching {
            val c2 = (URL("${SITE}$id.mp4").openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false   // the redirect is resolved by hand below
                requestMethod = "HEAD"
                connectTimeout = 6_000; readTimeout = 6_000
            }
            c2.useThis {
                // A 3xx gives its Location resolved against SITE, so relative paths become
                // absolute; a 3xx with no Location gives null.
                when (responseCode) {
                    in 300..399 -> getHeaderField("Location")?.let { URL(URL(SITE), it).toString() }
                    200 -> "${SITE}$id.mp4"
                    else -> null
                }
            }
        }.getOrNull()
        // Logged even when resolving failed, as "-> null".
        note("url $id -> $resolved")
        // On failure a stale prefs URL is still returned, but its timestamp is not renewed, so the
        // next call tries the network again.
        return if (resolved != null) {
            p.edit().putString("u:$id", resolved).putLong("t:$id", System.currentTimeMillis()).apply()
            urls[id] = resolved; resolved
        } else cached?.also { urls[id] = it }   // fall back to the last known url
    }

    /**
     * Disconnects even if block throws; runCatching then turns the throw into null.
     */
    private fun HttpURLConnection.useThis(block: HttpURLConnection.() -> String?): String? =
        try { block() } finally { disconnect() }


    private fun cacheOf(c: Context): SimpleCache {
        cache?.let { return it }
        // Checked again under the lock so only one SimpleCache is built for the folder; Media3
        // does not allow two on one directory.
        return synchronized(this) {
            cache ?: SimpleCache(
                java.io.File(c.cacheDir, "tile_previews"),
                LeastRecentlyUsedCacheEvictor(64L * 1024 * 1024),
                StandaloneDatabaseProvider(c),
            ).also { cache = it }
        }
    }

    internal fun note(e: String) {
        log.add(e)
        // Drops the oldest entries to keep at most 40.
        while (log.size > 40) log.removeAt(0)
    }

    /** Check out a player to decode on, or null if all [MAX] are in use. */
    fun acquire(c: Context): ExoPlayer? {
        // An idle player is reused before MAX is checked, and still counts as busy.
        idle.removeFirstOrNull()?.let { busy++; return it }
        if (busy >= MAX) return null
        busy++
        val app = c.applicationContext
        // Short buffers: playback starts with 250 ms buffered, 500 ms after a rebuffer, and holds
        // at most 4 s ahead.
        val p = ExoPlayer.Builder(app)
            .setMediaSourceFactory(
                ProgressiveMediaSource.Factory(
                    CacheDataSource.Factory()
                        .setCache(cacheOf(app))
                        .setUpstreamDataSourceFactory(
                            androidx.media3.datasource.DefaultHttpDataSource.Factory().apply {
                                setAllowCrossProtocolRedirects(false)
                                setConnectTimeoutMs(8_000)
                                setReadTimeoutMs(8_000)
                            },
                        )
                        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR),
                )
            )
            .setLoadControl(
                androidx.media3.exoplayer.DefaultLoadControl.Builder()
                    .setBufferDurationsMs(1_500, 4_000, 250, 500)
                    .build(),
            )
            .build()
        p.volume = 0f
        p.repeatMode = Player.REPEAT_MODE_ONE
        // Audio tracks are disabled as well as muted, so no audio is decoded.
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
            .build()
        return p
    }

    /** Return a player to the pool; it is released if enough are already idle. */
    fun giveBack(p: ExoPlayer) {
        // Stopped, emptied and detached from its surface so the next holder gets no old media or
        // surface.
        p.stop()
        p.clearMediaItems()
        p.clearVideoSurface()
        // Kept at zero or above.
        busy = (busy - 1).coerceAtLeast(0)
        // At most MAX players are kept idle; any more are released.
        if (idle.size < MAX) idle.addLast(p) else p.release()
    }

    /**
     * Only idle players are released; checked-out players and the cache stay as they are.
     */
    fun releaseAll() {
        while (idle.isNotEmpty()) idle.removeFirst().release()
    }
}
