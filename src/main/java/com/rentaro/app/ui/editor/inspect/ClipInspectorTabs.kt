/*
 * Renders the inspector for one main-track clip. It looks the clip up by id and builds the header
 * text from the clip's media kind, freeze state and speed. The tab and sub-tab lists depend on the
 * same facts. The chosen tab goes to a panel, and every edit returns through patch on the
 * TrackEditor. The selected tab and sub-tabs are stored on the track (clipTab, videoSub,
 * adjustSub), and a stored tab or video sub-tab this clip does not offer falls back to "video" or
 * "basic".
 */
package com.rentaro.app.ui.editor.inspect

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.inspect.ai.AutoStagesPanel
import com.rentaro.app.ui.editor.inspect.ai.RemoveBgPanel
import com.rentaro.app.ui.editor.inspect.ai.RetouchPanel
import com.rentaro.core.edit.ApplyAll
import com.rentaro.core.model.MainTrack
import com.rentaro.core.model.MediaKind
import com.rentaro.app.ui.editor.TrackEditor
import com.rentaro.core.model.MainClip

// Clip inspector: finds the selected clip, draws its header and tabs, and shows the panel
// for the chosen tab. Clears the inspector when the clip no longer exists.
@Composable
internal fun ClipInspector(controller: EditorController, clipId: String) {
    val track = controller.track
    val index = track.clips.indexOfFirst { it.id == clipId }
    val clip = track.clips.getOrNull(index)
    // An unknown id gives index -1, and getOrNull turns that into null, so a removed clip clears
    // the inspector and draws nothing.
    if (clip == null) {
        track.inspector = null; return
    }
    val clips = track.clips
    val asset = track.media(clip.mediaId)
    val isImage = asset?.kind == MediaKind.IMAGE
    val isFreeze = clip.freezeAt != null
    // Photos and frozen frames have no playing footage, so they get no Retouch, Speed or Audio
    // tabs and no Remove BG sub-tab.
    val isVisOnly = isImage || isFreeze
    val span = track.spans()[clip.id]
    // Timeline length is outB minus outA from the clip's span, or 0 when the clip has no span.
    val outPx = span?.let { (it.outB - it.outA).toLong() } ?: 0L
    val keyer = clipKeyer(controller, clip)
    // A clip with no known asset takes its thumbnail from the project's source path, at the freeze
    // time if set, otherwise at inMs.
    val thumbPath = asset?.path ?: controller.project.sourcePath
    val frame = rememberFrame(thumbPath, clip.freezeAt ?: clip.inMs, isImage)
    var look = remember(frame) { frame?.asImageBitmap() }

    // The footage-length note appears only for non-visual-only clips whose speed is not 1.
    InspectorHead(
        title = (asset?.name ?: "Your video") + " · clip " + (index + 1) + " of " + clips.size,
        subtitle = secs(outPx) + " on the timeline" + if (!isVisOnly && MainTrack.clipSpeed(clip) != 1f) " · " + secs(
            clip.outMs - clip.inMs
        ) + " of footage" else "" + if (isFreeze) " · frozen frame" else ""
    ) { ClipInspectorHeadActions(track, clip, clips) }
    val tabs = buildList {
        add("video" to if (isImage) "Photo" else "Video")
        // Retouch is offered only for clips with no mediaId that are also not visual-only.
        if (clip.mediaId == null && !isVisOnly) add("retouch" to "Retouch")
        add("animation" to "Animation"); if (!isVisOnly) {
            add("speed" to "Speed"); add("audio" to "Audio")
        }
        add("adjust" to "Adjust")
    }
    val tab = tabs.firstOrNull { it.first == track.clipTab }?.first ?: "video"
    TabRow(tabs, tab) { track.clipTab = it }
    when (tab) {
        "video" -> {
            val vSubs = buildList {
                add("basic" to "Basic")
                // The bullet marks a clip that already has an AI cutout.
                if (clip.mediaId == null && !isVisOnly) add("removebg" to "Remove BG" + if (clip.ai?.cutout != null) " •" else "")
                add("mask" to "Mask" + if (clip.mask != null) " •" else "")
            }
            val vSub = vSubs.firstOrNull { it.first == track.videoSub }?.first ?: "basic"
            SubTabRow(vSubs, vSub) { track.videoSub = it }
            when (vSub) {
                "removebg" -> RemoveBgPanel(controller, clip)
                "mask" -> MaskPanel(clip.mask, look, keyer) { v ->
                    patch(track, clip, "mask") {
                        it.copy(
                            mask = v,
                            kf = if (v == null) dropMaskKf(it.kf) else it.kf
                        )
                    }
                }

                else -> {
                    // The asset ratio is used when its width is positive; otherwise the project
                    // ratio is used, with the height clamped to at least 1. For example, a
                    // 1920x1080 project gives about 1.78.
                    val aspectRatio = if (asset != null) {
                        (if (asset.width > 0) asset.width.toFloat() / asset.height else null)
                            ?: (controller.project.width.toFloat() / controller.project.height.coerceAtLeast(
                                1
                            ))
                    } else controller.project.width.toFloat() / controller.project.height.coerceAtLeast(
                        1
                    )
                    TransformPanel(controller, clip, keyer, aspectRatio)
                }
            }
        }

        "retouch" -> RetouchPanel(controller, clip)
        "animation" -> AnimationPanel(
            clip.anim, outPx, look, listOf("in", "out", "combo"),
            LocalContext.current
        ) { v -> patch(track, clip, "anim") { it.copy(anim = v) } }

        "speed" -> SpeedPanel(clip, { speed ->
            patch(track, clip, "speed") {
                // A speed change keeps the clip's existing curve.
                it.copy(
                    speed = speed,
                    curve = it.curve
                )
            }
        }) { curve -> patch(track, clip, "curve") { it.copy(curve = curve) } }

        "audio" -> ClipAudioPanel(controller, clip, keyer, outPx)
        "adjust" -> {
            val look = clip.look; val sub = track.adjustSub
            SubTabRow(lookSubTabs(look), sub) { track.adjustSub = it }
            // This reads adjustSub from the track, so the auto stages appear only on the "basic"
            // adjust sub-tab.
            if (track.adjustSub == "basic") AutoStagesPanel(
                controller,
                clip
            )
            LookPanel(look, sub, keyer) { v -> patch(track, clip, "look") { it.copy(look = v) } }
            // Apply-all is offered only when there is another clip to copy to.
            if (clips.size > 1) run {
                val has = ApplyAll.has(clip, ApplyAll.Kind.LOOK)
                ApplyAll(has) { applyAllCount(track, clips, clip) }
            }
        }
    }
}

/** Copies this clip's look to every clip and returns how many it reached. */
internal fun applyAllCount(track: TrackEditor, clips: List<MainClip>, clip: MainClip): Int {
    track.editClips { list -> ApplyAll.apply(list, clip.id, ApplyAll.Kind.LOOK) }
    // The count is taken from track.clips after the edit, so it reflects the updated list.
    return ApplyAll.count(track.clips, clip.id, ApplyAll.Kind.LOOK)
}
