package com.rentaro.app.ui.editor.aitools.video

import androidx.compose.runtime.Composable
import com.rentaro.app.ai.VideoAi
import com.rentaro.core.model.MainClip

/**
 * Shared composable lambdas that render the body of each video AI card.
 */
internal object ComposableSingletonsVideoCards {
    @JvmField
    val autoAdjustLambda: @Composable (VideoAi, MainClip) -> Unit = { ai, c ->
        AutoAdjustBody(ai, c)
    }

    /**
     * All twelve lambdas share the (VideoAi, MainClip) signature, so a card can hold any of them
     * interchangeably.
     */
    @JvmField
    val colorMatchLambda: @Composable (VideoAi, MainClip) -> Unit = { ai, c ->
        ColorMatchBody(ai, c)
    }

    @JvmField
    val stabilizeLambda: @Composable (VideoAi, MainClip) -> Unit = { ai, c ->
        StabilizeBody(ai, c)
    }

    @JvmField
    val reframeLambda: @Composable (VideoAi, MainClip) -> Unit = { ai, c ->
        ReframeBody(ai, c)
    }

    @JvmField
    val trackLambda: @Composable (VideoAi, MainClip) -> Unit = { ai, c ->
        TrackBody(ai, c)
    }

    @JvmField
    val movementLambda: @Composable (VideoAi, MainClip) -> Unit = { ai, c ->
        MovementBody(ai, c)
    }

    @JvmField
    val flickerLambda: @Composable (VideoAi, MainClip) -> Unit = { ai, c ->
        FlickerBody(ai, c)
    }

    @JvmField
    val denoiseLambda: @Composable (VideoAi, MainClip) -> Unit = { ai, c ->
        DenoiseBody(ai, c)
    }

    @JvmField
    val removeBgLambda: @Composable (VideoAi, MainClip) -> Unit = { ai, c ->
        RemoveBgBody(ai, c)
    }

    @JvmField
    val chromaLambda: @Composable (VideoAi, MainClip) -> Unit = { ai, c ->
        ChromaBody(ai, c)
    }

    @JvmField
    val retouchLambda: @Composable (VideoAi, MainClip) -> Unit = { ai, c ->
        RetouchBody(ai, c)
    }

    @JvmField
    val relightLambda: @Composable (VideoAi, MainClip) -> Unit = { ai, c ->
        RelightBody(ai, c)
    }
}
