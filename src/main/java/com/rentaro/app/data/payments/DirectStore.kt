/*
 * Implements Store by calling the website's payments API through Payments and sending purchases to
 * site pages. loadRegion fetches the buyer region, caches the raw JSON in private preferences, and
 * keptRegion rebuilds it from that cache later; both go through regionOf. The other calls get or
 * post JSON for card notes, order cleanup and plan changes, and treat a null reply or a non-2xx
 * status as failure.
 */
package com.rentaro.app.data.payments

import android.content.Context
import android.net.Uri
import com.rentaro.app.data.Net
import com.rentaro.app.data.payments.Payments.Companion.bool
import com.rentaro.app.data.payments.Payments.Companion.str
import com.rentaro.core.plan.BuyerRegion
import com.rentaro.core.plan.Tiers
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Store that sends purchases off-app to the website checkout. */
class DirectStore(context: Context, private val payments: Payments) : Store {
    override val play = false
    private val prefs = context.getSharedPreferences("rentaro_payments", Context.MODE_PRIVATE)
    /**
     * Uses the same Payments instance as this store's own requests.
     */
    internal val orders = SiteOrders(payments)

    override fun keptRegion(): BuyerRegion {
        // A missing or unparsable cached value, including JSON that is not an object, falls back
        // to a default BuyerRegion instead of throwing.
        prefs.getString("region", null)?.let { kept ->
            runCatching { regionOf(Net.json.parseToJsonElement(kept).jsonObject) }
                .getOrNull()?.let { return it }
        }
        return BuyerRegion()
    }

    override suspend fun loadRegion(): BuyerRegion? {
        val r = payments.getJson("https://app-site.example/api/payments/region") ?: return null
        // The raw response is saved before parsing so keptRegion can rebuild the region later;
        // apply writes in the background.
        prefs.edit().putString("region", r.toString()).apply()
        return regionOf(r)
    }

    private fun regionOf(r: JsonObject): BuyerRegion =
        if (r.str("region") == "INTL") {
            val prices = (r["prices"] as? JsonObject)
                ?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.intOrNull?.let { k to it } }
                ?.toMap().orEmpty()
            BuyerRegion("INTL", prices)
        } else {
            BuyerRegion("IN",
                indiaHostedPage = r.bool("indiaDodo"),
                indiaUpiGateway = r.bool("indiaCashfree"),
                gstOnTop = r.bool("indiaCashfree") && r.bool("gstOnTop"),
                indiaFormGateway = r.bool("indiaPayu"),
                formGatewaySubscriptions = r.bool("payuSubscriptions"),
                mandateToPass = r.bool("mandateToPass"),
                videoPackTest = r.bool("indiaCashfree") &&
                    r.bool("videoPackTest"))
        }

    override suspend fun cardNote(current: String?): String? {
        val m = payments.getJson("https://app-site.example/api/payments/methods") ?: return current
        // Cards count as supported unless the flag is an explicit false, and then no note is
        // returned; a failed request keeps the caller's current note.
        val cards = m["cardSubscriptions"]?.jsonPrimitive?.booleanOrNull != false
        return if (cards) null else m.str("note")
    }

    override fun sitePage(product: String, code: String?): Uri? {
        // A null result means the product has no page on the site.
        if (product == "icebreaker") return null
        // Video packs have no page on the site.
        if (product in Tiers.VIDEO_PACKS.map { it.type }) return null
        if (product == "week_pass") {
            return Uri.parse("https://app-site.example/pricing#pricing")
        }
        // For example, code "ABC" gives /account/subscription?tab=plans&code=ABC; a null code adds
        // no code parameter.
        return Uri.parse("https://app-site.example/account/subscription").buildUpon()
            .appendQueryParameter("tab", "plans")
            .apply { code?.let { appendQueryParameter("code", it) } }
            .build()
    }

    override suspend fun ensureClean(orderId: String, projectRef: String?): Boolean {
        val r = payments.postJson("https://app-site.example/api/payments/ensure-clean", buildJsonObject {
            put("razorpay_order_id", orderId)
            projectRef?.let { put("projectRef", it) }
        }) ?: return false
        if (r.status !in 200..299) return false
        // Success needs both a 2xx status and an "ensured" value of true.
        return r.body["ensured"]?.jsonPrimitive?.booleanOrNull == true
    }

    override suspend fun changePlan(target: String, billing: String):
        Payments.PlanChange {
        val r = payments.postJson("https://app-site.example/api/payments/change-plan", buildJsonObject {
            put("target", target)
            put("billing", billing)
        }) ?: return Payments.PlanChange.Failed("Plan change failed")
        if (r.status in 200..299)
            // Done records whether the change takes effect at the end of the billing cycle.
            return Payments.PlanChange.Done(r.body.str("applied") == "cycle_end")
        // Both codes mean the buyer must go through checkout; other errors use the server's
        // message, or the generic one if it has none.
        return when (r.body.str("code")) {
            "needs_checkout", "no_subscription" -> Payments.PlanChange.NeedsCheckout
            else -> Payments.PlanChange.Failed(r.body.str("error")
                ?: "Plan change failed")
        }
    }

    override fun confirmedWords(region: BuyerRegion): String =
        if (region.newGateway) "Your payment went through."
        else "Razorpay has your payment."

    /**
     * Order matters: an international region is checked first, then the hosted page, then added
     * GST, and anything else gets the UPI line.
     */
    override fun trustLine(region: BuyerRegion): String = when {
        region.intl -> "Card checkout by Dodo Payments · video deleted after render"
        region.indiaHostedPage -> "UPI or card · checkout by Dodo Payments · video deleted after render"
        region.gstAdded -> "Prices + 18% GST · UPI, card or netbanking · video deleted after render"
        else -> "UPI · Google Pay · PhonePe · under 10 seconds · video deleted after render"
    }
}
