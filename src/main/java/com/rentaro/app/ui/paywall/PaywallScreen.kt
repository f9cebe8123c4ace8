package com.rentaro.app.ui.paywall

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.rentaro.app.AppGraph
import com.rentaro.app.ui.common.CenterModal
import com.rentaro.app.ui.design.FixedFontScale
import com.rentaro.app.ui.design.W
import com.rentaro.core.plan.UserCredits
import com.rentaro.core.plan.VideoPackTest

/**
 * The paywall for one [context]: the offers that fit the plan and region, the exit offer on a
 * first dismiss, and the checkout they start. [videoRef] is the project whose video an icebreaker
 * cleans; [refresh] re-reads that video's unlock; [onResult] hears what a finished purchase
 * unlocked, [onClose] that the paywall closed.
 */
@Composable
fun Paywall(
    graph: AppGraph,
    open: Boolean,
    context: PaywallContext,
    note: String?,
    onClose: () -> Unit,
    onResult: (PaidWhat, PaymentResult?) -> Unit,
    videoRef: String?,
    refresh: suspend () -> Boolean,
) = FixedFontScale {
    val androidContext = LocalContext.current
    val scope = rememberCoroutineScope()
    val checkout = rememberCheckout(graph)
    val credits = graph.credits.credits.collectAsState()
    val region = graph.payments.region.collectAsState()
    val cardNote = graph.payments.cardNote.collectAsState()
    val offerShown = remember { mutableStateOf(false) }
    val offerTried = remember { mutableStateOf(false) }
    val exitPct = remember { mutableStateOf<Int?>(null) }
    val before = remember { mutableStateOf<UserCredits?>(null) }
    val user = graph.auth.session.collectAsState()
    val arm = VideoPackDemo.arm ?: VideoPackTest.atWall(
        context.name.lowercase(), credits.value?.plan ?: "free", region.value, user.value?.userId,
    )

    LaunchedEffect(open) { paywallOfferFlow(open, checkout, graph, offerTried, exitPct) }
    LaunchedEffect(open, arm) { paywallVideoPackLog(open, arm) }
    // Back from the site while a purchase waits on it: watch the credits for it.
    LifecycleResumeEffect(checkout.awaitingSite) { paywallResumeEffect(checkout, scope, graph, onResult, onClose, before) }
    BackHandler(enabled = open) { close(checkout, graph, scope, onClose, offerTried, exitPct, offerShown) }

    CenterModal(open, W.black(0.7f), {}) {
        Box {
            centerModal(
                checkout, graph, scope, onClose, context, videoRef, arm, refresh, credits, note, androidContext,
                onResult, region, cardNote, offerShown, before, offerTried, exitPct,
            )
        }
    }
    CheckoutHost(checkout)
}
