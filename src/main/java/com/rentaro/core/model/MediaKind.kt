/*
 * Serializable set of the three media types a MediaAsset can have.
 */
package com.rentaro.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class MediaKind { VIDEO, IMAGE, AUDIO }
