package com.rentaro.render.captions.looks.kestrel

import com.rentaro.render.captions.looks.kit.PersonFrame

/**
 * SceneLayout — the output size, the safe span, the framed person, the run
 * lines and face geometry, plus the boxes that are filled in later.
 */
class SceneLayout(
    val w: Double,
    val h: Double,
    val sx0: Double,
    val sx1: Double,
    val person: PersonFrame,
    val runs: MutableList<LineBox>,
    val faceH: Double,
    val faceCx: Double,
    val faceCy: Double,
) {
    /**
     * These boxes start null and are assigned after construction, so any reader must handle a box
     * still unset.
     */
    var lead: LineBox? = null
    var hang: LineBox? = null
    var pre: LineBox? = null
    var band: BandBox? = null
    var big: BigBox? = null
    var scale: LineBox? = null
}
