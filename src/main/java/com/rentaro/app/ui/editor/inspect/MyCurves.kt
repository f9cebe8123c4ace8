/*
 * Loads saved custom curve strings from SharedPreferences once into a cached Compose snapshot
 * list; add and remove change that list in place and then rewrite the whole stored string, so any
 * UI reading the list sees each change.
 */
package com.rentaro.app.ui.editor.inspect

import android.content.Context
import com.rentaro.core.model.Curves

/** User's saved custom curves, persisted to SharedPreferences as a ';'-joined string,
 *  newest first and capped at [MAX] entries. `list(ctx)` returns a cached Compose snapshot list. */
internal object MyCurves {
    private const val KEY = "rentaro_my_curves"; private const val MAX = 24
    private var cache: androidx.compose.runtime.snapshots.SnapshotStateList<String>? = null
    fun list(ctx: Context): androidx.compose.runtime.snapshots.SnapshotStateList<String> {
        // After the first call the cached list is returned, so the context only matters once.
        cache?.let { return it }
        val raw = ctx.getSharedPreferences("rentaro_curves", Context.MODE_PRIVATE)
            .getString(KEY, "") ?: ""
        val list = androidx.compose.runtime.mutableStateListOf<String>()
        raw.split(';').filter { Curves.isCustom(it) }.take(MAX).forEach { list.add(it) }
        cache = list
        return list
    }
    private fun save(ctx: Context, l: List<String>) =
        ctx.getSharedPreferences("rentaro_curves", Context.MODE_PRIVATE).edit()
            .putString(KEY, l.joinToString(";")).apply()
    /**
     * Duplicates by Curves.same are ignored; new entries go first, so a 25th entry pushes the
     * oldest out.
     */
    fun add(ctx: Context, e: String) { val l = list(ctx); if (l.any { Curves.same(it, e) }) return; l.add(0, e); while (l.size > MAX) l.removeAt(l.size - 1); save(ctx, l) }
    /**
     * An out-of-range index leaves the list unchanged but still saves it.
     */
    fun remove(ctx: Context, i: Int) { val l = list(ctx); if (i in l.indices) l.removeAt(i); save(ctx, l) }
}
