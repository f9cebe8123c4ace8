package com.rentaro.app.ui.editor.shell

import androidx.compose.ui.text.TextLayoutResult

/** The ruler's `mm:ss` read-outs, measured once per whole second and cached
 *  so the per-frame draw doesn't re-measure them. */
internal object RulerLabels {
    /**
     * Entries are never removed, so the map holds one layout per distinct second asked for.
     */
    private val cache = HashMap<Int, TextLayoutResult>()

    /**
     * For example, 75 gives "01:15". Minutes never wrap into hours, so 3600 gives "60:00".
     */
    fun text(s: Int): String {
        val m = s / 60; val ss = s % 60
        return "${if (m < 10) "0" else ""}$m:${if (ss < 10) "0" else ""}$ss"
    }

    /** The cached layout for whole second [s], measured on first use. */
    fun get(s: Int, make: () -> TextLayoutResult): TextLayoutResult =
        cache[s] ?: make().also { cache[s] = it }
}
