/*
 * Wraps every body composable of the video tool cards in a lambda of one shared type, so a card
 * can keep its body as a value and call it with the agent and the clip. Each lambda only forwards
 * both arguments to its body, adding no state or logic. With @JvmField each property is exposed as
 * a static field on the object, with no getter.
 */
package com.rentaro.app.ui.editor.aitools.video

import androidx.compose.runtime.Composable
import com.rentaro.app.ai.VideoAi
import com.rentaro.core.model.MainClip

/**
 * Shared composable lambdas that render the body of each video AI card.
 */
internal object VideoCardBodies {
    /**
     * The same order as the bodies are declared; the lambdas are created once with the object and
     * reused by every card.
     */
    @JvmField
    val autoAdjustBody: @Composable (VideoAi, MainClip) -> Unit = { ai, c ->
        AutoAdjustBody(ai, c)
    }

    /**
     * All twelve lambdas share the (VideoAi, MainClip) signature, so a card can hold any of them
     * interchangeably.
     */
    @JvmField
    val colorMatchBody: @Composable (VideoAi, MainClip) -> Unit = { ai, c ->
        ColorMatchBody(ai, c)
    }

    @JvmField
    val stabilizeBody: @Composable (VideoAi, MainClip) -> Unit = { ai, c ->
        StabilizeBody(ai, c)
    }

    @JvmField
    val reframeBody: @Composable (VideoAi, MainClip) -> Unit = { ai, c ->
        ReframeBody(ai, c)
    }

    @JvmField
    val trackBody: @Composable (VideoAi, MainClip) -> Unit = { ai, c ->
        TrackBody(ai, c)
    }

    @JvmField
    val movementBody: @Composable (VideoAi, MainClip) -> Unit = { ai, c ->
        MovementBody(ai, c)
    }

    @JvmField
    val flickerBody: @Composable (VideoAi, MainClip) -> Unit = { ai, c ->
        FlickerBody(ai, c)
    }

    @JvmField
    val denoiseBody: @Composable (VideoAi, MainClip) -> Unit = { ai, c ->
        DenoiseBody(ai, c)
    }

    @JvmField
    val removeBgBody: @Composable (VideoAi, MainClip) -> Unit = { ai, c ->
        RemoveBgBody(ai, c)
    }

    @JvmField
    val chromaBody: @Composable (VideoAi, MainClip) -> Unit = { ai, c ->
        ChromaBody(ai, c)
    }

    @JvmField
    val retouchBody: @Composable (VideoAi, MainClip) -> Unit = { ai, c ->
        RetouchBody(ai, c)
    }

    @JvmField
    val relightBody: @Composable (VideoAi, MainClip) -> Unit = { ai, c ->
        RelightBody(ai, c)
    }
}
