package com.rentaro.app.ui.account

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import com.rentaro.app.AppGraph
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.core.plan.BuyerRegion
import com.rentaro.core.plan.UserCredits

/**
 * Price label for a product type in the buyer's region, discounted by [pct] percent when [pct] is positive.
 */
private fun priceTag(region: BuyerRegion, type: String, pct: Int): String =
    if (pct > 0) region.discountedPriceLabel(type, pct) else region.priceLabel(type)

/**
 * Regular price struck through, followed by the discounted price; only the regular price when
 * there is no discount or it does not change the label.
 */
internal fun priceTagA(region: BuyerRegion, type: String, pct: Int, fg: Color = W.black): AnnotatedString {
    val orig = region.priceLabel(type)
    // A zero or negative percentage never asks for a discounted label, so it always falls back to
    // the regular price.
    val discounted = if (pct > 0) region.discountedPriceLabel(type, pct) else null
    // A discount too small to change the formatted label shows the plain price, so the same amount
    // never appears twice with one struck through.
    if (discounted == null || discounted == orig) return AnnotatedString(orig)
    return buildAnnotatedString {
        withStyle(
            SpanStyle(
                color = fg.a(0.6f),
                textDecoration = TextDecoration.LineThrough,
                fontWeight = Wt.normal,
            ),
        ) { append(orig) }
        append(" ")
        append(discounted)
    }
}

// ── AI minutes card ──────────────────────────────────────────────────────────

@Composable
internal fun AiMinutesCard(
    graph: AppGraph,
    credits: UserCredits,
    awaiting: Boolean,
    working: String,
    payAs: (String, String) -> Unit,
) {
    // The card recomposes whenever the payment region changes.
    val region = graph.payments.region.collectAsState()
    // Usage is measured against the wall clock only when this recomposes, so it does not advance
    // on its own.
    val usage = credits.usage(System.currentTimeMillis())
    Card(Modifier.padding(top = 24.dp), 20) {
        aiMinutesCardContent(usage, awaiting, payAs, working, region)
    }
}
