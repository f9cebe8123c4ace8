package com.rentaro.app.ai

import android.content.Context
import java.io.File

internal class ScanFaceOnly(
    private val context: Context, private val src: File,
    private val rangeA: Double, private val rangeB: Double,
    private val width: Int, private val height: Int,
) {
    /**
     * Only faces are requested. Width and height are the source size, with cuts on.
     */
    suspend operator fun invoke(): FaceScan.Result =
        FaceScan.scan(context, src, rangeA, rangeB, faces = true, pose = false, srcW = width, srcH = height, cuts = true)
}
