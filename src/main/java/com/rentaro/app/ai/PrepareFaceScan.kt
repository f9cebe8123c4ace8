package com.rentaro.app.ai

import android.content.Context
import com.rentaro.core.model.Project
import java.io.File

/** one scan of the project's source, limited to the face and/or pose data that is needed */
internal class PrepareFaceScan(
    private val context: Context,
    private val project: Project,
    private val rangeA: Long,
    private val rangeB: Long,
    private val needF: Boolean,
    private val needP: Boolean,
) {
    /**
     * Long bounds become Doubles, exact up to 2^53, e.g. 1500 becomes 1500.0. Width and height
     * are the source size. Both flags may be false.
     */
    suspend operator fun invoke(): FaceScan.Result =
        FaceScan.scan(
            context, File(project.sourcePath),
            rangeA.toDouble(), rangeB.toDouble(),
            faces = needF, pose = needP, srcW = project.width, srcH = project.height,
            cuts = true,
        )
}
