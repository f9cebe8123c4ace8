/*
 * Keeps per-library favourite and recently used ids as comma-joined strings in the rentaro_lib
 * preferences, one key per library. get splits the string and drops empty pieces, so a missing key
 * yields an empty list.
 */
package com.rentaro.app.ui.editor.inspect

import android.content.Context

/** Favoriten und „Zuletzt genutzt“ pro Bibliothek, als kommagetrennte
 *  Listen in SharedPreferences. */
internal object AnimPrefs {
    fun get(c: Context, key: String): List<String> =
        (c.getSharedPreferences("rentaro_lib", Context.MODE_PRIVATE).getString(key, "") ?: "")
            .split(',').filter { it.isNotEmpty() }

    fun recent(c: Context, lib: String, id: String) {
        val key = "rentaro_recent_$lib"
        // Moves the id to the front without a duplicate: for [a, b], using b gives [b, a], and the
        // list is capped at 12.
        val next = (listOf(id) + get(c, key).filter { it != id }).take(12)
        c.getSharedPreferences("rentaro_lib", Context.MODE_PRIVATE).edit()
            .putString(key, next.joinToString(",")).apply()
    }

    /** Schaltet den Favoriten um und liefert die neue Liste zurück. */
    fun toggleFav(c: Context, lib: String, id: String): List<String> {
        val key = "rentaro_fav_$lib"
        val cur = get(c, key)
        val next = (if (id in cur) cur - id else listOf(id) + cur).take(40)
        c.getSharedPreferences("rentaro_lib", Context.MODE_PRIVATE).edit()
            .putString(key, next.joinToString(",")).apply()
        return next
    }
}
