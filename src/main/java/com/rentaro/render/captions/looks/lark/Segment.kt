package com.rentaro.render.captions.looks.lark

import com.rentaro.render.captions.looks.contract.CleanWord

/** A stretch of words, flagged by `big` when it is a big phrase. */
internal class Segment(val big: Boolean, val words: MutableList<CleanWord>)
