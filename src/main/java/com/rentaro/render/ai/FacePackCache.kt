package com.rentaro.render.ai

import com.rentaro.core.ai.Faces
import java.io.File
import java.io.FileInputStream
import java.util.HashMap

/**
 * Caches decoded face packs by path.
 *
 * An entry is reloaded when the file's mtime/size stamp changes. A missing or unreadable
 * file gives null.
 */
object FacePackCache {
  private val map = HashMap<String, Entry>()

  // The file is checked at most once per this interval for each path.
  private const val RECHECK_MS = 500L

  fun get(path: String): Faces.Pack? = synchronized(map) {
    val now = System.currentTimeMillis()
    val hit = map[path]
    // Within RECHECK_MS of the last check, the cached pack is returned without reading the file,
    // even when it is null.
    if (hit != null && now - hit.checked < RECHECK_MS) return@synchronized hit.pack
    val f = File(path)
    // -1 marks a missing file; a change in mtime or size changes the stamp.
    val stamp = if (f.exists()) f.lastModified() * 31 + f.length() else -1L

    if (hit == null || hit.stamp != stamp) {
      // A decode error is cached as null until the file's stamp changes.
      map[path] = Entry(
        stamp,
        if (stamp == -1L) null else runCatching { FileInputStream(f).use(Faces::decode) }.getOrNull(),
        now,
      )
    } else {
      hit.checked = now
    }
    map[path]?.pack
  }

  fun invalidate(path: String) { synchronized(map) { map.remove(path) } }

  private class Entry(val stamp: Long, val pack: Faces.Pack?, var checked: Long)
}
