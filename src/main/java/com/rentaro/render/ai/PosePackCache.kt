package com.rentaro.render.ai

import com.rentaro.core.ai.Poses
import java.io.File
import java.util.HashMap

object PosePackCache {

    /**
     * stamp is the file stamp, or -1 when the file is missing; checked is the last time the stamp
     * was compared.
     */
    private class Entry(val stamp: Long, val pack: Poses.Pack?, var checked: Long)

    private val map = HashMap<String, Entry>()

    // Checks the file's modification stamp at most once every 500 ms per path.
    fun get(path: String): Poses.Pack? {
        val now = System.currentTimeMillis()
        synchronized(map) {
            val e = map[path]
            // Within 500 ms of the last check a changed file is not noticed, and a cached null is
            // returned the same way.
            if (e != null && now - e.checked < 500) return e.pack
            val f = File(path)
            // Stamp mixes modification time and size, so a rewrite that changes either forces a
            // decode.
            val stamp = if (f.exists()) f.lastModified() * 31 + f.length() else -1L
            if (e == null || e.stamp != stamp) {
                // An unreadable file caches null, the same as a missing one.
                val pack = if (stamp != -1L)
                    runCatching { f.inputStream().use { Poses.decode(it) } }.getOrNull()
                else null
                map[path] = Entry(stamp, pack, now)
                return pack
            }
            // Stamp unchanged: only the check time moves and the earlier decode result is kept.
            e.checked = now
            return e.pack
        }
    }

    // Drops the cached pack so the next get() reads the file again.
    fun invalidate(path: String) {
        synchronized(map) { map.remove(path) }
    }
}
