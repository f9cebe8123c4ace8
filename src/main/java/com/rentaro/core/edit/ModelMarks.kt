package com.rentaro.core.edit

import com.rentaro.core.model.TWord

/**
 * Bridge between the editor's hero/pop mark sets and the model word list.
 *
 * (1) [sigOf] builds a signature over the words (id|text|e|#ARGB).
 * (2) [applied] writes the marks onto the words: hero gets color 2,
 *     pop gets color 1, unmarked words get no color.
 */
object ModelMarks {
    /**
     * Word order and every id, text, emphasis and color value feed the string. For example, color
     * 2 formats as #00000002.
     */
    fun sigOf(ws: List<TWord>): String =
        ws.joinToString(" ") { w ->
            "${w.id}|${w.text}|${if (w.emphasis) "e" else ""}|${w.color?.let { "#%08X".format(it) } ?: ""}"
        }

    /** Marks on top of the model words, other fields pass through:
     *  hero wins over pop; an unmarked word loses emphasis and color. */
    fun applied(ws: List<TWord>, hero: Set<String>, pop: Set<String>): List<TWord> =
        ws.map { w ->
            val isHero = w.id in hero
            val isPop = w.id in pop
            w.copy(
                emphasis = isHero || isPop,
                color = when {
                    // Checked before pop, so a word in both sets gets color 2.
                    isHero -> 2
                    isPop -> 1
                    else -> null
                },
            )
        }
}
