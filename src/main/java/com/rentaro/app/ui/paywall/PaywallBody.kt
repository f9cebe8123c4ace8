/*
 * Builds the paywall sheet's content from the user's credits, the buyer region, the paywall
 * context and the current checkout state. It first works out the plan, the next tier and which
 * product ids to offer. It then draws, in order: a heading, an optional coupon banner, explanatory
 * text, checkout failure and status notices, and one purchase layout. The layout is picked by the
 * first matching case: ladder, hosted page, icebreaker, one-off month, then subscription. Every
 * button hands a product id string to the `pay` callback. The shared `busy` flag is passed to each
 * button and to the coupon field.
 */
package com.rentaro.app.ui.paywall

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.rentaro.app.AppGraph
import com.rentaro.app.ui.common.SW
import com.rentaro.app.ui.common.TA
import com.rentaro.app.ui.design.Fonts
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.r12
import com.rentaro.app.ui.design.r8
import com.rentaro.app.ui.design.surface
import com.rentaro.core.plan.BuyerRegion
import com.rentaro.core.plan.Tiers
import com.rentaro.core.plan.UserCredits
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Single accent colour reused for the icon tile's fill, border and glyph in the header.
 */
private val ACCENT = SW.paywallCta

/** The tier "Upgrade" moves you one step up to. Pro has no next tier. */
private val NEXT_TIER: Map<String, String> = mapOf(
    "free" to "starter",
    "starter" to "editor",
    "editor" to "pro",
)

/**
 * Product ids passed to `pay` are built from tier names, such as "subscription_editor" or
 * "starter_month", or are fixed ids such as "week_pass", "icebreaker" and the video pack type.
 */
@Composable
internal fun Body(
    graph: AppGraph,
    context: PaywallContext,
    note: String?,
    credits: UserCredits?,
    region: BuyerRegion,
    cardNote: String?,
    offerShown: Boolean,
    checkout: CheckoutState,
    ladder: Boolean,
    pay: (String) -> Unit,
) {
    // Paying, or waiting for the external site, counts as busy for every control below.
    val busy = checkout.paying || checkout.awaitingSite
    val label = checkout.label
    // Collected as state so the sheet recomposes when a coupon is applied or cleared.
    val coupon by graph.payments.coupon.collectAsState()
    // With no credits loaded yet, the user is treated as being on the free plan.
    val plan = credits?.plan ?: "free"
    // A subscription counts only when its status is exactly "active"; any other status behaves
    // like having none.
    val subActive = credits?.hasSubscription == true && credits.subStatus == "active"
    val intl = region.intl || region.play
    val indiaHostedPage = region.indiaHostedPage
    val passesOnly = region.passesOnly
    // The watermark wall always targets starter, whatever the plan. Otherwise the map is used:
    // "editor" gives "pro", while "pro" or an unknown plan gives null, so nothing is upsold.
    val nextTier = if (context == PaywallContext.WATERMARK) "starter" else NEXT_TIER[plan]
    // Recurring product; passes-only stores cannot sell it.
    val subSku = if (nextTier != null && !passesOnly) "subscription_$nextTier" else null
    // Single-video purchase, offered on the watermark wall outside the hosted page.
    val showIcebreaker = context == PaywallContext.WATERMARK && !indiaHostedPage
    // One-off 30-day purchase of the next tier.
    val monthSku = nextTier?.let { it + "_month" }
    // Example: MINUTES context, plan "starter", no active subscription gives nextTier "editor", so
    // "editor_month" is shown. On the watermark wall the month option appears only for passes-only
    // stores. With an active subscription it appears only where `mandateToPass` is set.
    val showMonth = (context != PaywallContext.WATERMARK || passesOnly) && monthSku != null &&
        (!subActive || region.mandateToPass)
    // Usage is evaluated at the current wall-clock time, so reset dates reflect this moment.
    val usage = credits?.usage(System.currentTimeMillis())

    // Export-minute walls show when export minutes reset; the other contexts use the general reset
    // time.
    val exportResetsAt = if (context == PaywallContext.EXPORT_MINUTES)
        usage?.exportResetsAtMs else usage?.resetsAtMs
    // Formatted as day and short month in the device time zone; null when usage is unavailable,
    // which drops the "(they refill …)" clause below.
    val refillLabel = exportResetsAt?.let {
        val d = Date(it)
        SimpleDateFormat("d MMM", Locale.forLanguageTag("en-IN")).format(d)
    }

    Row(
        Modifier.padding(bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(32.dp).surface(
                bg = ACCENT.copy(alpha = 0.09411765f), border = ACCENT.copy(alpha = 0.1882353f),
                shape = r12,
            ),
            contentAlignment = Alignment.Center,
        ) { Lucide("Sparkles", 16.dp, ACCENT) }
        // The `when` is an expression, so it must cover every `PaywallContext`. Caption walls
        // change wording when a note explains a shortfall. Export walls say "Fair-use limit" for
        // any paid plan.
        val heading = when (context) {
            PaywallContext.WATERMARK -> "Remove the watermark"
            PaywallContext.MINUTES -> if (note != null) "Not enough caption minutes"
                                      else "Caption minutes used up"
            PaywallContext.EXPORT_MINUTES -> if (plan == "free") "Export minutes used up"
                                             else "Fair-use limit reached"
        }
        T(heading, 15f, W.white, Wt.bold)
    }

    // A live coupon is already applied to the prices below; only its code and expiry are shown.
    val applied = if (coupon != null) graph.payments.liveCoupon() else null
    // The banner needs both the caller's `offerShown` flag and a live coupon. A collected coupon
    // without live details shows nothing.
    if (offerShown && applied != null) {
        val meta = applied
        Column(
            Modifier.fillMaxWidth().padding(bottom = 16.dp).surface(
                bg = SW.emerald400.a(0.07f),
                border = SW.emerald400.a(0.3f),
                shape = r12,
            ).padding(horizontal = 14.dp, vertical = 12.dp),
        ) {
            T("Before you go: ${meta.percentOff}% off", 13f, W.white, Wt.bold)
            // The coupon code alone is styled in monospace emerald inside the sentence.
            val msg = buildAnnotatedString {
                append("Code ")
                withStyle(SpanStyle(color = SW.emerald300, fontWeight = Wt.semibold,
                    fontFamily = Fonts.geistMono)) { append(meta.code) }
                append(" is on the prices below. It works once, until " +
                    untilLabel(meta.expiresAt) + ".")
            }
            TA(msg, 11.5f, W.zinc300, leading = 1.625f, modifier = Modifier.padding(top = 2.dp))
        }
    }

    // A supplied `note` replaces the default first sentence; the upgrade or ladder pitch is then
    // appended to it.
    T(
        when (context) {
            PaywallContext.WATERMARK -> if (intl)
                "Your exports carry the Clipnote bug until you remove it. One tap, done, and your video is processed then deleted. Nothing is stored."
            else
                "Your exports carry the Clipnote bug until you remove it. One tap, UPI, done, and your video is processed then deleted. Nothing is stored."
            PaywallContext.MINUTES ->
                (note ?: "You've used your caption minutes for this month${refillLabel?.let { " (they refill $it)" } ?: ""}.") + if (ladder) {
                    " Pick what fits how often you post: a few videos, a week, or a month. Each one starts at once, with no watermark."
                } else {
                    // The tier's caption limit is divided by 60 before formatting, so an entry of
                    // 3600 reads as 60. A missing entry yields 0.
                    nextTier?.let { t -> " ${Tiers.name(t)} has ${bodyMinutesText((Tiers.STT_LIMITS[t] ?: 0) / 60)} of captions a month, with no watermark, starting at once." }
                        ?: " You're on our biggest allowance. It refills automatically."
                }
            // Three outcomes: no next tier means the biggest plan; free users are told exports
            // become unlimited; paid users see the next tier's fair-use limit.
            PaywallContext.EXPORT_MINUTES ->
                (note ?: "This export needs more export minutes than your plan has left this month${refillLabel?.let { " (they refill $it)" } ?: ""}.") +
                    if (nextTier == null) " You're on our biggest plan. The limit refills automatically." else
                    if (plan == "free") " ${Tiers.name(nextTier)} has unlimited exports with no watermark, starting at once. Your video is still uploaded, so the export picks up where it stopped."
                    else " ${Tiers.name(nextTier)} raises the fair-use limit to ${bodyMinutesText((Tiers.EXPORT_LIMITS[nextTier] ?: 0) / 60)} a month, starting at once. Your video is still uploaded, so the export picks up where it stopped."
        },
        12f,
        W.zinc400,
        modifier = Modifier.padding(bottom = 16.dp),
        leading = 1.625f,
    )

    // Choosing a pass from the failure notice goes through the same `pay` path as the buttons.
    CheckoutFailureNotice(
        message = checkout.error, failure = checkout.failure, busy = busy,
        modifier = Modifier.padding(bottom = 12.dp), onChoosePass = { pay(it) },
    )

    // Each status flag adds its own line independently, so several can stack if more than one flag
    // is set.
    if (checkout.confirming) StatusLine(
        graph.payments.store.confirmedWords(region) +
            " Confirming it with our server now, which can take a minute. Please keep this open and do not pay again."
    )
    if (checkout.pending) StatusLine("Your purchase is pending. It unlocks on its own once Google Play completes it, so please do not pay again.")
    if (checkout.checking) StatusLine("Checking whether your payment went through. If you paid in your UPI app, this unlocks on its own in a few seconds. Please do not pay again.")
    if (checkout.awaitingTab) StatusLine("Finish paying in the checkout tab. This screen updates by itself.")
    if (checkout.awaitingSite) StatusLine("You finish paying on clipnote.example, in the tab that opened. This updates by itself when you come back.")

    // Card notes are shown only to non-international buyers.
    if (cardNote != null && !intl)
        Row(
            Modifier.fillMaxWidth().padding(bottom = 12.dp)
                .surface(
                    bg = W.amber400.a(.1f),
                    border = W.amber400.a(.3f),
                    shape = r8,
                )
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
        ) {
            T("ℹ️", 12f, leading = 1.625f)
            T(cardNote, 12f, W.amber200.a(.9f), leading = 1.625f)
        }

    // Ladder mode overrides every region and context rule that follows.
    if (ladder) {
        // Pay-as-you-go ladder: a video pack, a week pass, then a month.
        val starter = Tiers.videoPack("video_pack_3")!!
        Primary(
            "Zap", busy, label, buildAnnotatedString {
                append("${starter.videos} videos · ")
                append(bodyTag(region, graph, starter.type, W.black))
            },
        ) { pay(starter.type) }
        // Per-video length is the pack's caption seconds spread over its videos, rounded. For
        // example, 180 seconds over 3 videos gives 60.
        Caption("${starter.videos} videos without the watermark, up to " +
            "${Math.round(starter.captionSeconds.toDouble() / starter.videos)} seconds each · use them within 12 months · paid once")

        Secondary(
            buildAnnotatedString {
                append("Making more this week? 7 days of Starter · ")
                append(bodyTag(region, graph, "week_pass"))
            }, busy,
        ) { pay("week_pass") }
        // The month rung appears only when there is a tier above the current plan.
        if (nextTier != null && monthSku != null)
            Secondary(
                buildAnnotatedString {
                    append("Posting all month? ${Tiers.name(nextTier)} for 30 days · ")
                    append(bodyTag(region, graph, monthSku)); append(" once")
                }, busy, 8,
            ) { pay(monthSku) }
        T(
            if (intl) "Paid once · nothing renews"
            else "Paid once · nothing renews · pay with any UPI app",
            10f, W.zinc500, modifier = Modifier.fillMaxWidth().padding(top = 6.dp), align = TextAlign.Center,
        )
    } else if (indiaHostedPage) {
        // Outside the watermark wall, a missing next tier means only the refill date is shown on
        // the hosted page.
        if (context != PaywallContext.WATERMARK && (nextTier == null || monthSku == null)) {
            Refills(refillLabel)
        } else {
            // On the watermark wall the main offer is the week pass. Elsewhere it is the month,
            // and the check above guarantees `nextTier` and `monthSku` are set there.
            val text = if (context == PaywallContext.WATERMARK) buildAnnotatedString {
                append("Remove watermark · 7 days · ")
                append(bodyTag(region, graph, "week_pass", W.black))
            } else buildAnnotatedString {
                append("Get ${Tiers.name(nextTier!!)} · ")
                append(bodyTag(region, graph, monthSku!!, W.black))
                append(" once · 30 days")
            }
            Primary("Zap", busy, label, text) {
                pay(if (context == PaywallContext.WATERMARK) "week_pass" else monthSku!!)
            }
            Caption(
                if (context == PaywallContext.WATERMARK) "Every export clean for 7 days · paid once, nothing renews · + 18% GST"
                else "Paid once · nothing renews · + 18% GST"
            )
        }
        // On the hosted page the watermark wall also offers a Starter month beneath the week pass.
        if (context == PaywallContext.WATERMARK)
            Secondary(
                buildAnnotatedString {
                    append("Starter for 30 days · ")
                    append(bodyTag(region, graph, "starter_month")); append(" once")
                }, busy,
            ) { pay("starter_month") }
    } else if (showIcebreaker) {
        // The icebreaker price is shown via `priceLabel` directly, not `bodyTag`.
        Primary("Zap", busy, label, AnnotatedString("Remove watermark · " + region.priceLabel("icebreaker"))) { pay("icebreaker") }
        Caption("This video, clean for good · ${region.priceLabel("icebreaker")} a video · no refunds")
        Secondary(
            buildAnnotatedString {
                append("Making several? 7 days of Starter · ")
                append(bodyTag(region, graph, "week_pass"))
            }, busy,
        ) { pay("week_pass") }
        // Integer division, so the week pass's export seconds are shown as whole minutes.
        T(
            "${Tiers.WEEK_PASS_EXPORT_SECONDS / 60} minutes of clean exports in 7 days · pay once, nothing renews",
            10f, W.zinc500, modifier = Modifier.fillMaxWidth().padding(top = 4.dp), align = TextAlign.Center,
        )
        // `subSku` is null for passes-only stores, so they never see the subscription link.
        if (nextTier != null && subSku != null)
            Quiet(
                "Crown",
                "${Tiers.name(nextTier)} · ${region.priceLabel(subSku)}/mo${bodyFirstMonthNote(graph, subSku)} · auto-renews · cancel anytime",
                busy,
            ) { pay(subSku) }
    } else if (showMonth && monthSku != null && nextTier != null) {
        // Primary offer is the one-off month; a subscription follows as a quieter alternative.
        Primary("Zap", busy, label, buildAnnotatedString {
            append("Get ${Tiers.name(nextTier)} · ")
            append(bodyTag(region, graph, monthSku, W.black))
            append(" once · 30 days")
        }) { pay(monthSku) }
        Caption(
            if (intl) "Paid once · nothing renews"
            else "Paid once · nothing renews · pay with any UPI app"
        )
        // Warns subscribers in mandate-to-pass regions that buying the pass ends their autopay.
        if (subActive && region.mandateToPass)
            T(
                "Paying stops your autopay. The days you already paid for stay.",
                10f, W.zinc400, modifier = Modifier.fillMaxWidth().padding(top = 4.dp), align = TextAlign.Center,
            )
        if (subSku != null) {
            Quiet(
                "Crown",
                "Or subscribe · ${region.priceLabel(subSku)}/mo${bodyFirstMonthNote(graph, subSku)}, auto-renews",
                busy,
            ) { pay(subSku) }
            T(
                if (intl) "Subscriptions renew on your card, cancel anytime."
                else "Subscriptions use UPI Autopay. You approve a mandate in your bank app, cancel anytime.",
                10f, W.zinc500, modifier = Modifier.fillMaxWidth().padding(top = 6.dp), align = TextAlign.Center,
            )
        }
    } else {
        // Fallback: subscribe to the next tier if one exists and the store can sell subscriptions;
        // otherwise only the refill date is shown.
        if (nextTier != null && subSku != null) {
            Primary("Crown", busy, label, AnnotatedString("Go ${Tiers.name(nextTier)} · ${region.priceLabel(subSku)}/mo${bodyFirstMonthNote(graph, subSku)}")) { pay(subSku) }
            T(
                if (intl) "Renews on your card every month, cancel anytime."
                else "UPI Autopay: approve once in your bank app, cancel anytime.",
                10f, W.zinc500, modifier = Modifier.fillMaxWidth().padding(top = 6.dp), align = TextAlign.Center,
            )
        } else {
            // Nothing to upgrade to: only say when the allowance refills.
            Refills(refillLabel)
        }
        if (showIcebreaker)
            Secondary(AnnotatedString("Just this video · ${region.priceLabel("icebreaker")}"), busy) { pay("icebreaker") }
    }

    // Shown only where there is something a coupon could discount.
    if (context == PaywallContext.WATERMARK || nextTier != null && (monthSku != null || subSku != null))
        // The condition groups as watermark OR (next tier AND some month or subscription product),
        // since `&&` binds tighter than `||`.
        CouponField(graph, Modifier.padding(top = 16.dp), true, busy)

    // The closing trust line's wording comes from the payment store for this region.
    Row(
        Modifier.fillMaxWidth().padding(top = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Lucide("ShieldCheck", 12.dp, W.zinc600)
        T(graph.payments.store.trustLine(region), 10f, W.zinc600)
    }
}
