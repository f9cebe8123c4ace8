/*
 * Renders the payment-method card from the user's credits and their payment order history. On
 * first composition a LaunchedEffect loads the order history into local state. Until that history
 * arrives, the card treats the user as not billed by Dodo. That flag, the region flow and whether
 * a UPI VPA is on file decide which billing disclaimer is shown and whether the "Manage billing"
 * button appears. Tapping the button fetches a portal link in the composition's coroutine scope,
 * then either opens the link or reports the error through onNotice.
 */
package com.rentaro.app.ui.account

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.rentaro.app.AppGraph
import com.rentaro.app.data.payments.Payments
import com.rentaro.app.data.payments.orders
import com.rentaro.app.ui.common.LoaderSpin
import com.rentaro.app.ui.common.TA
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r12
import com.rentaro.app.ui.design.surface
import com.rentaro.core.plan.UserCredits
import com.rentaro.core.plan.parseTime
import kotlinx.coroutines.launch

/** "Payment method" card — Razorpay UPI mandate (from `c.upiVpa`) or the Dodo portal. */
@Composable
internal fun PaymentMethodCard(graph: AppGraph, c: UserCredits, onNotice: (Pair<Boolean, String>) -> Unit) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Dodo when a paid Dodo order exists; billing can also be managed by intl buyers without a UPI mandate.
    val region by graph.payments.region.collectAsState()
    // Null means the history has not loaded yet, so the first frames show the Razorpay wording and
    // can switch once the list arrives.
    val orders = remember { mutableStateOf<List<Payments.Order>?>(null) }
    // Keyed on Unit, so the history is fetched once each time the card enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { orders.value = graph.payments.history() }
    // The `== true` turns the nullable `?.any` result into false while orders is null. Example: a
    // list whose only dodo order has status "pending" also gives false.
    val isDodo = orders.value?.any { it.provider == "dodo" && it.status == "paid" } == true
    // Example: an intl-region user with no VPA and no paid Dodo order still gets the button. A
    // user with a VPA and no paid Dodo order does not.
    val canManage = isDodo || (region.intl && c.upiVpa == null)
    // True while a portal request is in flight. It dims the button, shows the spinner and disables
    // press so repeated taps start no extra requests.
    val billing = remember { mutableStateOf(false) }
    Card {
        Column {
            T("Payment method", 13f, W.white, Wt.bold, Modifier.padding(bottom = 16.dp))

            // Copied to a local val so the smart cast to non-null holds inside the branch.
            val upiVpa = c.upiVpa
            if (upiVpa != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(40.dp).surface(W.white(0.05f), null, r12), contentAlignment = Alignment.Center) {
                        Lucide("CreditCard", 18.dp, W.zinc300)
                    }
                    Column {
                        T(upiVpa, 13f, W.white, Wt.semibold)
                        T("UPI · verified with your first payment", 11f, Z500)
                    }
                }
            } else {
                T("No payment method on file yet. It's saved automatically with your first payment.", 12f, Z500)
            }

            if (c.paid) {
                Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    TA(buildAnnotatedString {
                        append("Mandate status: ")
                        // orEmpty leaves nothing after the label when subStatus is null.
                        withStyle(SpanStyle(color = W.white, fontWeight = Wt.semibold)) { append(c.subStatus.orEmpty()) }
                    }, 12f, W.zinc400)
                    // The date line is left out whenever parseTime gives null for renewsAt.
                    parseTime(c.renewsAt)?.let { renew ->
                        TA(buildAnnotatedString {
                            // For "cancel_requested" the same renewsAt date is labelled as the end
                            // of access instead of the next charge.
                            append(if (c.subStatus == "cancel_requested") "Access ends: " else "Next charge: ")
                            withStyle(SpanStyle(color = W.white, fontWeight = Wt.semibold)) { append(fmtDate(renew)) }
                        }, 12f, W.zinc400)
                    }
                }
            }

            // This wording follows isDodo only. An intl user without a paid Dodo order therefore
            // sees the Razorpay text while still being offered the Dodo portal button.
            T(
                if (isDodo) "Plans are billed to your card by Dodo Payments. We never see or store card numbers."
                else "Charges are handled securely by Razorpay (UPI Autopay mandate). We never see or store card numbers.",
                11f, Z600, modifier = Modifier.padding(top = 12.dp)
            )

            // Opens the Dodo billing portal; the button is disabled and dimmed while the link loads.
            if (canManage) {
                Column(Modifier.padding(top = 16.dp)) {
                    Row(
                        Modifier
                            .graphicsLayer { alpha = if (billing.value) 0.6f else 1f }
                            .surface(W.white(0.05f), W.white(0.08f), r12)
                            .press(!billing.value, shape = r12) {
                                // Set before launching, so a second tap is ignored while the
                                // request runs.
                                billing.value = true
                                scope.launch {
                                    val (url, error) = graph.payments.orders.dodoPortal()
                                    // Cleared before branching, so the button re-enables after
                                    // both a returned link and a returned error.
                                    billing.value = false
                                    // A missing url is reported as a pair with false first, using
                                    // the returned error or a fallback message when error is null.
                                    if (url != null) Payments.openSite(ctx, Uri.parse(url))
                                    else onNotice(false to (error ?: "Could not open billing. Try again in a moment."))
                                }
                            }
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        if (billing.value) LoaderSpin(14.dp, W.zinc300)
                        T("Manage billing", 12f, W.zinc300, Wt.semibold)
                    }
                    T("Your invoices and the card on file, on Dodo Payments.", 11f, Z600, modifier = Modifier.padding(top = 6.dp))
                }
            }
        }
    }
}
