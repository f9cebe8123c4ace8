/*
 * Keeps style presets as one JSON list string in shared preferences; save always replaces the
 * whole stored list.
 */
package com.rentaro.app.ui.editor.style

import android.content.Context
import com.rentaro.core.model.StylePreset
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

object Presets {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * With nothing stored, the default "[]" decodes to an empty list, and any decoding failure
     * also gives an empty list instead of throwing.
     */
    fun load(c: Context): List<StylePreset> = runCatching {
        json.decodeFromString(
            ListSerializer(StylePreset.serializer()),
            c.getSharedPreferences("rentaro_presets", 0).getString("presets", "[]")!!
        )
    }.getOrElse { emptyList() }

    fun save(c: Context, l: List<StylePreset>) {
        // The apply call writes in the background, so save returns before the data reaches disk.
        c.getSharedPreferences("rentaro_presets", 0).edit()
            .putString("presets", json.encodeToString(ListSerializer(StylePreset.serializer()), l))
            .apply()
    }
}
