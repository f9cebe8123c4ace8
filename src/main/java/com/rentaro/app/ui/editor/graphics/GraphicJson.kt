package com.rentaro.app.ui.editor.graphics

import com.rentaro.core.model.GraphicsInstance

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Lenient JSON for graphics instances: ignores unknown keys, omits nulls and defaults; decode yields null on failure. */
@OptIn(ExperimentalSerializationApi::class)
object GraphicJson {
    /**
     * With explicitNulls off, absent nullable fields decode as null, so encoded output
     * round-trips.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = false }

    fun encode(g: GraphicsInstance): String = json.encodeToString(g)

    /**
     * Malformed or mismatched input yields null, never an exception.
     */
    fun decode(s: String): GraphicsInstance? = runCatching { json.decodeFromString<GraphicsInstance>(s) }.getOrNull()
}
