package com.rentaro.core.model

import kotlinx.serialization.Serializable

/** A caption line: the ids of the words it shows. */
@Serializable
data class CaptionLine(val wordIds: List<String>, val behind: Boolean = false)
