package com.rentaro.core.room

/** The image pyramid Lucas–Kanade tracks on: level 0 is the base frame, each next level is half
 *  the resolution. */
class Pyramid(base: Grey, levels: Int = 3) {
    val levels: List<Grey>
    init {
        val l = mutableListOf(base)
        // Halves only while the last level is at least 24 px each way, so fewer than [levels] may
        // result.
        while (l.size < levels && l.last().w >= 24 && l.last().h >= 24) l += l.last().half()
        this.levels = l
    }
}
