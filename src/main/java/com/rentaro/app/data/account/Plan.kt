/*
 * Holds one account plan's identity, watermark-free flag, optional expiry string and integer
 * credit count.
 */
package com.rentaro.app.data.account

data class Plan(
    val id: String,
    val name: String,
    val watermarkFree: Boolean,
    val expiresAt: String?,
    val wmCredits: Int,
)
