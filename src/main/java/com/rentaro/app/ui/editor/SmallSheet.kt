package com.rentaro.app.ui.editor

/** Which small sheet is open (Timing / Word colour / Word size / Edit text). */
enum class SmallSheet { TIMING, WORD_COLOUR, WORD_SIZE, EDIT_TEXT }
