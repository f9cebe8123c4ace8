package com.rentaro.core.model

/**
 * Extracts the look id from an `ae_`-prefixed template id, with the
 * prefix stripped and underscores mapped to hyphens. Returns null if the
 * id is null or isn't an `ae_`-prefixed id.
 */
fun aiEditLookOf(templateId: String?): String? {
    if (templateId == null) return null
    // Whole id must match; "ae_soft_glow" gives "soft-glow", while uppercase, hyphens or bare
    // "ae_" give null.
    val match = Regex("^ae_([a-z0-9_]+)$").find(templateId) ?: return null
    return match.groupValues[1].replace('_', '-')
}
