package com.rentaro.render.captions.engine

/** Faux-bold stroke width for a heavy look (weight ≥ 600) whose family has no
* variable face and whose heaviest cut is at least 200 lighter than requested.
* 1/24 of [outPx] at small sizes, easing to 1/32 by 36px. Throws
* [NoSuchElementException] when such a look's family has no faces. */
fun fakeBoldExtra(look: WordLook, outPx: Float): Float {
    // A variable face counts only when some face's weight range covers the requested weight; if
    // none covers it, faux bold can still apply.
    val faces = look.family.faces
    val weight = look.weight
    var hasVariable = false
    for (face in faces) {
        if (weight >= face.minWeight && weight <= face.maxWeight) {
            hasVariable = faces.any { it.variableWeight }
            break
        }
    }
    if (look.weight < 600 || hasVariable) return 0f
    // Reached only for weights of 600 or more, so an empty face list throws only then.
    val heaviest = faces.maxOf { it.maxWeight }
    if (heaviest + 200 > look.weight) return 0f
    val ramp = ((outPx - 9f) / 27f).coerceIn(0f, 1f)   // full ≤9px, three quarters ≥36px
    // At 12px the ramp is 1/9, giving about 0.486; at 36px and above it gives 1.125, i.e. 1/32.
    return outPx * (ramp * -0.010416668f + 0.041666668f)
}

/** A ring of eight shadows at offset [o]: the four corners and the four sides. */
fun ring(o: Float, color: Int): List<Shadow> = listOf(
    Shadow(-o, -o, 0f, color), Shadow(o, -o, 0f, color),
    Shadow(-o, o, 0f, color), Shadow(o, o, 0f, color),
    Shadow(0f, o, 0f, color), Shadow(o, 0f, 0f, color),
    Shadow(0f, -o, 0f, color), Shadow(-o, 0f, 0f, color),
)
