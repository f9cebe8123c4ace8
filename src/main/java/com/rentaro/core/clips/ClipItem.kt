package com.rentaro.core.clips

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** One finished clip. */
data class ClipItem(
    val id: String,
    val rank: Int,
    val title: String,
    val hook: String?,
    val caption: String?,
    val hashtags: List<String>,
    val start: Double,
    val end: Double,
    val duration: Double,
    val score: Int?,
    val scores: Map<String, Double>,
    val why: String?,
    val width: Int?,
    val height: Int?,
    val stranger: Map<String, Double>,
    val layout: List<Pane>?,
    val edit: JsonObject,
    val graphics: JsonArray?,
    val language: String?,
    /** Media URLs. */
    val urls: Urls,
    val relayout: Boolean,
    val rendering: Boolean = false,
    val hookOptions: List<String> = emptyList(),
    val hookStyle: String? = null,
) {
    /** Media URLs of this clip. */
    class Urls(val video: String?, val base: String?, val poster: String?, val download: String?, val source: String?) {
        /** File to play: video if present, else base. */
        val play: String? get() = video ?: base
    }

    /** A primary video exists for this clip. */
    val captioned: Boolean get() = urls.video != null

    /** Frame aspect when width and height are known and positive; else 9:16. */
    val aspect: Float
        get() = if (width != null && height != null && width > 0 && height > 0) width.toFloat() / height else 9f / 16f
}
