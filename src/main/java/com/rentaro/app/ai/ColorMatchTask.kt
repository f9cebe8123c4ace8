/*
 * Matches clip c's colours to a reference clip or to a still image and stores the result as a
 * match stage in c's look. It checks that the reference still exists and that every clip involved
 * has a file. It then pools colour statistics for both sides and turns them into a transfer
 * through ColorStages.matchTransfer.
 */
package com.rentaro.app.ai

import com.rentaro.core.ai.Analysis
import com.rentaro.core.model.ColorStages
import com.rentaro.core.model.MainClip
import com.rentaro.core.model.MatchStage

internal class ColorMatchTask(
    private val refId: String?,
    private val ai: VideoAi,
    private val c: MainClip,
    private val imagePath: String?,
) {
    suspend operator fun invoke(): String {
        val ref = refId?.let { ai.clip(it) }
        // A refId that no longer resolves fails here instead of silently falling back to the image
        // path.
        if (refId != null && ref == null) throw VideoAi.ToolError("That clip is gone.")
        if (ai.fileOf(c) == null || ref != null && ai.fileOf(ref) == null) {
            throw VideoAi.ToolError("Both clips need a picture.")
        }
        // Each clip reports half of the progress.
        val mine = ai.pooled(c) { ai.on(it * 0.5f) }
        val target =
            if (imagePath != null) {
                ai.statsOfImage(imagePath)
            } else {
                ai.pooled(ref!!) { ai.on(it * 0.5f + 0.5f) }
            }
        if (mine == null || target == null) throw VideoAi.ToolError("Nothing could be read from these clips.")
        val transfer = ColorStages.matchTransfer(mine, target)
        // Each value is clamped to [-4, 4] first, so 5.2 becomes 4.0 before being scaled by 10000
        // and back.
        val rounded = transfer.map { Analysis.jr(it.coerceIn(-4.0, 4.0) * 10000.0) / 10000.0 }
        // The intensity 80 is the value the returned message reports, and the source is tagged
        // with refId, or "image" when there is none.
        ai.patchLook(c.id) { it.copy(match = MatchStage(80f, rounded, refId ?: "image")) }
        return "Matched at 80. Change its intensity in Adjust > Basic."
    }
}
