/*
 * Carries a single hinglish flag as an options value compared by value equality.
 */
package com.rentaro.render.captions.looks.kit

data class WordClassOpts(val hinglish: Boolean)
