package com.rentaro.render.captions.looksdata

/** Row-fit look: `gapEm` is the gap between words, in em. */
class RowFit(val gapEm: Float)
