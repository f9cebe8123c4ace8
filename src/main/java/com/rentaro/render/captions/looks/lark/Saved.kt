/*
 * Turns loosely typed saved settings from a Map, JSONObject or LarkSaved into ReadOptions: field
 * reads one key from any of these shapes, pick filters the value against an allowed list, and
 * readSaved falls back to all-null options.
 */
package com.rentaro.render.captions.looks.lark

/**
 * Allowed names per setting; any other value read for that setting becomes null.
 */
private val PLANS = listOf("ledger", "crown", "pillar", "flush", "zigzag", "rise", "cascade")
private val FINISHES = listOf("flat", "block", "cushion", "ramp")
private val ARRIVALS = listOf("pop", "slide", "drop", "slam", "lift", "fade", "spin", "grow", "vault", "plain")
private val DRIFTS = listOf("none", "float", "push")

/**
 * Non-strings and unlisted strings both give null; matching is case-sensitive, so "Ramp" fails
 * against FINISHES.
 */
private fun pick(list: List<String>, v: Any?): String? =
    (v as? String)?.takeIf { it in list }

/** A tiny field reader over a `Map`, a `JSONObject`, or a [LarkSaved]. */
private fun field(raw: Any?, key: String): Any? = when (raw) {
    is Map<*, *> -> @Suppress("UNCHECKED_CAST") (raw as Map<String, Any?>)[key]
    is org.json.JSONObject -> if (raw.has(key) && !raw.isNull(key)) raw.get(key) else null
    is LarkSaved -> when (key) {
        "lark" -> raw.lark
        "plan" -> raw.plan
        "side" -> raw.side
        "finish" -> raw.finish
        "arrival" -> raw.arrival
        "drift" -> raw.drift
        else -> null
    }
    else -> null
}

fun readSaved(raw: Any?): ReadOptions {
    return try {
        // Other input types, such as a plain string, get defaults without reaching field.
        if (raw == null || (raw !is Map<*, *> && raw !is org.json.JSONObject && raw !is LarkSaved)) return ReadOptions()
        // `lark` must be numerically 1, whatever number type carries it.
        val larkIsOne = field(raw, "lark").let { it is Number && it.toDouble() == 1.0 }
        // A missing lark, or a value like 2 or the string "1", rejects the whole record.
        if (!larkIsOne) return ReadOptions()
        val planName = pick(PLANS, field(raw, "plan"))
        // Side only survives inside a plan, so without a valid plan name a valid side is dropped.
        val side = pick(listOf("left", "right"), field(raw, "side"))
        ReadOptions(
            plan = planName?.let { SavedPlan(it, side) },
            finish = pick(FINISHES, field(raw, "finish")),
            arrival = pick(ARRIVALS, field(raw, "arrival")),
            drift = pick(DRIFTS, field(raw, "drift")),
        )
    } catch (_: Exception) {
        // Any exception while reading yields the same all-null defaults.
        ReadOptions()
    }
}
