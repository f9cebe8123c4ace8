package com.rentaro.render.captions.looksdata

/** Last hold, in milliseconds. */
const val LAST_HOLD_MS = 4000.0
