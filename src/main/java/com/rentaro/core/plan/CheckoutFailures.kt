package com.rentaro.core.plan

import kotlin.collections.mapOf
import kotlin.collections.setOf

/**
 * Why a checkout didn't go through, and exactly what to offer instead.
 */
object CheckoutFailures {
    /**
     * Kept alongside the two inline copies of this sentence in classify, which spell it out
     * themselves.
     */
    private const val MANDATE_DEAD_END =
        "Your bank doesn\u2019t support UPI Autopay, so auto-renew can\u2019t be set up on this account."

    enum class Kind {
        /** The bank can't UPI-Autopay. Never a failed charge, a terminal mandate dead end. */
        MANDATE_UNSUPPORTED,

        /** A genuine balance problem. */
        INSUFFICIENT_FUNDS,

        /** Anything else, a network blip, a bank hiccup, a bad VPA. Just try again. */
        RETRYABLE,
    }

    /** A one-time alternative we can offer on failure. */
    data class Fallback(
        /** The one-time pass, <tier>_month. */
        val type: String,
        /** The pass price, in paise. */
        val pricePaise: Int,
        /** The button label, "Get <tier> for <price>, paid once". */
        val cta: String,
    )

    data class Failure(
        val product: String,
        val reason: String?,
        val kind: Kind,
        /** One honest, uncondescending line, including what to do instead. */
        val message: String,
        val fallback: Fallback?,
    )

    /** True when the product was a recurring subscription (mandate-backed), versus a one-time pass. */
    fun isRecurring(product: String): Boolean = product.startsWith("subscription")

    /** Formats [paise] rounded to a whole rupee. */
    fun rupees(paise: Int): String {
        /**
         * Back to paise rounded to a whole rupee. kotlin.math.round sends ties to the even rupee,
         * so 14950 gives 15000 but 14850 gives 14800.
         */
        var r = paise / 100.0
        r = kotlin.math.round(r) * 100.0
        return Tiers.formatRupees(r.toInt())
    }

    /** Classify from the deterministic machine reason when present. */
    fun classifyReason(product: String, reason: String?): Kind {
        // Checked first, so a balance problem wins over any mandate reason, even on a
        // subscription.
        if (reason == "insufficient_funds") return Kind.INSUFFICIENT_FUNDS
        // Only a recurring product can hit a mandate dead end. The same reason on a one-time pass
        // stays retryable.
        if (isRecurring(product) && reason != null && ACCOUNT_CANNOT_MANDATE.contains(reason)) {
            return Kind.MANDATE_UNSUPPORTED
        }
        return Kind.RETRYABLE
    }

    /**
     * Compose the full user-facing message, with the one-time pass offered as the alternative
     * when the subscription has one.
     */
    fun classify(product: String, reason: String?, description: String?): Failure {
        val kind = classifyReason(product, reason)
        val twin = TWIN[product]
        // A monthly subscription short on funds gets no fallback. A yearly one still gets the
        // monthly pass offered.
        val fallback: Fallback? = twin?.takeIf { isRecurring(product) }?.let { tw ->
            if (kind != Kind.INSUFFICIENT_FUNDS || product.endsWith("_yearly")) {
                // getValue throws on a missing key. Every TWIN value must be a PASS_PAISE key.
                Fallback(tw, PASS_PAISE.getValue(tw), "Get ${PASS_LABEL[tw]} for ${rupees(PASS_PAISE.getValue(tw))}, paid once")
            } else {
                null
            }
        }
        // A null or blank bank description falls back to the generic line.
        val base = description?.trim()?.takeIf { it.isNotEmpty() } ?: "That payment didn\u2019t go through."
        val tail: String = when {
            fallback != null -> {
                val price = rupees(fallback.pricePaise)
                val label = PASS_LABEL[fallback.type]
                // Lowercased so it reads mid-sentence, as "paid once · 30 days · nothing renews".
                val renewNote = "Paid once · 30 days · nothing renews".lowercase()
                if (kind == Kind.MANDATE_UNSUPPORTED) {
                    " Your bank doesn\u2019t support UPI Autopay, so auto-renew can\u2019t be set up on this account. You can still get $label for $price as a one time payment: same plan, same price, $renewNote."
                } else {
                    // Retryable, or insufficient funds on a yearly: the dead end isn't the mandate.
                    " You can try again, or skip the mandate entirely: $label is $price as a one time payment: same plan, $renewNote."
                }
            }
            // Reached only by a recurring product with no entry in TWIN, so there is no pass to
            // offer.
            isRecurring(product) && kind == Kind.MANDATE_UNSUPPORTED ->
                " Your bank doesn\u2019t support UPI Autopay, so auto-renew can\u2019t be set up on this account. Try a different UPI ID, or write to us and we\u2019ll sort it out."
            else -> ""
        }
        // Trim drops any stray edge whitespace, e.g. a leading space when the tail is empty.
        return Failure(product, reason, kind, (base + tail).trim(), fallback)
    }

    /** subscription twin product, to the one-time pass it falls back to. */
    private val TWIN = mapOf(
        "subscription_starter" to "starter_month",
        "subscription_starter_yearly" to "starter_month",
        "subscription_editor" to "editor_month",
        "subscription_editor_yearly" to "editor_month",
        "subscription_pro" to "pro_month",
        "subscription_pro_yearly" to "pro_month",
    )
    private val PASS_LABEL = mapOf("starter_month" to "Starter", "editor_month" to "Editor", "pro_month" to "Pro")
    /**
     * Built when the object initialises. getValue throws if Tiers has no monthly price for a tier.
     */
    private val PASS_PAISE = mapOf(
        "starter_month" to Tiers.PRICE_MONTHLY.getValue("starter"),
        "editor_month" to Tiers.PRICE_MONTHLY.getValue("editor"),
        "pro_month" to Tiers.PRICE_MONTHLY.getValue("pro"),
    )

    // Bank error codes that mean "this account cannot run a UPI Autopay mandate", a dead end,
    // never a failed charge.
    private val ACCOUNT_CANNOT_MANDATE = setOf(
        "token_not_eligible",
        "bank_account_invalid",
        "credit_not_permitted",
        "payment_declined",
        "mobile_number_invalid",
    )
}
