package com.rentaro.app.ui.paywall

import android.content.Context
import android.util.Log
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import com.rentaro.app.AppGraph
import com.rentaro.app.data.payments.Payments
import com.rentaro.app.ui.common.tapAnywhere
import com.rentaro.core.plan.BuyerRegion
import com.rentaro.core.plan.UserCredits
import com.rentaro.core.plan.VideoPackTest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** On resume, while the checkout site is awaited, runs the purchase watch job; it is cancelled on pause or dispose. */
internal fun LifecycleResumePauseEffectScope.paywallResumeEffect(
    s: CheckoutState,
    scope: CoroutineScope,
    g: AppGraph,
    onPaid: (PaidWhat, PaymentResult?) -> Unit,
    onClose: () -> Unit,
    before: MutableState<UserCredits?>,
): LifecyclePauseOrDisposeEffectResult {
    // The watch job runs only while the checkout site is awaited; otherwise there is nothing to
    // cancel on pause.
    val job = if (s.awaitingSite) scope.launch { paywallCreditsPoll(g, s, onPaid, onClose, before) } else null
    // Cancelling on pause stops the watch while the app is in the background. The next resume
    // starts a fresh job if the site is still awaited.
    return onPauseOrDispose { job?.cancel() }
}

/**
 * The one-shot exit offer: fetches the exit-checkout coupon and adopts it.
 * Returns whether an offer was shown.
 */
suspend fun showExitOffer(g: AppGraph, offerTried: MutableState<Boolean>, exitPct: MutableState<Int?>, offerShown: MutableState<Boolean>): Boolean {
    if (offerTried.value) return false
    if (g.payments.liveCoupon() != null) return false // a coupon is already adopted, don't stack
    if (exitPct.value == null) return false // no eligible offer
    offerTried.value = true // one-shot, set before the await
    // offerTried is already true, so a failed or empty fetch is never retried.
    val freshCoupon = g.payments.offer("exit_checkout", false)?.second ?: return false
    g.payments.adopt(freshCoupon)
    offerShown.value = true
    return true
}

/** Buys [productId]: opens the hosted checkout site for it, passing [code] only for the icebreaker pack.
 *  Closing the site without a purchase tries the exit offer; the payment result goes to [didPurchase]'s flow. */
fun pay(
    s: CheckoutState,
    code: String?,
    credits: State<UserCredits?>,
    addedCredits: MutableState<UserCredits?>,
    g: AppGraph,
    context: Context,
    scope: CoroutineScope,
    tryExitOffer: suspend () -> Boolean,
    didPurchase: (PaidWhat, PaymentResult) -> Unit,
    onCloseOverlay: () -> Unit,
    offerShown: MutableState<Boolean>,
    offerTried: MutableState<Boolean>,
    exitPct: MutableState<Int?>,
    productId: String,
) {
    if (VideoPackDemo.on) { Log.i("RentaroVideoPack", "demo, not bought: $productId"); return } // demo mode: nothing is bought
    // Snapshot the current credits as the baseline for this purchase.
    addedCredits.value = credits.value
    // The coupon code only applies to the icebreaker pack.
    val passCode = if (productId == "icebreaker") code else null
    // The open callback reports true only when a checkout URL exists and the site was opened. The
    // second callback tries the exit offer.
    s.pay(productId, passCode, { variantId ->
        g.payments.checkoutUrl(variantId)?.let { Payments.openSite(context, it); true }
            ?: false
    }, { scope.launch { showExitOffer(g, offerTried, exitPct, offerShown) } }) { result ->
        scope.launch { payAfterPurchase(result, tryExitOffer, g, didPurchase, onCloseOverlay, offerShown, addedCredits) }
    }
}

/** Dismiss path: unless a payment is in progress, tries the one-shot exit offer first and
 *  closes only when no offer was shown. */
fun close(s: CheckoutState, g: AppGraph, scope: CoroutineScope, onClose: () -> Unit, offerTried: MutableState<Boolean>, exitPct: MutableState<Int?>, offerShown: MutableState<Boolean>) {
    // These checks repeat showExitOffer's guards so that when no offer can apply, the overlay
    // closes at once without launching a coroutine. While paying, no offer is tried.
    if (!s.paying && !offerTried.value && g.payments.liveCoupon() == null && exitPct.value != null) {
        scope.launch {
            // showExitOffer can still return false here if the offer fetch yields no coupon; the
            // overlay then closes.
            if (!showExitOffer(g, offerTried, exitPct, offerShown)) {
                offerShown.value = false
                onClose()
            }
        }
    } else {
        offerShown.value = false
        onClose()
    }
}

/** Content of the centre modal: a full-screen tap target that dismisses via [close],
 *  padded clear of the system bars and the keyboard, with the card centred in it. */
@Composable
fun BoxScope.centerModal(
    s: CheckoutState,
    g: AppGraph,
    scope: CoroutineScope,
    onClose: () -> Unit,
    context: PaywallContext,
    code: String?,
    videoPackArm: VideoPackTest.Arm?,
    tryExitOffer: suspend () -> Boolean,
    credits: State<UserCredits?>,
    productId: String?,
    androidContext: Context,
    onPaid: (PaidWhat, PaymentResult?) -> Unit,
    firstWatched: State<BuyerRegion>,
    secondWatched: State<String?>,
    offerShown: MutableState<Boolean>,
    addedCredits: MutableState<UserCredits?>,
    offerTried: MutableState<Boolean>,
    exitPct: MutableState<Int?>,
) {
    // The lambda reads the offer states' values at tap time, so their changes need no new lambda.
    val onTap: () -> Unit = remember(s, g, scope, onClose) { { close(s, g, scope, onClose, offerTried, exitPct, offerShown) } }
    // tapAnywhere comes before the insets and padding, so taps on the padded edges and behind the
    // bars still dismiss; only the card's content area is inset.
    BoxWithConstraints(modifier = Modifier.fillMaxSize().tapAnywhere(onTap).statusBarsPadding().navigationBarsPadding().imePadding().padding(16.dp), contentAlignment = Alignment.Center) {
        paywallCard(s, g, scope, onClose, context, code, videoPackArm, tryExitOffer, credits, productId, androidContext, onPaid, firstWatched, secondWatched, offerShown, addedCredits, offerTried, exitPct)
    }
}
