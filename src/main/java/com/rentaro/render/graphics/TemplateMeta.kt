/*
 * Turns a template's JSON description into a read-only TemplateMeta holding its design size,
 * default box, fonts, element keys with labels, and parameter definitions. Fields that are missing
 * or of the wrong type fall back to defaults. The required strings are the exceptions.
 */
package com.rentaro.render.graphics

import com.rentaro.render.graphics.dom.Json

/**
 * Métadonnées d'un template, lues depuis un JSON.
 */
class TemplateMeta(
    val id: String,
    val name: String,
    val category: String,
    val designW: Int,
    val designH: Int,
    val backdrop: Boolean,
    val fullBleed: Boolean,
    val defaultDurationMs: Long,
    val boxX: Float, val boxY: Float, val boxW: Float,
    val fonts: List<String>,
    val elements: List<Pair<String, String>>,   // (key, label)
    val params: List<ParamDef>,
) {
    /**
     * One editable parameter of a template. showIfKey and showIfEquals come from a nested "showIf"
     * object, and each option is a (value, label) pair.
     */
    class ParamDef(
        val type: String,
        val key: String,
        val label: String,
        val group: String?,
        val help: String?,
        val showIfKey: String?,
        val showIfEquals: Any?,
        val default: Any?,
        val min: Float,
        val max: Float,
        val step: Float,
        val unit: String?,
        val maxLength: Int?,
        val multiline: Boolean,
        val options: List<Pair<String, String>>,  // (value, label)
    )

    /**
     * Linear scan that returns the first definition with this key, so an earlier duplicate wins;
     * null when none matches.
     */
    fun param(key: String): ParamDef? = params.firstOrNull { it.key == key }

    companion object {
        /**
         * Returns null only when the top-level JSON is not an object. A missing or non-string
         * "id", element "key", or param "type" or "key" makes the hard cast throw instead.
         */
        fun parse(json: String): TemplateMeta? {
            @Suppress("UNCHECKED_CAST")
            val root = Json.parse(json) as? Map<String, Any?> ?: return null
            @Suppress("UNCHECKED_CAST")
            val design = (root["design"] as? Map<String, Any?>) ?: emptyMap()
            // A missing "defaultBox" gives an empty map, so the box falls back to 50, 50 and 80
            // percent.
            @Suppress("UNCHECKED_CAST")
            val box = (root["defaultBox"] as? Map<String, Any?>) ?: emptyMap()
            // Only Number values count, so "width": "800" as a string falls back to 1000.
            fun f(v: Any?, d: Float): Float = (v as? Number)?.toFloat() ?: d
            // backdrop is true unless the JSON holds false, and fullBleed only when it holds true.
            // The duration passes through Float, so fractional input is truncated by toLong.
            return TemplateMeta(
                id = root["id"] as String,
                name = root["name"] as? String ?: "",
                category = root["category"] as? String ?: "",
                designW = f(design["width"], 1000f).toInt(),
                designH = f(design["height"], 1000f).toInt(),
                backdrop = root["backdrop"] != false,
                fullBleed = root["fullBleed"] == true,
                defaultDurationMs = f(root["defaultDurationMs"], 4000f).toLong(),
                boxX = f(box["xPercent"], 50f),
                boxY = f(box["yPercent"], 50f),
                boxW = f(box["widthPercent"], 80f),
                fonts = (root["fonts"] as? List<String>) ?: emptyList(),
                elements = ((root["elements"] as? List<Map<String, Any?>>) ?: emptyList())
                    .map { it["key"] as String to (it["label"] as? String ?: "") },
                params = ((root["params"] as? List<Map<String, Any?>>) ?: emptyList()).map { p ->
                    @Suppress("UNCHECKED_CAST")
                    val showIf = p["showIf"] as? Map<String, Any?>
                    // min, max and step default to 0, 100 and 1. An option value is stringified
                    // with toString, so a missing value becomes "null" and its label falls back to
                    // that same string.
                    ParamDef(
                        type = p["type"] as String,
                        key = p["key"] as String,
                        label = p["label"] as? String ?: "",
                        group = p["group"] as? String,
                        help = p["help"] as? String,
                        showIfKey = showIf?.get("key") as? String,
                        showIfEquals = showIf?.get("equals"),
                        default = p["default"],
                        min = f(p["min"], 0f),
                        max = f(p["max"], 100f),
                        step = f(p["step"], 1f),
                        unit = p["unit"] as? String,
                        maxLength = (p["maxLength"] as? Number)?.toInt(),
                        multiline = p["multiline"] == true,
                        options = ((p["options"] as? List<Map<String, Any?>>) ?: emptyList())
                            .map { it["value"].toString() to (it["label"] as? String ?: it["value"].toString()) },
                    )
                },
            )
        }
    }
}
