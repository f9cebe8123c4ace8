package com.rentaro.app.ui.editor.touch

/**
 * Current position, width and font size of the live caption box.
 */
class PosNow(val x: Float, val y: Float, val w: Float, val fs: Float)
