package com.rentaro.app.ui.paywall

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.rentaro.app.AppGraph
import com.rentaro.core.plan.CheckoutFailures

/** What a finished purchase unlocked. */
enum class PaidWhat { VIDEO, PACK, PLAN, CLEAN_CREDIT }

/**
 * An export that needs more AI minutes: the message, the seconds it needs and has left, the pack
 * to offer, and whether the export already went through ([soft]).
 */
data class AiMinutesNeed(
    val message: String,
    val needed: Int?,
    val remaining: Int?,
    val pack: String?,
    val soft: Boolean = false,
)

/**
 * One purchase at a time, as the screens see it: its progress flags, the line to show while it
 * runs, and its error or failure. [SiteCheckout] is the one that runs it.
 */
interface CheckoutState {
    val opening: Boolean
    val confirming: Boolean
    val checking: Boolean
    val awaitingTab: Boolean
    val awaitingSite: Boolean
    val error: String?
    val failure: CheckoutFailures.Failure?
    val pending: Boolean
    val paying: Boolean
    val label: String

    fun clearError()

    /**
     * Buys [type]; [onSite] opens the site for it when the app can't take the payment (false:
     * no site route), [onDismiss] runs when it ends unpaid.
     */
    fun pay(
        type: String,
        projectRef: String? = null,
        onSite: (String) -> Boolean = { false },
        onDismiss: () -> Unit = {},
        onPaid: (PaymentResult) -> Unit,
    )

    /** The site reported back: the purchase no longer waits on it. */
    fun siteDone()
}

/** The screen's checkout, kept across recompositions. */
@Composable
fun rememberCheckout(graph: AppGraph): CheckoutState {
    val scope = rememberCoroutineScope()
    val context: Context = LocalContext.current
    return remember(graph) { SiteCheckout(graph, scope, context) }
}
