package com.rentaro.app.ui.paywall

import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.rentaro.app.AppGraph
import com.rentaro.app.data.payments.Payments
import com.rentaro.app.data.payments.SiteOrders.OrderReply
import com.rentaro.app.data.payments.orders
import com.rentaro.core.plan.CheckoutFailures

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * How often a missing phone number is asked for before the order is
 * given up as refused.
 */
private const val PHONE_STRIKES = 3

/**
 * # Checkout through the site
 *
 * Cashfree opens inside the app, Dodo opens in a browser tab and is
 * watched until its order is paid, and anything else is handed to the
 * site. The paywall owns one and draws from it - buttons, waiting
 * banner, failure card. Nothing here draws.
 */
class SiteCheckout(
    private val graph: AppGraph,
    private val scope: CoroutineScope,
    private val context: Context,
) : CheckoutState {

    private class Pending(
        val type: String,
        val projectRef: String?,
        val onPaid: (PaymentResult) -> Unit,
        val onSite: (String) -> Boolean,
        val onDismiss: () -> Unit = {},
    )

    private var buying: Pending? = null

    override var opening: Boolean by mutableStateOf(false)
        private set
    override var confirming: Boolean by mutableStateOf(false)
        private set
    override var checking: Boolean by mutableStateOf(false)
        private set
    override var awaitingTab: Boolean by mutableStateOf(false)
        private set
    override var awaitingSite: Boolean by mutableStateOf(false)
        private set
    override var error: String? by mutableStateOf(null)
        private set
    override var failure: CheckoutFailures.Failure? by mutableStateOf(null)
        private set
    internal var phoneAsk: String? by mutableStateOf(null)
    private var phoneAsks: Int by mutableStateOf(0)

    private var dodoJob: Job? = null
    internal var cashfree: OrderReply.Cashfree? by mutableStateOf(null)
    private var cashfreeOpenedAt = 0L

    override val pending: Boolean get() = false
    internal val phoneAskNo: Int get() = phoneAsks
    override val paying: Boolean
        get() = opening || confirming || checking || awaitingTab || cashfree != null || phoneAsk != null

    override val label: String
        get() = when {
            confirming -> "Confirming your payment…"
            checking -> "Checking your payment…"
            awaitingTab || awaitingSite -> "Waiting for your payment…"
            else -> "Opening checkout…"
        }

    override fun clearError() {
        error = null
        failure = null
    }

    override fun pay(
        type: String,
        projectRef: String?,
        onSite: (String) -> Boolean,
        onDismiss: () -> Unit,
        onPaid: (PaymentResult) -> Unit,
    ) {
        // Only one purchase runs at a time. awaitingSite and an error are not part of paying, so
        // neither blocks a new purchase.
        if (paying) return
        buying = Pending(type, projectRef, onPaid, onSite, onDismiss)
        // Phone strikes are counted per purchase. A retry through phoneDone keeps the count.
        phoneAsks = 0
        order(phone = null)
    }

    /**
     * The purchase ended without a payment: it is dropped and
     * [Pending.onDismiss] lets the host react.
     */
    private fun dismissed() {
        val pending = buying
        // Cleared before the host callback runs, so the callback sees no purchase held here.
        buying = null
        // A throwing dismiss callback is swallowed, so the caller still returns normally.
        runCatching { pending?.onDismiss?.invoke() }
    }

    private fun order(phone: String?) {
        val pending = buying ?: return
        opening = true
        // Clears any earlier error, so a retry with a phone number starts without the old failure
        // card.
        clearError()
        scope.launch {
            // projectRef is sent only for the "icebreaker" type and is null for every other type.
            when (val reply = graph.payments.orders.createOrder(
                type = pending.type,
                projectRef = pending.projectRef.takeIf { pending.type == "icebreaker" },
                phone = phone,
            )) {
                is OrderReply.Url -> openDodo(reply)

                is OrderReply.Cashfree -> {
                    // cashfreeReturned uses this to tell a quick close of the sheet from one that
                    // stayed open longer than DISMISS_LONG_MS.
                    cashfreeOpenedAt = System.currentTimeMillis()
                    cashfree = reply
                }

                OrderReply.AlreadyUnlocked -> {
                    // Nothing left to buy: finish as already unlocked.
                    done(PaymentResult(pending.type, orderId = null, alreadyUnlocked = true))
                }

                is OrderReply.NeedPhone -> {
                    // With PHONE_STRIKES at 3, asks one to three show the sheet. The fourth
                    // NeedPhone reply in the same purchase ends it with an error.
                    if (phoneAsks < PHONE_STRIKES) {
                        phoneAsks += 1
                        // A non-null phoneAsk is what shows the sheet and keeps paying true, so a
                        // missing problem text still sets it, as an empty prompt.
                        phoneAsk = reply.problem.orEmpty()
                        Log.i("RentaroCheckout", "phone asked ($phoneAsks of $PHONE_STRIKES)")
                    } else {
                        // Three strikes of the same ask is a refusal.
                        error = reply.problem ?: "Failed to create order"
                        Log.i("RentaroCheckout", "phone asked 3 times: refused: $error")
                    }
                }

                OrderReply.Unsupported -> {
                    // Not available here - the site route takes the sale.
                    if (pending.onSite(pending.type)) awaitingSite = true
                    else error = "This checkout opens on rentaro.in only."
                }

                is OrderReply.Failed -> error = reply.message
            }
            // Reached after every reply. For Cashfree, the non-null cashfree keeps paying true
            // once opening drops.
            opening = false
        }
    }

    /**
     * The phone sheet closed: the order is tried again with the number,
     * or the purchase is dropped when none was given.
     */
    internal fun phoneDone(phone: String?) {
        phoneAsk = null
        if (phone != null) order(phone = phone) else dismissed()
    }

    /**
     * The buyer is back from the Cashfree sheet. The order's status is
     * asked on the site; when the sheet reported a finished payment, or
     * stayed open for a while, it is asked again a few times.
     */
    internal fun cashfreeReturned(finished: Boolean) {
        val order = cashfree ?: return
        // Cleared before the checks start, so a second return call for the same sheet stops at the
        // guard above.
        cashfree = null
        scope.launch {
            val fetches = graph.payments.orders
            var paid = fetches.confirmCashfree(order.orderId)
            var gaveUp = false
            if (!paid) {
                if (finished) {
                    confirming = true
                    // After the first check, this waits up to 24 × 5 s = 120 s more before giving
                    // up.
                    repeat(CONFIRM_TRIES) {
                        if (!paid) {
                            delay(CONFIRM_EVERY_MS)
                            paid = fetches.confirmCashfree(order.orderId)
                        }
                    }
                    confirming = false
                    if (!paid) {
                        error = UNCONFIRMED_MESSAGE
                        gaveUp = true
                    }
                } else if (System.currentTimeMillis() - cashfreeOpenedAt > DISMISS_LONG_MS) {
                    // The sheet was open long enough for a payment to
                    // have been made: give the site a few checks.
                    checking = true
                    // After the first check, this gives up to 6 × 4 s = 24 s of further checks.
                    repeat(DISMISS_TRIES) {
                        if (!paid) {
                            delay(DISMISS_EVERY_MS)
                            paid = fetches.confirmCashfree(order.orderId)
                        }
                    }
                    checking = false
                }
            }
            // The type comes from buying at this moment, because the order reply itself carries no
            // type.
            if (paid) done(PaymentResult(buying?.type ?: "", order.orderId))
            // Still unconfirmed after a finished payment: the message
            // stays up and the purchase is spent without closing.
            else if (gaveUp) buying = null
            else dismissed()
        }
    }

    /**
     * Opens the Dodo checkout in the browser and watches its order until
     * it is paid, the tab has been closed for a while, or the watch runs
     * out.
     */
    private fun openDodo(reply: OrderReply.Url) {
        val pending = buying ?: return
        Payments.openSite(context, Uri.parse(reply.url))
        val orderId = reply.orderId
        // Without an order id, buying stays set until siteDone clears it.
        if (orderId == null) {
            // No order to watch: wait for the site to report back.
            awaitingSite = true
            return
        }
        awaitingTab = true
        // Cleared so that a close time left from an earlier tab cannot end this watch at once.
        tabClosedAt = 0L
        // Only one watch polls at a time. A new tab replaces the earlier watch.
        dodoJob?.cancel()
        dodoJob = scope.launch {
            // Polling every 3 s for up to 20 minutes makes at most about 400 checks.
            val deadline = System.currentTimeMillis() + DODO_MAX_MS
            var paid = false
            while (!paid && System.currentTimeMillis() < deadline) {
                delay(DODO_EVERY_MS)
                paid = graph.payments.orders.confirmDodo(orderId)
                // Read on every pass, because tabClosedAt is set from outside while the loop runs.
                // After a close, about 20 s of polling (roughly six checks) remain.
                val closed = tabClosedAt
                // The tab is closed and still not paid: a moment for a
                // late confirmation to land, then the watch stops.
                if (!paid && closed > 0 && System.currentTimeMillis() - closed > DODO_AFTER_CLOSE_MS) break
            }
            awaitingTab = false
            if (paid) done(PaymentResult(pending.type, orderId))
            else dismissed()
        }
    }

    /** When the checkout tab was closed; 0 while it is open. */
    internal var tabClosedAt = 0L

    override fun siteDone() {
        awaitingSite = false
        buying = null
    }

    private fun done(result: PaymentResult) {
        val pending = buying
        // Cleared before onPaid, so the host can start another purchase from inside the callback.
        buying = null
        graph.payments.removeCoupon()
        scope.launch { graph.credits.refresh() }
        // Runs right after the credit refresh is launched, without waiting for that refresh to
        // finish.
        pending?.onPaid?.invoke(result)
    }

    private companion object {
        const val DODO_EVERY_MS = 3_000L
        const val DODO_AFTER_CLOSE_MS = 20_000L
        const val DODO_MAX_MS = 20 * 60_000L

        const val CONFIRM_EVERY_MS = 5_000L
        const val CONFIRM_TRIES = 24
        const val DISMISS_EVERY_MS = 4_000L
        const val DISMISS_LONG_MS = 8_000L
        const val DISMISS_TRIES = 6

        /** Shown when a finished Cashfree payment could not be confirmed in time. */
        const val UNCONFIRMED_MESSAGE =
            "We could not confirm this payment yet. If the money left your account, this unlock lands on its own within a few minutes, so please do not pay again. Open this screen again in a few minutes to check."
    }
}
