package com.rentaro.app.ai

import android.content.Context
import java.io.File

/** scans faces and poses in a single call */
internal class ScanBoth(
    private val context: Context, private val src: File,
    private val rangeA: Double, private val rangeB: Double,
    private val width: Int, private val height: Int,
) {
    /**
     * Both face and pose are requested in one scan. Width and height are the source size,
     * with caching on.
     */
    suspend operator fun invoke(): FaceScan.Result =
        FaceScan.scan(context, src, rangeA, rangeB, faces = true, pose = true, srcW = width, srcH = height, cuts = true)
}
