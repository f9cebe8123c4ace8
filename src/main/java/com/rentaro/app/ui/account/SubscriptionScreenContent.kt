/*
 * Renders the subscription screen: a row of tab pills, a stack of payment notices, and the content
 * of the chosen tab (overview, plans, payment methods or history), all driven by the credits and
 * payment flows in the app graph. Screen state lives in Compose state holders. The holders
 * themselves, not their values, go to the package-level helpers (payOnce, payAs, choosePlan, the
 * resume and polling effects), so those helpers can read and set busy, error, renew and
 * before-checkout values. Effects handle the rest: one refreshes data on entry, one reacts to
 * resuming and to busy changes, and one clears the busy flags once the checkout stops paying.
 * Dialogs for confirming a tier change and for opening signed-in site pages are drawn after the
 * main layout.
 */
package com.rentaro.app.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.rentaro.app.AppGraph
import com.rentaro.app.ui.common.ClashTitle
import com.rentaro.app.ui.common.EmailUsButton
import com.rentaro.app.ui.common.LoaderSpin
import com.rentaro.app.ui.common.SW
import com.rentaro.app.ui.common.appIn
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R12
import com.rentaro.app.ui.design.R16
import com.rentaro.app.ui.design.R8
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.paywall.CheckoutFailureNotice
import com.rentaro.app.ui.paywall.CheckoutHost
import com.rentaro.app.ui.paywall.rememberCheckout
import com.rentaro.core.plan.RenewPass
import com.rentaro.core.plan.Tiers
import com.rentaro.core.plan.UserCredits
import com.rentaro.core.plan.parseTime
import kotlinx.coroutines.launch


/**
 * The opt-in is required because FlowRow, used for the tab pills, is an experimental layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SubscriptionScreenContent(initialTab: String?, graph: AppGraph, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Uses rememberSaveable so the chosen tab survives recreation. A null or unknown initialTab
    // matches no entry, so the screen opens on OVERVIEW.
    var tab by rememberSaveable {
        mutableStateOf(Tab.entries.firstOrNull { it.id == initialTab } ?: Tab.OVERVIEW)
    }
    // Both the State object and its delegated value are kept: the helpers receive creditsState so
    // that they read the latest credits when they run, not the value captured at this composition.
    val creditsState = graph.credits.credits.collectAsState()
    val credits by creditsState
    val creditsLoaded by graph.credits.loaded.collectAsState()
    val region by graph.payments.region.collectAsState()
    val cardNote by graph.payments.cardNote.collectAsState()

    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // The Boolean picks the look (true draws a green check, false a red alert), and the String is
    // the message shown.
    val errState = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    var err by errState
    // A non-null path opens SignedInSitePage below; the page's close callback sets it back to
    // null.
    var sitePath by remember { mutableStateOf<String?>(null) }
    var pending by remember { mutableStateOf<Pair<String, String>?>(null) }
    // rememberSaveable keeps this flag across recreation. The same holder also serves as k4 below.
    val changeBusyState = rememberSaveable { mutableStateOf(false) }
    var changeBusy by changeBusyState
    val plan4k = credits?.plan4k
    // Reruns whenever plan4k changes, and clears changeBusy only when the credits carry a non-null
    // plan4k; a null plan4k leaves the flag as it was.
    LaunchedEffect(plan4k) { if (credits?.plan4k != null) changeBusy = false }
    // Non-null while a renewal payment is running. It disables actions through the disabled flag
    // and is passed as a string via orEmpty to the views.
    val renewBusyState = remember { mutableStateOf<String?>(null) }
    var renewBusy by renewBusyState
    // Attached to the notice column so the effect further down can scroll the notices into view.
    val noticeCard = remember { BringIntoViewRequester() }
    // The Unit key makes this run once each time the screen enters composition.
    LaunchedEffect(Unit) { refreshSubscriptionData(scope, graph) }


    val checkout = rememberCheckout(graph)
    // A non-null target makes the confirmation dialog at the bottom appear.
    val pendingUpgradeState = remember { mutableStateOf<String?>(null) }
    var pendingUpgrade by pendingUpgradeState
    // The credits as they were before a checkout, and whether the 4K cut is chosen.
    val before = remember { mutableStateOf<UserCredits?>(null) }
    // The 4K choice the plans tab toggles (held in changeBusy).
    val k4 = changeBusyState
    // A plan that starts on 4K opens the plans on the 4K cut.
    LaunchedEffect(credits) { checkStartsOn4k(creditsState, k4) }
    // The call is fully qualified because a plain payOnce here would resolve to this local
    // function and recurse. The wrapper binds the screen's state holders so call sites pass only
    // the tier.
    fun payOnce(tier: String) = com.rentaro.app.ui.account.payOnce(
        k4, renewBusyState, checkout, errState, creditsState, before, graph, context, busyState, scope, tier,
    )
    fun payAs(label: String, type: String) = com.rentaro.app.ui.account.payAs(
        renewBusyState, checkout, errState, creditsState, before, graph, context, busyState, scope, label, type,
    )
    fun choosePlan(plan: String) = com.rentaro.app.ui.account.choosePlan(
        creditsState, pendingUpgradeState, renewBusyState, checkout, errState, before, graph, context, busyState, scope, plan,
    )
    // Reports whether a checkout is in progress, from the checkout object and busyState; it feeds
    // the disabled flag.
    fun checkoutBusy() = com.rentaro.app.ui.account.checkoutBusy(checkout, busyState)
    // Back from the payment site: refresh the credits.
    LifecycleResumeEffect(busy) { onResumeEffect(scope, busyState, graph, before, renewBusyState) }
    // While the payment site is open, watch for the plan to change and say so.
    LaunchedEffect(busy) { if (busy) pollCreditsJob(graph, before, busyState, errState) }
    // snapshotFlow turns reads of checkout.paying into a flow. Every time it reports false, busy
    // and renewBusy are cleared so the actions become enabled again; this also happens for the
    // first value when nothing is being paid.
    LaunchedEffect(checkout) {
        snapshotFlow { checkout.paying }.collect { paying ->
            if (!paying) {
                busy = false
                renewBusy = null
            }
        }
    }

    // One-shot tap handed over before sign-in: read it once and clear it.
    val handoffTap = remember {
        // Because the read and the clear sit inside remember, only the first composition takes the
        // tap, and later recompositions reuse the remembered value.
        val tap = AccountDemo.tap
        AccountDemo.tap = null
        tap
    }
    val signedIn = credits != null
    // Keying on signedIn reruns the effect when the credits go from null to loaded, so a tap that
    // arrived before sign-in runs once a user is present.
    LaunchedEffect(handoffTap, signedIn) {
        if (handoffTap == null || credits == null) return@LaunchedEffect
        runDemoTap(handoffTap, creditsState, k4, renewBusyState, checkout, errState, before, graph, context, busyState, scope)
    }

    // The Box lets EmailUsButton float at the bottom-right corner over the scrolling column.
    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().background(SW.login)
                .verticalScroll(rememberScrollState())
                .statusBarsPadding().navigationBarsPadding().padding(horizontal = 24.dp, vertical = 64.dp),
        ) {
            ClashTitle("Subscription", 30f, Modifier.appIn(0).padding(bottom = 6.dp), leading = 1.2f)
            T("Manage your plan, payment methods, and billing history.", 13f, Z500, modifier = Modifier.appIn(0).padding(bottom = 32.dp))

            FlowRow(
                Modifier.appIn(1).padding(bottom = 32.dp).fillMaxWidth()
                    .surface(W.white(0.03f), W.white(0.07f), R16).padding(6.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Each Tab entry becomes a pill; tapping one sets tab, and the selected pill gets
                // an amber icon and label on a lighter surface.
                for (t in Tab.entries) {
                    val on = t == tab
                    Row(
                        Modifier.surface(if (on) W.white(0.08f) else Color.Transparent, null, R12)
                            .press(shape = R12, onClick = { tab = t })
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Lucide(t.icon, 14.dp, if (on) W.amber300 else Z500)
                        T(t.label, 12f, if (on) W.amber300 else Z500, Wt.semibold, maxLines = 1)
                    }
                }
            }

            // The first matching case wins. For example, a checkout that is both confirming and
            // pending shows only the confirming text.
            val status: String? = when {
                checkout.confirming -> graph.payments.store.confirmedWords(region) + " Confirming it with our server now, which can take a minute. Please keep this open and do not pay again."
                checkout.pending -> "Your purchase is pending. It unlocks on its own once Google Play completes it, so please do not pay again."
                checkout.checking -> "Checking whether your payment went through. If you paid in your UPI app, this unlocks on its own in a few seconds. Please do not pay again."
                checkout.awaitingTab -> "Finish paying in the checkout tab. This screen updates by itself."
                else -> null
            }
            Column(Modifier.bringIntoViewRequester(noticeCard)) {
                // Success messages use the emerald colours and errors use the red ones.
                err?.let { (ok, msg) ->
                    val col = if (ok) SW.emerald500 else W.red500
                    Row(
                        Modifier.fillMaxWidth().padding(bottom = 24.dp)
                            .surface(col.a(0.07f), col.a(0.25f), R12)
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Lucide(if (ok) "Check" else "AlertTriangle", 16.dp, if (ok) SW.emerald300 else W.red300)
                        T(msg, 12f, if (ok) SW.emerald300 else W.red300)
                    }
                }
                // Retry buys the failed plan again as a one-time payment.
                CheckoutFailureNotice(
                    checkout.error,
                    checkout.failure,
                    checkout.paying || renewBusy != null,
                    Modifier.padding(bottom = 16.dp),
                ) { payOnce(RenewPass.fallbackTier(it)) }
                // The status line comes from the checkout object. It is separate from the busy
                // notice below, so both can show at once.
                if (status != null) {
                    Row(
                        Modifier.fillMaxWidth().padding(bottom = 16.dp)
                            .surface(W.amber500.a(0.07f), W.amber400.a(0.25f), R12)
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        LoaderSpin(16.dp, W.amber200)
                        T(status, 12f, W.amber200)
                    }
                }
                // This notice depends only on busy, which is tied to the payment site tab opened
                // outside the app.
                if (busy) {
                    Row(
                        Modifier.fillMaxWidth().padding(bottom = 16.dp)
                            .surface(W.amber500.a(0.07f), W.amber400.a(0.25f), R12)
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        LoaderSpin(16.dp, W.amber200)
                        T("You finish paying on billing.example, in the tab that opened. This screen updates by itself when you come back.", 12f, W.amber200)
                    }
                }
            }
            // Bring the notice area into view whenever any notice is showing.
            val showingNotice = err != null || checkout.error != null || checkout.failure != null || status != null || busy
            LaunchedEffect(err, checkout.error, checkout.failure, status != null, busy) {
                if (showingNotice) noticeCard.bringIntoView()
            }
            // The card note is shown only outside intl regions.
            if (cardNote != null && !region.intl) {
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 16.dp)
                        .surface(W.amber400.a(0.1f), W.amber400.a(0.3f), R8)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    T("\u2139\ufe0f", 12f, leading = 1.625f)
                    // The !! is needed because a delegated property cannot be smart-cast, even
                    // right after the null check.
                    T(cardNote!!, 12f, W.amber200.a(0.9f), leading = 1.625f)
                }
            }

            // A local copy allows a smart cast to non-null in the last branch.
            val c = credits
            // There are three states: still loading shows skeletons for the current tab, loaded
            // with no credits shows a retry prompt, and anything else shows the real content.
            if (!creditsLoaded) {
                Skeletons(tab)
            } else if (c == null) {
                Column(Modifier.fillMaxWidth().padding(top = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    T("We couldn't load your plan. Check your connection and try again.", 14f, W.zinc400, modifier = Modifier.padding(bottom = 16.dp), align = TextAlign.Center)
                    AmberBtn("Try again", size = 13f, trailing = "RefreshCw") { scope.launch { graph.credits.load() } }
                }
            } else {
                // Every action is disabled while a renewal is running or a checkout is busy.
                val disabled = renewBusy != null || checkoutBusy()
                val passesOnly = region.passesOnly
                // Drawn above every tab, with the same pay and choose-plan wrappers as the tabs.
                BrokenRenewal(
                    c,
                    passesOnly,
                    region,
                    { graph.payments.percentFor(it) },
                    renewBusy.orEmpty(),
                    disabled,
                    { payOnce(it) },
                    { choosePlan(it) },
                )
                when (tab) {
                    Tab.OVERVIEW -> {
                        Overview(
                            graph,
                            c,
                            disabled,
                            renewBusy.orEmpty(),
                            { tab = Tab.PLANS },
                            { tab = Tab.HISTORY },
                            { payOnce(it) },
                            { k, t -> payAs(k, t) },
                        )
                        Box(Modifier.padding(top = 16.dp)) {
                            // The flag is true only when the usage computed for the current time
                            // has an sttLimitSeconds of exactly zero. The card's messages are
                            // shown as success notices.
                            InviteFriendCard(graph, c.usage(System.currentTimeMillis()).sttLimitSeconds == 0) { msg ->
                                err = true to msg
                            }
                        }
                    }
                    Tab.PLANS -> Plans(
                        graph,
                        c,
                        disabled,
                        renewBusy,
                        changeBusy,
                        { changeBusy = it },
                        { payOnce(it) },
                        { k, t -> payAs(k, t) },
                        { choosePlan(it) },
                    )
                    Tab.PAYMENT -> PaymentMethods(graph, c, disabled, renewBusy, { err = it }, { payOnce(it) })
                    // Opens the history site page. Any path starting with /account/subscription
                    // gets the title Billing history below.
                    Tab.HISTORY -> History(graph) { sitePath = "/account/subscription?tab=history" }
                }
            }

            Row(Modifier.padding(top = 40.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                T("\u2190 Back to editor", 12f, Z600, modifier = Modifier.press(onClick = onBack))
                T("Connected apps", 12f, Z600, modifier = Modifier.press(onClick = { sitePath = "/account/devices" }))
            }
        }
        EmailUsButton(Modifier.align(Alignment.BottomEnd))
    }

    // Sits outside the Box, so it is composed after, and on top of, the whole screen.
    CheckoutHost(checkout)

    // Mid-cycle tier change needs an explicit confirmation.
    pendingUpgrade?.let { target ->
        val cur = credits
        // A tier change counts as an upgrade only if its monthly price is strictly higher than the
        // current one. A missing user plan counts as free, and a tier with no price counts as 0.
        // For example, going from 10 to 20 is an upgrade, while equal prices get the downgrade
        // text.
        val upgrade = (Tiers.PRICE_MONTHLY[target] ?: 0) > (Tiers.PRICE_MONTHLY[cur?.plan ?: "free"] ?: 0)
        val curName = Tiers.name(cur?.plan ?: "free")
        // A null or unparseable renewsAt falls back to a generic phrase instead of a date.
        val end = parseTime(cur?.renewsAt)?.let { fmtDate(it) } ?: "the end of this billing period"
        val msg = if (upgrade) "Upgrade to ${Tiers.name(target)}? You'll authorize a new ${Tiers.name(target)} subscription and it starts immediately. Your $curName plan is then cancelled. (UPI Autopay can't be edited in place, so the upgrade replaces it.)"
                  else "Downgrade to ${Tiers.name(target)}? You keep $curName until $end with no further charge. After that, re-subscribe to ${Tiers.name(target)} anytime."
        // Dismissing only clears the target. Confirming clears it first, so the dialog closes,
        // then pays for the target tier.
        ConfirmDialog(msg, { pendingUpgrade = null }) {
            pendingUpgrade = null
            payOnce(target)
        }
    }

    // The title is picked from the path prefix: subscription paths are billing history and every
    // other path is connected apps.
    sitePath?.let { path ->
        val title = if (path.startsWith("/account/subscription")) "Billing history" else "Connected apps"
        SignedInSitePage(graph, path, title) { sitePath = null }
    }
}
