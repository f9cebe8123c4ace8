package com.rentaro.render.captions.looksdata

import com.rentaro.core.model.TWord

// A short run of a caption's words, shown together.
class Phrase(
    val caption: Int,
    /** global index across all phrases */
    val index: Int,
    val words: List<TWord>,
    /** last phrase of its caption */
    val closesCaption: Boolean,
    /** the caption continues into the next phrase */
    val continues: Boolean,
)
