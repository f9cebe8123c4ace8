/*
 * Writes the merged pose pack to a temp file, then renames it over the pose file and returns
 * whether the rename succeeded.
 */
package com.rentaro.app.ai

import com.rentaro.core.ai.Poses
import java.io.File

internal class PosePackWriter(
    private val ai: VideoAi,
    private val merged: Poses.Pack,
) {
    fun write(): Boolean {
        val tmp = File(ai.poseFile().path + ".tmp")
        tmp.writeBytes(Poses.encode(merged))
        return tmp.renameTo(ai.poseFile())
    }
}
