package com.rentaro.app.ui.editor

/** What the caption lane of the timeline shows and selects: whole lines or single words. */
enum class LaneMode { LINES, WORDS }
