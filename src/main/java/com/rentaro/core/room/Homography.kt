package com.rentaro.core.room

/** A plane-to-plane projective map; [h] is the row-major 3×3 matrix that [Fits.homography] solves, h33 = 1. */
class Homography(val h: DoubleArray) {

    /** (x, y) through the matrix, divided by the third row (the perspective divide). */
    fun map(x: Double, y: Double): DoubleArray {
        val w = h[6] * x + h[7] * y + h[8]
        return doubleArrayOf((h[0] * x + h[1] * y + h[2]) / w, (h[3] * x + h[4] * y + h[5]) / w)
    }
}
