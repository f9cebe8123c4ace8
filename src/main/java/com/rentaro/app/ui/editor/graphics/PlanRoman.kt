package com.rentaro.app.ui.editor.graphics

import com.rentaro.core.model.TWord

/** Romanized forms of the words [ws], as TalkRoman.of returns them. */
internal class PlanRoman(private val ws: List<TWord>, private val token: String?) {
    /**
     * Only each word's id and text are passed, with the token unchanged.
     */
    suspend operator fun invoke(): Map<String, String> =
        TalkRoman.of(ws.map { TalkRoman.W(it.id, it.text) }, token)
}
