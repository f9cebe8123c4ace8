package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.contract.WordStyleOverride

private fun WordStyleOverride?.isEmph(): Boolean = this?.emph == true

/**
 * Anchored, so '#' plus 3 to 8 hex digits only; \z also rejects a trailing newline.
 */
private val HEX = Regex("""^#[0-9a-f]{3,8}\z""", RegexOption.IGNORE_CASE)

val OWN_DRAWN: Map<String, Any?> = mapOf("data-own-drawn" to "")

/**
 * data-* markers for a word: data-w (id), data-ws/data-we (start/end ms),
 * data-emph (emphasis or spotlight), data-own-color (word color override),
 * data-wt (word transform).
 */
fun wordAttrsOf(w: AttrWord): Map<String, Any?> {
    val o = w.styleOverride
    val a = LinkedHashMap<String, Any?>()
    a["data-w"] = w.id
    a["data-ws"] = w.startMs
    a["data-we"] = w.endMs
    // Spotlight sets the same marker as emphasis.
    if (o.isEmph() || o?.spotlight == true) a["data-emph"] = ""
    // Any text.color sets this marker, including gradients and non-hex values, unlike the stricter
    // wordOwnColor check.
    if (!o?.color.isNullOrEmpty() || o?.text?.color != null) a["data-own-color"] = ""
    // Word carries its own transform.
    if (o?.t != null) a["data-wt"] = ""
    return a
}

/** Attributes for a SceneWord, its start/end converted from seconds to ms. */
fun sceneWordAttrs(w: SceneWord): Map<String, Any?> = wordAttrsOf(
    AttrWord(
        w.id,
        jsRound(w.start * 1000.0),
        jsRound(w.end * 1000.0),
        w.styleOverride,
    ),
)

/**
 * A word's own color override, if any: text.color solid hex, else flat
 * color.
 */
fun wordOwnColor(o: WordStyleOverride?): String? {
    if (o == null) return null
    val c = o.text?.color
    // A solid text.color wins over the flat color; an invalid hex falls through to o.color.
    if (c != null && c.mode == "solid" && c.hex != null && HEX.containsMatchIn(c.hex)) return c.hex
    if (o.color != null && HEX.containsMatchIn(o.color)) return o.color
    return null
}

/** True when the word's text color is a gradient with at least two stops. */
fun wordOwnGradient(o: WordStyleOverride?): Boolean {
    val c = o?.text?.color ?: return false
    // Zero or one stop, or null stops, counts as no gradient.
    return c.mode == "gradient" && (c.stops?.size ?: 0) >= 2
}

/** A word with any own fill (solid or gradient) owns its color. */
fun wordOwnFill(o: WordStyleOverride?): Boolean = wordOwnColor(o) != null || wordOwnGradient(o)
