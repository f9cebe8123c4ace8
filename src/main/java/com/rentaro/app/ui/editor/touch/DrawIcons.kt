package com.rentaro.app.ui.editor.touch

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.PathParser

import com.rentaro.app.ui.design.LucideData

/** Parsed Lucide icon paths, cached by icon name. */
object DrawIcons {
    /**
     * HashMap is not thread-safe, so every access goes through synchronized(cache).
     */
    private val cache = HashMap<String, List<Path>>()

    /** Map-lookup-or-compute of the pre-parsed paths (parse once per icon, reuse across frames). */
    fun paths(name: String): List<Path> = synchronized(cache) {
        cache.getOrPut(name) {
            // An unknown name caches an empty list, so nothing is drawn and parsing is not
            // retried.
            LucideData.paths[name].orEmpty().map { PathParser().parsePathString(it).toPath() }
        }
    }
}
