/*
 * Groups five constant Double defaults, each between 0 and 1, for shared use.
 */
package com.rentaro.render.captions.looks.finch

/** Default head anchors. */
internal object DEFAULT_HEAD {
    const val cx: Double = 0.5
    const val top: Double = 0.11
    const val faceTop: Double = 0.195
    const val half: Double = 0.208
    const val chin: Double = 0.515
}
