package com.rentaro.render.captions.looksdata

// Vertical placement numbers of a look: row baselines, lift steps and the
// optional alternate face. This class only carries them; the look supplies them.
class Perch(
    val markedRowPx: Float,
    // a row's baseline while the caption is one line
    val lone: Float,
    val mid: Float,
    val topLone: Float,
    val topRow: Float,
    val liftScale: Float,
    val liftBase: Float,
    val liftEvery: Int = 5,
    val liftAt: Set<Int> = setOf(1, 4),
    val alt: Face? = null,
    val altShare: Float = 0f,
    val altDropOfMark: Float = 0f,
    val markRowAt: Float = 0f,
    val markRowPerPx: Float = 0f,
    val markRowsExtra: Float = 0f,
    val markDropAdd: Float = 0f,
    val altDropAdd: Float = 0f,
)
