package com.rentaro.render.captions.looksdata

private const val AFTER_DROP_EM = 1.75f
private const val CARD_AGAIN_AT = 0.72f
private const val CARD_AGAIN_MS = 24_400L
/**
 * KIND_ROW must stay 0, because Line.big treats every nonzero kind as big.
 */
private const val KIND_BIG = 1
private const val KIND_POP = 2
private const val KIND_ROW = 0
private const val PAIR_PITCH_OF_MARK = 1.21f
