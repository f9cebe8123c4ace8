package com.rentaro.render.captions.looks.kit

/**
 * The 3D stage contract used by stages and looks.
 */
interface Stage3d {
    val frame: StageFrame
    val feed: CameraFeed
    val mode: String

    fun project(p: DoubleArray, t: Double): ProjectResult?
    /**
     * place() fixes a box from t0; at() gives that block's view at time t.
     */
    fun place(box: PxBox, t0: Double, opts: StagePlaceOpts? = null): StageBlock
    fun cameraAt(t: Double): StageCamera?
    fun at(block: StageBlock, t: Double): StageView
}
