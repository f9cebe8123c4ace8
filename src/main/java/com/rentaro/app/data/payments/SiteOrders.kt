package com.rentaro.app.data.payments

import android.util.Log

import com.rentaro.app.data.DeviceSignal
import com.rentaro.app.data.payments.Payments.Companion.str
import com.rentaro.core.plan.BuyerRegion

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Order and payment calls to the site, made over [Payments]' transport.
 *
 * The device fingerprint rides only the icebreaker order.
 */
internal class SiteOrders(private val payments: Payments) {
    sealed interface OrderReply {
        data class Url(val url: String, val orderId: String? = null) : OrderReply
        data object Unsupported : OrderReply
        data object AlreadyUnlocked : OrderReply
        data class Cashfree(val orderId: String, val sessionId: String) : OrderReply
        data class NeedPhone(val problem: String?) : OrderReply
        data class Failed(val message: String) : OrderReply
    }


    /**
     * create-order: `code` ∈ {phone_required, phone_invalid} → [OrderReply.NeedPhone]
     * (server wording for the latter); on success `alreadyUnlocked` → [OrderReply.AlreadyUnlocked],
     * cashfree provider + `paymentSessionId` + `orderId` → [OrderReply.Cashfree],
     * `checkoutUrl` → [OrderReply.Url], otherwise [OrderReply.Unsupported];
     * everything else → [OrderReply.Failed] with the server's `error`.
     */
    suspend fun createOrder(type: String?, projectRef: String?, phone: String? = null): OrderReply {
        // Demo mode answers before any body is built, so no request leaves the device.
        if (CheckoutDemo.phone) {
            Log.i("RentaroCheckout", "demo: create-order answers phone_invalid (nothing sent; phone ${phone ?: "none"})")
            return OrderReply.NeedPhone("Demo: the server turned this number down.")
        }
        val body = buildJsonObject {
            put("type", type)
            // only the icebreaker order carries the device fingerprint
            if (type == "icebreaker") {
                // When no fingerprint is available, the key is left out rather than sent as null.
                DeviceSignal.fingerprint(payments.appContext)
                    ?.let { put("fingerprint", it) }
            }
            if (projectRef != null) put("projectRef", projectRef)
            if (phone != null) put("phone", phone)
            // a standing coupon rides automatically when it covers this item
            val live = payments.liveCoupon()?.takeIf { type != null && BuyerRegion.couponCovers(it.types, type) }
            if (live != null) put("coupon", live.code)
        }
        val r = payments.postJson("https://pay.example/api/payments/create-order", body) ?: return OrderReply.Failed("Could not open checkout. Please try again in a moment.")
        // Phone codes are checked before the status, so a non-2xx reply carrying either code still
        // becomes NeedPhone rather than Failed; only phone_invalid passes the server's error text
        // on.
        if (r.body.str("code") == "phone_required" || r.body.str("code") == "phone_invalid") {
            return OrderReply.NeedPhone(if (r.body.str("code") == "phone_invalid") r.body.str("error") else null)
        }
        // An `error` field counts as failure even on a 2xx status.
        if (r.status !in 200..299 || r.body.str("error") != null) {
            val msg = r.body.str("error")
            // a refused coupon code is dropped locally
            if (r.body.str("code")?.startsWith("coupon_") == true) payments.refuseCoupon(msg ?: "That code cannot be used.")
            return OrderReply.Failed(msg ?: "Failed to create order")
        }
        // This is checked before the provider fields, so an unlocked reply wins even if it also
        // carries a payment session.
        if (r.body["alreadyUnlocked"]?.jsonPrimitive?.booleanOrNull == true) return OrderReply.AlreadyUnlocked
        val provider = r.body.str("provider")
        val session = r.body.str("paymentSessionId")
        val orderId = r.body.str("orderId")
        // Cashfree needs all three fields; if any is missing, the reply falls through to
        // `checkoutUrl`, where orderId may be null.
        if (provider == "cashfree" && session != null && orderId != null) {
            return OrderReply.Cashfree(orderId, session)
        }
        val url = r.body.str("checkoutUrl")
        return if (url != null) OrderReply.Url(url, orderId) else OrderReply.Unsupported
    }


    /**
     * Asks the server to verify a Cashfree order; true only when it answers
     * with `verified: true`.
     */
    suspend fun confirmCashfree(orderId: String?): Boolean {
        val body = buildJsonObject { put("orderId", orderId) }
        val r = payments.postJson("https://pay.example/api/payments/cashfree-confirm", body) ?: return false
        // A missing reply, a non-2xx status, or a `verified` that is absent or not a boolean all
        // give false.
        return r.status in 200..299 && (r.body["verified"]?.jsonPrimitive?.booleanOrNull == true)
    }


    /**
     * Asks the server to verify a Dodo order; true only when it answers
     * with `verified: true`.
     */
    suspend fun confirmDodo(orderId: String?): Boolean {
        val body = buildJsonObject { put("orderId", orderId) }
        val r = payments.postJson("https://pay.example/api/payments/dodo-confirm", body) ?: return false
        return r.status in 200..299 && (r.body["verified"]?.jsonPrimitive?.booleanOrNull == true)
    }


    /**
     * Dodo's billing portal: (url, null) on success, otherwise (null, message).
     */
    suspend fun dodoPortal(): Pair<String?, String?> {
        val r = payments.postJson("https://pay.example/api/payments/dodo-portal", JsonObject(emptyMap()))
        val url = r?.body?.str("url")
        // A URL in a non-2xx reply is still treated as failure, and a missing reply falls back to
        // the fixed message.
        if (r == null || r.status !in 200..299 || url == null) {
            return null to (r?.body?.str("error") ?: "Could not open billing. Try again in a moment.")
        }
        return url to null
    }

}
