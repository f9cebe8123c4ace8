/*
 * Persists named LookSettings presets as one JSON array under a single key in the rentaro_editor
 * preferences. list decodes that array and falls back to an empty list on any failure; save and
 * delete rebuild the full list from list and hand it to write, which keeps the first 40 entries,
 * stores them with apply and increments version so Compose readers recompose and read again.
 */
package com.rentaro.app.ui.editor.inspect

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.rentaro.core.model.LookSettings
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Benannte Einstellungs-Presets (Gruppe „Anpassen“), lokal persistiert,
 *  höchstens 40 Einträge. */
object AdjustPresets {
    private const val KEY = "rentaro_adjust_presets"
    private val ser = ListSerializer(Preset.serializer())

    @Serializable
    data class Preset(val id: String, val name: String, val look: LookSettings)

    var version by mutableStateOf(0)
        private set

    fun list(c: Context): List<Preset> = try {
        Json { ignoreUnknownKeys = true }.decodeFromString(ser,
            c.getSharedPreferences("rentaro_editor", Context.MODE_PRIVATE)
                .getString(KEY, "[]") ?: "[]")
    } catch (_: Throwable) { emptyList() }

    private fun write(c: Context, l: List<Preset>) {
        c.getSharedPreferences("rentaro_editor", Context.MODE_PRIVATE).edit()
            .putString(KEY, Json.encodeToString(ser, l.take(40))).apply()
        version++
    }

    /** Neuestes Preset oben (neu zuerst). */
    fun save(c: Context, name: String, look: LookSettings) {
        // Because the new preset is prepended, the cap in write drops the oldest preset once a
        // 41st is saved.
        write(c, listOf(Preset("p${System.currentTimeMillis().toString(36)}",
            name.take(40), look)) + list(c))
    }

    fun delete(c: Context, id: String) = write(c, list(c).filterNot { it.id == id })
}
