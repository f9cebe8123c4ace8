package com.rentaro.app.ai

import com.rentaro.core.ai.Analysis
import com.rentaro.core.ai.Movement
import com.rentaro.core.model.CamMotion
import com.rentaro.core.model.MainClip
import com.rentaro.render.audio.Pcm
import java.io.File

// The audio beat scan and face/pose scan behind a movement analysis, reporting progress through both scans.
internal suspend fun VideoAi.movementAnalysis(file: File, clip: MainClip, preset: String): Triple<CamMotion, Int, Int> {
    // Beats in the clip's audio; none when the audio can't be read or is a second or shorter.
    val musicEvents = runCatching {
        val pcm = Pcm.of(file, File(ctl.context.cacheDir, "pcm/${file.name.hashCode()}_${file.length()}.s16"))
            ?: return@runCatching emptyList<Analysis.Event>()
        val mid = pcm.use { p ->
            val i0 = ((clip.inMs * 48L).toInt()).coerceIn(0, p.frames); val i1 = ((clip.outMs * 48L).toInt()).coerceIn(i0, p.frames)
            if (i1 - i0 <= 48000) return@runCatching emptyList()
            FloatArray(i1 - i0) { i -> (p.left(i0 + i) + p.right(i0 + i)) / 2f }
        }
        // Beat times are seconds from the clip start, shifted back to clip milliseconds.
        Movement.detectBeats(mid, 48000).second.map { t -> Analysis.Event(clip.inMs + t * 1000.0, 0.6) }
    }.getOrElse { emptyList() }
    on(0.2f)
    // Face/pose scan over the clip in 100 ms steps, stopping 40 ms before its end.
    val scan = FaceScan.scan(ctl.context, file, clip.inMs.toDouble(), (clip.outMs - 40).toDouble(), 100.0, false, true) {
        // Scan progress fills 0.2 to 0.95 of the overall progress.
        on(0.2f + it * 0.75f)
    }
    val (gest, leadIdx) = Movement.actions(scan.poses)
    val blend = if (preset == "shake") 400.0 else 800.0
    val (beats, cuts) = Analysis.moveEvents(musicEvents, gest, blend)
    if (beats.isEmpty()) throw VideoAi.ToolError("No beats or gestures to move with in this clip.")
    return Triple(CamMotion(preset, 50, 50, 50, beats, cuts, leadIdx), musicEvents.size, gest.size)
}
