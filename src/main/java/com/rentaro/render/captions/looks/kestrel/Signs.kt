/*
 * Holds a fixed private table of pictogram outlines and offers one lookup into it. Each value is a
 * complete SVG path data string built from move, line, horizontal, vertical, arc, curve and close
 * commands, so it can go straight into a path element's d attribute. Circles such as the key bow
 * or the sun disc are single arcs ending 0.01 units from their start, because an SVG arc whose end
 * point equals its start point draws nothing.
 */
package com.rentaro.render.captions.looks.kestrel

// ── Sign pictograms: SVG line-glyph path data on a 24-unit grid, keyed by name ──
private val PATHS = mapOf(
  "home" to "M3 11 L12 3.5 L21 11 M5.5 9.5 V20.5 H18.5 V9.5 M10 20.5 V14.5 H14 V20.5",
  "building" to "M6 21 V3.5 H18 V21 M3.5 21 H20.5 M9 7 H10 M14 7 H15 M9 11 H10 M14 11 H15 M9 15 H10 M14 15 H15 M11 21 V18 H13 V21",
  "key" to "M8 15.5 A4.5 4.5 0 1 1 8.01 15.5 M11.2 12.3 L20.5 3 M17 6.5 L19.5 9 M14.5 9 L16.5 11",
  "bed" to "M3.5 6 V19 M3.5 15 H20.5 V19 M3.5 12 H20.5 V15 M6.5 12 V9.5 H11 V12",
  "sofa" to "M5 11 V8 A2 2 0 0 1 7 6 H17 A2 2 0 0 1 19 8 V11 M3.5 11.5 A1.5 1.5 0 0 1 6.5 11.5 V14 H17.5 V11.5 A1.5 1.5 0 0 1 20.5 11.5 V17 H3.5 Z M5.5 17 V19 M18.5 17 V19",
  "balcony" to "M8 13 V4 H16 V13 M3.5 13 H20.5 M3.5 20 H20.5 M5.5 13 V20 M9.5 13 V20 M14.5 13 V20 M18.5 13 V20",
  "sun" to "M12 8 A4 4 0 1 1 11.99 8 M12 2.5 V4.5 M12 19.5 V21.5 M2.5 12 H4.5 M19.5 12 H21.5 M5.3 5.3 L6.7 6.7 M17.3 17.3 L18.7 18.7 M5.3 18.7 L6.7 17.3 M17.3 6.7 L18.7 5.3",
  "tree" to "M12 21 V13 M12 3 C7 3 5.5 7.5 7 10.5 C4.5 12 6 16 9.5 15.5 H14.5 C18 16 19.5 12 17 10.5 C18.5 7.5 17 3 12 3 Z",
  "train" to "M7 3.5 H17 A2.5 2.5 0 0 1 19.5 6 V15 A2.5 2.5 0 0 1 17 17.5 H7 A2.5 2.5 0 0 1 4.5 15 V6 A2.5 2.5 0 0 1 7 3.5 Z M4.5 10.5 H19.5 M8 14 H8.1 M16 14 H16.1 M8 17.5 L6 21 M16 17.5 L18 21",
  "pin" to "M12 21.5 C8 16.5 5 13.2 5 9.5 A7 7 0 0 1 19 9.5 C19 13.2 16 16.5 12 21.5 Z M12 6.8 A2.7 2.7 0 1 1 11.99 6.8",
  "calendar" to "M4 6.5 H20 V20.5 H4 Z M4 10.5 H20 M8.5 3.5 V8 M15.5 3.5 V8",
  "rupee" to "M6.5 4 H17.5 M6.5 8.5 H17.5 M9 4 C14 4 14 13 9 13 H6.5 L15 21",
  "dollar" to "M16.5 6.5 C15.5 4.5 8 4 8 8.2 C8 12 16.5 11 16.5 15.6 C16.5 20 9 19.6 7.5 17.5 M12 2.5 V21.5",
  "chart-up" to "M4 18 L10 12 L13.5 15.5 L20 9 M15 9 H20 V14",
  "chart-down" to "M4 6 L10 12 L13.5 8.5 L20 15 M15 15 H20 V10",
  "percent" to "M18.5 5.5 L5.5 18.5 M7.5 5 A2.5 2.5 0 1 1 7.49 5 M16.5 14 A2.5 2.5 0 1 1 16.49 14",
  "ruler" to "M3 16 L16 3 L21 8 L8 21 Z M7 12 L9 14 M10 9 L12 11 M13 6 L15 8",
  "star" to "M12 3 L14.6 8.9 L21 9.5 L16.2 13.7 L17.6 20 L12 16.7 L6.4 20 L7.8 13.7 L3 9.5 L9.4 8.9 Z",
)
/**
 * The match is exact and case-sensitive, so "Home" or "house" returns null, and callers must
 * handle a missing pictogram.
 */
fun signPath(name: String): String? = PATHS[name]
