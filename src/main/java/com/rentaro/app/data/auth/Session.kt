package com.rentaro.app.data.auth

import kotlinx.serialization.Serializable

/** The serializable slice of an auth session that gets persisted. */
@Serializable
data class Session(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
    val userId: String,
    val email: String? = null,
)
