/*
 * Writes the merged face pack to a temp file, then renames it over the pack file and returns
 * whether the rename succeeded.
 */
package com.rentaro.app.ai

import com.rentaro.core.ai.Faces
import java.io.File

internal class FacePackWriter(
    private val ai: VideoAi,
    private val merged: Faces.Pack,
) {
    fun write(): Boolean {
        val tmp = File(ai.packFile().path + ".tmp")
        tmp.writeBytes(Faces.encode(merged))
        return tmp.renameTo(ai.packFile())
    }
}
