/*
 * Serializable record needing only a job id; packFile may be null and createdAt defaults to zero.
 */
package com.rentaro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MatteRef(
    val jobId: String,
    val packFile: String? = null,
    val createdAt: Long = 0,
)
