package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * The whole editable state of an edit: main clips, media, audio, effects.
 */
@Serializable
data class Timeline(
    val clips: List<MainClip> = emptyList(),
    val media: List<MediaAsset> = emptyList(),
    val sfx: List<SfxInstance> = emptyList(),
    val sfxLevel: Float = 1f,
    val musicChoice: String = "auto",
    val musicLevel: Float = 1f,
    val audio: List<AudioItem> = emptyList(),
    val overlays: List<Overlay> = emptyList(),
    val adjustments: List<AdjustmentLayer> = emptyList(),
    val canvas: CanvasSettings? = null,
)
