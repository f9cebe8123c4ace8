package com.rentaro.app.ai

import android.content.Context
import java.io.File

internal class ScanFaceOnly(
    private val context: Context, private val src: File,
    private val rangeA: Double, private val rangeB: Double,
    private val width: Int, private val height: Int,
) {
    /**
     * Only faces are requested. Width is passed as edin and height as edout, with caching on.
     */
    suspend operator fun invoke(): FaceScan.Result =
        FaceScan.scan(context, src, rangeA, rangeB, wantFace = true, wantPose = false, edin = width, edout = height, cache = true)
}
