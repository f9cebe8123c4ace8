package com.rentaro.render.ai

import com.rentaro.core.ai.Body
import com.rentaro.core.ai.ClipFixes
import com.rentaro.core.ai.Relight
import com.rentaro.core.ai.Retouch
import com.rentaro.core.model.Beauty
import com.rentaro.core.model.Cutout
import com.rentaro.core.model.EditSeg
import com.rentaro.core.model.MainClip
import com.rentaro.core.model.MainTrack
import com.rentaro.core.model.Project
import com.rentaro.core.model.RelightRig
import java.io.File
import kotlin.math.max

// Shared logic for which AI source effects apply to a main-track clip.
// Clips with a mediaId or a freezeAt are declined by the wants* checks.
object SourceFx {

    /**
     * srcMs is the source millisecond and tSec the clamped seconds into the clip's source. Either
     * effect value may be null.
     */
    class Pick(
        val beauty: Beauty?,
        val rig: RelightRig?,
        val cutout: Cutout?,
        val srcMs: Double,
        val tSec: Double,
    )

    // Maps an edit time to a source time; still clips map to their freeze point.
    fun srcAt(p: Project, c: MainClip, segs: List<EditSeg>): (Double) -> Double {
        /**
         * A still clip with no freezeAt maps every edit time to source 0.
         */
        if (MainTrack.isStill(c) { id -> p.timeline.media.firstOrNull { it.id == id } }) {
            val d = (c.freezeAt ?: 0L).toDouble()
            return { d }
        }
        return { MainTrack.outToSrc(segs, it) }
    }

    fun wants(c: MainClip): Boolean {
        val a = c.ai ?: return false
        // wants needs c.ai. The keyframe and relight checks in wantsFaces do not.
        if (c.mediaId != null || c.freezeAt != null) return false
        return Retouch.on(a.beauty) || ClipFixes.fixKeysSet(c.kf, "bt_") ||
            Relight.on(a.relight) || a.cutout != null
    }

    fun wants(p: Project): Boolean = p.timeline.clips.any { wants(it) }

    /**
     * Beauty keyframes with the "bt_" prefix count even when c.ai is null. A cutout alone does not
     * ask for faces.
     */
    fun wantsFaces(c: MainClip): Boolean {
        if (c.mediaId != null || c.freezeAt != null) return false
        val a = c.ai
        return Retouch.on(a?.beauty) || ClipFixes.fixKeysSet(c.kf, "bt_") ||
            Relight.on(a?.relight)
    }

    fun wantsPose(c: MainClip): Boolean {
        if (c.mediaId != null || c.freezeAt != null) return false
        return Body.of(c.ai?.beauty) != null
    }

    /**
     * Pack files sit beside the source file. With no parent directory, the path is just the bare
     * name.
     */
    fun posesFile(p: Project): File = File(File(p.sourcePath).parentFile, "pose.pack")
    fun facesFile(p: Project): File = File(File(p.sourcePath).parentFile, "faces.pack")

    // Per-frame resolved beauty/rig/cutout for the clip shown at the given edit time.
    //  - srcMs: the source millisecond for that edit time.
    //  - tSec: seconds into the clip's source, never negative.
    fun picker(p: Project, segs: List<EditSeg>, clipAt: (Double) -> Pair<MainClip, Double>?): (Double) -> Pick? =
        { tMs ->
            val hit = clipAt(tMs)?.let { (c, inMs) ->
                if (wants(c)) {
                    // Keyframe time is edit-time offset into the clip, truncated and never
                    // negative. For example, tMs 1500.7 and inMs 1000 give 500.
                    val local = (tMs - inMs).toLong().coerceAtLeast(0L)
                    val srcMs = MainTrack.outToSrc(segs, tMs)
                    // tSec comes from source time minus the clip's source in-point, not from
                    // local.
                    Pick(
                        ClipFixes.beautyAt(c.ai?.beauty, c.kf, local),
                        ClipFixes.relightAt(c.ai?.relight, c.kf, local),
                        c.ai?.cutout,
                        srcMs, max(0.0, (srcMs - c.inMs) / 1000.0)
                    )
                } else null
            }
            hit
        }
}
