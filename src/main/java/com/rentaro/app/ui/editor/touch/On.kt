package com.rentaro.app.ui.editor.touch

/**
 * What the finger's press point resolves to.
 */
internal enum class On { NONE, BARE, BOX, PRESS_SELECT, RESIZE, WORD_BODY, WORD_CORNER, WORD_KNOB }
