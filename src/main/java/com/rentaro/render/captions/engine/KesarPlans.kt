package com.rentaro.render.captions.engine

/** Caption signature helpers. */
object KesarPlans {
    /** FNV-1a over every pair of every caption, prefixed with the caption count. */
    fun sig(captions: List<List<Pair<String, String>>>): String {
        // This is the 32-bit FNV offset basis. Int multiplication wraps, which matches 32-bit FNV.
        var h = 0x811c9dc5.toInt()
        for (ln in captions) {
            for ((w, em) in ln) {
                for (c in "$w|$em") h = (h xor c.code) * 0x01000193
            }
            // A separator after each caption keeps caption boundaries inside the hash.
            h = (h xor '|'.code) * 0x01000193
        }
        // The hash is written as an unsigned base-36 number.
        return captions.size.toString() + ":" + h.toUInt().toString(36)
    }
}
