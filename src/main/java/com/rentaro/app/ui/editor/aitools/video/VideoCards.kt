/*
 * VideoCards maps each smart-video tool id to a VideoTool. Each tool is a private Tool that wraps
 * plain lambdas: a state check, an optional switch-off action and a Compose card body. Tool adapts
 * these lambdas to the VideoTool interface by resolving the targeted clip from AiTools, and a
 * VideoAi from its ctl, on each call. smartOn builds display labels from the same clip fields.
 */
package com.rentaro.app.ui.editor.aitools.video

import androidx.compose.runtime.Composable
import com.rentaro.app.ai.VideoAi
import com.rentaro.app.ui.editor.aitools.AiTools
import com.rentaro.app.ui.editor.aitools.VideoTool
import com.rentaro.core.ai.Relight
import com.rentaro.core.ai.Retouch
import com.rentaro.core.model.MainClip

/** The smart-video tools, keyed by tool id, in display order. */
object VideoCards {

    /**
     * buildMap keeps insertion order, so the order of the put calls below is the display order.
     */
    internal val tools: Map<String, VideoTool> = buildMap {

        put("auto_adjust", Tool(onOf = { it.look?.auto != null },
            offOf = { a, c -> a.autoOff(c) }, body = VideoCardBodies.autoAdjustBody))
        // Tools built without offOf, such as color_match and denoise, return null from off().
        put("color_match", Tool(onOf = { it.look?.match != null }, body = VideoCardBodies.colorMatchBody))
        // Stabilize, reframe, track and movement share the single ai.cam slot, told apart by kind.
        // At most one of them reads as on, and each is cleared by the same camOff.
        put("stabilize", Tool(
            onOf = { it.ai?.cam?.kind == "stabilize" }, offOf = { a, c -> a.camOff(c) },
            body = VideoCardBodies.stabilizeBody))
        put("reframe", Tool(onOf = { it.ai?.cam?.kind == "reframe" },
            offOf = { a, c -> a.camOff(c) }, body = VideoCardBodies.reframeBody))
        put("track", Tool(onOf = { it.ai?.cam?.kind == "track" },
            offOf = { a, c -> a.camOff(c) }, body = VideoCardBodies.trackBody))
        put("movement", Tool(onOf = { it.ai?.cam?.kind == "movement" },
            offOf = { a, c -> a.camOff(c) }, body = VideoCardBodies.movementBody))
        put("flicker", Tool(
            onOf = { it.ai?.flicker != null }, offOf = { a, c -> a.patchAi(c.id) { it.copy(flicker = null) } },
            body = VideoCardBodies.flickerBody))

        // Denoise is on only when the look's "denoise" value is above zero; a missing look or
        // value reads as 0f.
        put("denoise", Tool(onOf = { (it.look?.get("denoise") ?: 0f) > 0f }, body = VideoCardBodies.denoiseBody))
        put("remove_bg", Tool(onOf = { it.ai?.cutout != null },
            offOf = { a, c -> a.removeBg(c, false) }, body = VideoCardBodies.removeBgBody))
        put("chroma", Tool(onOf = { it.ai?.key != null },
            offOf = { a, c -> a.patchAi(c.id) { it.copy(key = null) } },
            body = VideoCardBodies.chromaBody))
        put("retouch", Tool(onOf = { Retouch.on(it.ai?.beauty) },
            offOf = { a, c -> a.patchAi(c.id) { it.copy(beauty = null) } },
            body = VideoCardBodies.retouchBody))
        put("relight", Tool(onOf = { Relight.on(it.ai?.relight) },
            offOf = { a, c -> a.patchAi(c.id) { it.copy(relight = null) } },
            body = VideoCardBodies.relightBody))
    }

    /** Labels of the smart-video fixes currently applied to [c]. */
    fun smartOn(c: MainClip): Set<String> {
        // Labels come only from the checks below, so auto_adjust, color_match, remove_bg and
        // relight never add one.
        val set = mutableSetOf<String>()
        if (c.ai?.cam?.kind == "stabilize") set += "Stabilize"
        if (c.ai?.flicker != null) set += "Remove flicker"
        if ((c.look?.get("denoise") ?: 0f) > 0f) set += "Reduce image noise"
        if (c.ai?.cam?.kind == "reframe") set += "Auto reframe"
        if (c.ai?.cam?.kind == "track") set += "Camera tracking"
        if (c.ai?.cam?.kind == "movement") set += "AI movement"
        if (c.ai?.key != null) set += "Chroma key"
        if (Retouch.on(c.ai?.beauty)) set += "Retouch"
        return set
    }

    /** A video tool built from its state check, switch-off action and card body. */
    private class Tool(
        /** Reason text for the tool, or null. */
        val reasonOf: (VideoAi, MainClip?) -> String? = { _, _ -> null },
        val onOf: (MainClip) -> Boolean,
        val offOf: ((VideoAi, MainClip) -> Unit)? = null,
        val body: @Composable (VideoAi, MainClip) -> Unit,
    ) : VideoTool {
        // No tool in the map supplies reasonOf, so the default makes this null.
        override fun reason(t: AiTools): String? = reasonOf(VideoAi.of(t.ctl), t.target())
        override fun on(t: AiTools): Boolean = t.target()?.let(onOf) ?: false
        override fun off(t: AiTools): (() -> Unit)? {
            // Returns null when no clip is targeted or the tool has no offOf.
            val c = t.target() ?: return null
            val off = offOf ?: return null
            // The closure captures the clip targeted now but builds its VideoAi only when run.
            return { off(VideoAi.of(t.ctl), c) }
        }
        @Composable override fun Body(t: AiTools) {
            val a = VideoAi.of(t.ctl)
            // Draws nothing when no clip is targeted.
            val c = a.target() ?: return
            body(a, c)
        }
    }
}
