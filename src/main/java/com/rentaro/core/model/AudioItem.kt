package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * Audio clip on the timeline.
 *
 * Only [id], [mediaId], [startMs] and [durationMs] are required; every other
 * field has a default that is left out when serialised.
 */
@Serializable
data class AudioItem(
    /** Stable identifier. */
    val id: String,

    /** Identifier of the source media. */
    val mediaId: String,

    /** Position on its audio track. */
    val startMs: Long,

    /** Length of the clip on the timeline. */
    val durationMs: Long,

    /** Source-clip trim start. */
    val inMs: Long = 0L,

    /** Source playback rate. */
    val speed: Float = 1f,

    /** Multiplier on the source clip's loudness. */
    val gain: Float = 1f,

    /** Fade-in / fade-out durations; 0 = no fade. */
    val inFadeMs: Long = 0L,
    val outFadeMs: Long = 0L,

    /** Fade curve name; null = default curve. */
    val fadeCurve: String? = null,

    /** Auto-duck amount; null = not set. */
    val duck: Float? = null,

    /** Audio track (display row) this clip sits on. */
    val row: Int = 0,

    val label: String? = null,

    /** Keyframe tracks keyed by lane id. */
    val kf: Map<String, List<Keyframe>>? = null,

    /** FX/Dynamics chain; null = flat. */
    val sound: SoundChain? = null,

    /** Audio↔video link. */
    val link: ClipLink? = null,

    /** Processed-derivation flag; null = raw. */
    val processed: String? = null,

    /** Gain and label kept from before processing. */
    val beforeGain: Float? = null,
    val beforeLabel: String? = null,
)
