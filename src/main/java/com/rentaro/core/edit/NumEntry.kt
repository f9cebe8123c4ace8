package com.rentaro.core.edit

/**
 * Typed numeric field entry: a confirmed value is clamped into the valid range.
 */
object NumEntry {
    /**
     * Confirmed value for this field, or null = do nothing (blank, partial
     * "4." / "4,", non-numeric, or non-finite).
     */
    fun complete(raw: String, min: Float, max: Float): Float? {
        val s = raw.trim()
        if (s.isEmpty() || s.endsWith('.') || s.endsWith(',')) return null // empty or partial: no-op
        // A comma is not a decimal separator here, so "4,5" returns null. Text such as "Infinity"
        // parses but is rejected.
        val v = s.toFloatOrNull()?.takeIf { it.isFinite() } ?: return null // garbage / NaN / ∞
        return v.coerceIn(min, max)                                        // over/undershoot → the bound
    }
}
