package com.rentaro.media.stt

import com.rentaro.media.audio.PcmSource
import com.rentaro.media.audio.SpeechRegion

/** Audio extracted from a source: the PCM, the gain applied during extraction, the
 *  detected speech regions, the duration in ms and a short description.
 */
class ExtractedAudio(
    val pcm: PcmSource,
    val gain: Float,
    val speechRegions: List<SpeechRegion>,
    val durationMs: Long,
    val description: String = "",
)
