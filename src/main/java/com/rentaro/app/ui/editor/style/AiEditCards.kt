package com.rentaro.app.ui.editor.style

import androidx.compose.ui.graphics.Color

/**
 * The AI edits that have their own card — the tuned colours, per edit id. An edit with no entry
 * here doesn't get a card.
 */
object AiEditCards {
    /** Per-edit card — paper/ink/accent/caption. */
    class Card(val paper: Color, val ink: Color, val accent: Color, val caption: Color)

    private val CARDS: Map<String, Card> = mapOf(
        "ae_tadka" to Card(
            paper = Color(0xFFFEFFFD),
            ink = Color(0xFF0B0B0B),
            accent = Color(0xFFA20010),
            caption = Color(0xFFFEFFFD),
        ),
    )

    /**
     * Returns null for any id without an entry in CARDS, which means that edit gets no card.
     */
    fun of(id: String): Card? = CARDS[id]
}
