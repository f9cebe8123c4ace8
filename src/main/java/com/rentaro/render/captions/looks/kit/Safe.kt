package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.contract.NBox
import kotlin.math.max
import kotlin.math.min

// Unknown aspects fall back to the 9:16 entry.
private val TABLE: Map<String, SafeArea> = mapOf(
    "9:16" to SafeArea(0.05, 0.08, 0.87, 0.80),
    "4:5"  to SafeArea(0.05, 0.05, 0.95, 0.95),
    "1:1"  to SafeArea(0.05, 0.05, 0.95, 0.95),
    "16:9" to SafeArea(0.04, 0.06, 0.96, 0.90),
)

/**
 * Keys match only as exact strings, so "9x16", " 9:16" or "3:4" get the 9:16 edges (0.05, 0.08,
 * 0.87, 0.80); getValue never throws because that key is always present.
 */
fun safeArea(aspect: String): SafeArea = TABLE[aspect] ?: TABLE.getValue("9:16")

/** Clamps the box into the safe area. Translation only — the size is left unchanged. */
fun keepInside(box: NBox, s: SafeArea): NBox = box.copy(
    x = if (box.w <= (s.right - s.left)) min(max(box.x, s.left), s.right - box.w)
        else (s.left + s.right - box.w) / 2, // wider than the safe band: center
    y = if (box.h <= (s.bottom - s.top)) min(max(box.y, s.top), s.bottom - box.h)
        else (s.top + s.bottom - box.h) / 2,
)
