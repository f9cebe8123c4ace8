/*
 * Turns a loosely typed saved plan, either a Map or an org.json JSONObject, into a WrenSaved.
 * field reads the keys, ids collects the id lists, and readSaved assembles the result, falling
 * back to EMPTY on unsupported input or any exception.
 */
package com.rentaro.render.captions.looks.wren

import com.rentaro.render.captions.looks.dom.jsNumber
import org.json.JSONArray
import org.json.JSONObject

private val EMPTY = WrenSaved(emptySet(), emptySet())

private fun ids(v: Any?): LinkedHashSet<String> {
    val set = linkedSetOf<String>()
    val list: List<Any?> = when (v) {
        is List<*> -> v
        is Array<*> -> v.toList()
        is JSONArray -> (0 until v.length()).map { v.opt(it) }
        else -> return set
    }
    for (x in list) {
        when (x) {
            is String -> set.add(x)
            is Number -> set.add(jsNumber(x.toDouble()))
        }
    }
    return set
}

private fun field(raw: Any?, name: String): Any? = when (raw) {
    is Map<*, *> -> raw[name]
    is JSONObject -> raw.opt(name).takeIf { it != JSONObject.NULL }
    else -> null
}

/** Reads the saved plan from a Map or JSON object; anything else, or any failure, gives EMPTY. */
fun readSaved(raw: Any?): WrenSaved {
    return try {
        if (raw == null || (raw !is Map<*, *> && raw !is JSONObject)) return EMPTY
        val larr = field(raw, "letters")
        // Any letters value outside these four strings becomes null.
        val letters = if (larr == "flat" || larr == "block" || larr == "soft" || larr == "grow") larr as String else null
        val small = ids(field(raw, "small"))
        val big = ids(field(raw, "big"))
        // An id marked small is never also big.
        small.forEach { big.remove(it) }
        WrenSaved(big, small, letters, field(raw, "camera"))
    } catch (e: Exception) {
        EMPTY
    }
}
