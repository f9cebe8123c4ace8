package com.rentaro.app.ui.editor.touch

/** Per-layer live drag delta. */
internal data class Live(val dx: Float, val dy: Float, val k: Float, val dr: Float)
