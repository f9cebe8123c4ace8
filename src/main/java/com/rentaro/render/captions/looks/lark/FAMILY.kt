/*
 * Gathers the string keys that name the Lark font families, one constant per family, each with the
 * "lark-" prefix.
 */
package com.rentaro.render.captions.looks.lark

/** Lark font family keys. */
internal object FAMILY {
    /**
     * Each value is a const val, so its string is inlined at every use site, and changing a value
     * changes the key everywhere it is used.
     */
    const val book = "lark-book"
    const val didone = "lark-didone"
    const val slantSerif = "lark-slant-serif"
    @Suppress("unused") const val slantSerifBold = "lark-slant-serif-bold"
    const val geo = "lark-geo"
    const val comic = "lark-comic"
    const val comicSlant = "lark-comic-slant"
    const val marker = "lark-marker"
    const val brush = "lark-brush"
    const val script = "lark-script"
    const val tall = "lark-tall"
    const val heavy = "lark-heavy"
    const val hand = "lark-hand"
    const val roundcap = "lark-roundcap"
    const val text = "lark-text"
    const val roundBold = "lark-round-bold"
    const val devaText = "lark-deva-text"
    const val devaHeavy = "lark-deva-heavy"
    const val narrowSerif = "lark-narrow-serif"
}
