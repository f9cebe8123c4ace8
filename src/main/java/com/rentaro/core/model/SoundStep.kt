package com.rentaro.core.model

import kotlinx.serialization.Serializable

/** A single tool step with its options within a [SoundChain]. */
@Serializable
data class SoundStep(val tool: String, val opt: String)
