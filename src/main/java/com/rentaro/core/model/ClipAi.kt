package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * AI state computed for a clip. A null field means that feature is inactive;
 * [orNull] turns an object with no active feature into null.
 */
@Serializable
data class ClipAi(
    val cam: CamPath? = null,
    val flicker: Flicker? = null,
    val key: ChromaKey? = null,
    val face: FaceTrackLite? = null,
    val relight: RelightRig? = null,
    val beauty: Beauty? = null,
    val cutout: Cutout? = null,
) {
    /**
     * Data-class equality against the all-defaults instance, so this is true only when every
     * feature is null.
     */
    val isEmpty: Boolean get() = this == ClipAi()
    fun orNull(): ClipAi? = if (isEmpty) null else this
}
