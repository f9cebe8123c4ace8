package com.rentaro.app.ui.paywall

import androidx.compose.runtime.MutableState
import com.rentaro.app.AppGraph
import com.rentaro.core.plan.Tiers
import com.rentaro.core.plan.UserCredits

/**
 * Act on a completed payment. An icebreaker runs the video clean, a video pack
 * refreshes the credits, anything else refreshes the credits and works out what
 * the purchase granted compared to the balance before it (a plan by default).
 */
suspend fun payAfterPurchase(
    result: PaymentResult,
    videoClean: suspend () -> Boolean,
    graph: AppGraph,
    onPaid: (PaidWhat, PaymentResult) -> Unit,
    onClose: () -> Unit,
    offerShown: MutableState<Boolean>,
    before: MutableState<UserCredits?>,
) {
    // Icebreaker is checked first and returns early; the Boolean from videoClean is ignored.
    if (result.type == "icebreaker") {
        videoClean()
        offerShown.value = false
        onPaid(PaidWhat.VIDEO, result)
        onClose()
        return
    }
    // Video packs only refresh credits, with no before/after comparison.
    if (Tiers.isVideoPackType(result.type)) {
        graph.credits.refresh()
        offerShown.value = false
        onPaid(PaidWhat.PACK, result)
        onClose()
        return
    }
    // Plan purchase: compare the refreshed credits with the ones before paying.
    val after = graph.credits.refresh()
    // Runs after the refresh so the comparison sees the post-payment balance.
    val got = paidCheck(before, after)
    offerShown.value = false
    // Falls back to PLAN whenever paidCheck returns null.
    onPaid(got ?: PaidWhat.PLAN, result)
    onClose()
}

/**
 * What a purchase granted, read from the credits [before] it and [after] it: a plan change, a
 * clean-video credit or a plan pack; null when nothing changed yet.
 */
internal fun paidCheck(before: MutableState<UserCredits?>, after: UserCredits?): PaidWhat? {
    val was = before.value ?: return null
    val now = after ?: return null
    return when {
        now.plan != was.plan || now.planExpiresAt != was.planExpiresAt || now.hasSubscription && !was.hasSubscription -> PaidWhat.PLAN
        now.wmCredits > was.wmCredits -> PaidWhat.CLEAN_CREDIT
        now.planPacks.size > was.planPacks.size || now.aiPackSeconds > was.aiPackSeconds -> PaidWhat.PACK
        else -> null
    }
}
