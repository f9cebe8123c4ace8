package com.rentaro.app.ui.editor.aitools

import com.rentaro.app.ui.editor.aitools.video.VideoCards
import com.rentaro.core.model.MediaKind

/**
 * Video / motion / retouch / relight.
 *
 * Every tool shows as a card. One that cannot apply does not vanish -- its
 * card shows the [AiCard.reason] instead.
 */
internal object VideoTools {

    /** Reason shown when no [VideoTool] is provided for a card. */
    const val NOT_YET = "Not in the app yet"

    /**
     * Read once, when the object is first used. The map is keyed by the same ids that cards()
     * passes to card().
     */
    private val provided = VideoCards.tools

    fun cards(t: AiTools): List<AiCard> {
        val ctl = t.ctl
        val sel = t.target()
        val videoMiss = t.needVideo()
        val stillMiss = t.needPicture()
        // Reason for the tools that only work on the user's own video.
        val mine = if (sel?.mediaId != null) "Works on your own video" else null

        // --- the matching tool --------------------------------------
        // Other clips that are not audio: the color match needs at least one.
        val sources = ctl.track.clips.count { c ->
            c.id != sel?.id && (c.mediaId == null || ctl.track.media(c.mediaId)?.kind != MediaKind.AUDIO)
        }
        // The shared still-picture reason wins over the clip count. Clips with no mediaId, or
        // whose media is not found, count as sources. A track holding only the selected clip and
        // one audio clip gives 0, so the card needs a second clip.
        val needSecond = stillMiss ?: if (sources == 0) "Needs a second clip to match" else null

        // All twelve ids are always returned, in this order. The `videoMiss ?: mine` cards show
        // the video reason first and the own-video reason only when there is no video reason.
        return listOf(
            card(t, "auto_adjust", "Wand2", "Auto adjust",
                "Makes the colors better: an automatic tone curve that follows the footage, on its own stage (Adjust > Basic).",
                stillMiss),
            card(t, "color_match", "Palette", "Color match",
                "Applies the colors of another clip to this one, so a cut between them does not jump.",
                needSecond),
            card(t, "stabilize", "Video", "Stabilize",
                "Smooths out shaky footage. More stable crops in a little more.",
                videoMiss),
            card(t, "reframe", "Crop", "Auto reframe",
                "Changes the shape of the video and keeps the person in frame as they move.",
                videoMiss),
            card(t, "track", "Focus", "Camera tracking",
                "Zooms in and follows the person's face, as if a camera operator kept them centred.",
                videoMiss),
            card(t, "movement", "Move3d", "AI movement",
                "Camera moves on the beats and the gestures: punch ins, pans, turns, shakes.",
                videoMiss),
            card(t, "flicker", "Zap", "Remove flicker",
                "Evens out lights that flicker or brightness that pumps from frame to frame.",
                videoMiss),
            card(t, "denoise", "Sparkle", "Reduce image noise",
                "Smooths grain and sensor noise from low light, keeping edges and detail.",
                stillMiss),
            card(t, "remove_bg", "Scissors", "Remove background",
                "Keeps the person and takes the room away, so the canvas or what is under the clip shows.",
                videoMiss ?: mine),
            card(t, "chroma", "Pipette", "Chroma key", "Removes a green or blue screen behind the person.",
                stillMiss),
            card(t, "retouch", "ScanFace", "Retouch",
                "Retouches faces: clear and smooth skin, whitening, skin tone, dark circles, smile lines, bright eyes, white teeth.",
                videoMiss ?: mine),
            card(t, "relight", "Sun", "Relight",
                "Adds light to the video: soft light on the face, colored backlights, moving creative light. Up to eight lights, each with its own place and color.",
                videoMiss ?: mine),
        )
    }

    /**
     * One card for [toolId]: the provided [VideoTool] fills in its state and
     * panel, and [AiTools.busy] marks it while that tool runs. Without a
     * provided tool the card only names why it cannot apply.
     */
    private fun card(
        t: AiTools,
        toolId: String,
        icon: String,
        title: String,
        intro: String,
        blocked: String?,
    ): AiCard {
        // With no provided tool, the card is never applied and has no off or note. Its reason is
        // the shared one, or NOT_YET when nothing blocks.
        val tool = provided[toolId]
            // Nothing provided behind this id.
            ?: return AiCard(toolId, "Video", title, icon, intro, blocked ?: NOT_YET,
                chevron = true)
        // A shared reason short-circuits, so tool.reason is only asked when blocked is null, as
        // VideoTool.reason requires.
        val reason = blocked ?: tool.reason(t)
        // tool.on is not called on a blocked card, so a blocked card never shows as applied.
        val applied = reason == null && tool.on(t)
        return AiCard(
            id = toolId, group = "Video", name = title, icon = icon, desc = intro,
            disabled = reason, on = applied,
            // The note ONLY on an applied card -- no result exists to be
            // removed before that, so an unapplied card never spends the
            // line.
            note = if (applied) tool.note(t) else null,
            // True while this tool is running.
            busy = t.busy?.id == toolId,
            // The revert is offered only on an applied card.
            onOff = if (applied) tool.off(t) else null,
            body = { tool.Body(t) },
        )
    }
}
