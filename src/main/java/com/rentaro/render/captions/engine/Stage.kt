/*
 * Fits a stage 640 wide, or 480 high when the aspect is taller, to the output aspect; 1920x1080
 * gives 640x360 with s=3.
 */
package com.rentaro.render.captions.engine

class Stage(val outW: Int, val outH: Int) {
    val w: Float; val h: Float; val s: Float
    init { val aspect = outW.toDouble() / outH; var sw = 640.0; var sh = Math.floor(sw / aspect + 0.5); if (sh > 480) { sh = 480.0; sw = Math.floor(sh * aspect + 0.5) }; w = sw.toFloat(); h = sh.toFloat(); s = outW / w }
}
