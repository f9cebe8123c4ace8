package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * Identity and lineage of a project's original source media.
 *
 * • [fileName]/[fileSize] — the original import's identity; [fileSize] is -1 when unknown.
 * • [copyOf] — source name of the original this project is a copy of, or null.
 * • [aliases] — further names linked to this origin.
 * • [v] — format version of this record.
 */
@Serializable
data class ProjectOrigin(
    val fileName: String? = null,
    val fileSize: Long = -1L,
    val copyOf: String? = null,
    val aliases: List<String> = emptyList(),
    val v: Int = 0,
)
