package com.rentaro.render.graphics.paint

import android.graphics.Paint

internal val SOFT_PAINT = Paint(Paint.FILTER_BITMAP_FLAG)

// Picture 기록 임계값 (*_PX 는 픽셀 수).
private const val PIC_AT = 3
/**
 * Each picture is capped at 2M pixels within an 8M total budget, so four maximum-size pictures
 * fit.
 */
private const val PIC_MAX_PX = 2_000_000L
private const val PIC_BUDGET_PX = 8_000_000L
// 해시 salt.
private const val HOIST_SALT = 6543868870239614957L
private const val SOFT_SALT = 5834230854374265317L
private const val SVG_SALT = 6861051372357962813L
private const val SVG_PIC_MAX_PX = 2_400_000L

// Picture 로 기록 가능한 SVG 태그.
internal val SVG_PIC_TAGS = setOf(
    "svg", "g", "defs", "path", "line", "polyline", "polygon", "rect", "circle", "ellipse",
    "linearGradient", "radialGradient", "stop", "title", "desc"
)
