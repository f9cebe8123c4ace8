package com.rentaro.app.data.payments

import kotlinx.serialization.Serializable

/**
 * A coupon as reported to the app: its code, percentage discount, expiry and the upload
 * types it applies to.
 */
@Serializable
data class AppliedCoupon(val code: String, val percentOff: Int, val expiresAt: String, val types: List<String>)
