/*
 * Builds the text and small Compose pieces of a paywall body: price tags, a first-month discount
 * note, duration wording, a status banner, a refill notice, a primary purchase button and a
 * caption. Discount percentages come from graph.payments.percentFor through bodyPct. A positive
 * percentage switches bodyTag to a struck-through list price plus a discounted price, and makes
 * bodyFirstMonthNote non-empty. The composables share the ACCENT colour: a faint tint behind the
 * status line and the busy button, the full fill of the idle button, and the caption's text
 * colour.
 */
package com.rentaro.app.ui.paywall

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.rentaro.app.AppGraph
import com.rentaro.app.ui.common.SW
import com.rentaro.app.ui.common.TA
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R12
import com.rentaro.app.ui.design.R8
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.design.withAlpha
import com.rentaro.core.plan.BuyerRegion

/**
 * Only a value above zero counts as a discount; zero or a negative value means no discount in both
 * bodyTag and bodyFirstMonthNote.
 */
private fun bodyPct(graph: AppGraph, productId: String): Int = graph.payments.percentFor(productId)

// Struck-through list price followed by the discounted price when a discount applies.
internal fun bodyTag(
    region: BuyerRegion,
    graph: AppGraph,
    productId: String,
    color: Color = W.zinc300,
): AnnotatedString = buildAnnotatedString {
    val pct = bodyPct(graph, productId)
    if (pct > 0) {
        // The list price keeps the passed colour but with alpha 0.6 and a line-through, so it
        // reads as the superseded price ahead of the discounted one.
        withStyle(
            SpanStyle(
                color = withAlpha(color, 0.6f),
                textDecoration = TextDecoration.LineThrough,
                fontWeight = Wt.normal,
            ),
        ) { append(region.priceLabel(productId)) }
        append(" ")
        append(region.discountedPriceLabel(productId, pct))
    } else {
        append(region.priceLabel(productId))
    }
}

internal fun bodyFirstMonthNote(graph: AppGraph, productId: String?): String {
    // A null productId or a percentage of zero or less returns an empty string, so the note can be
    // appended as-is; a percentage of 20 gives " · 20% off month 1".
    val pid = productId ?: return ""
    val pct = bodyPct(graph, pid).takeIf { it > 0 } ?: return ""
    return " · $pct% off month 1"
}

internal fun bodyMinutesText(total: Int): String {
    // Only whole multiples of an hour switch to hour wording: 60 gives "1 hour", 120 gives "2
    // hours", and 90 or 0 fall through to "90 minutes" or "0 minutes".
    if (total >= 60 && total % 60 == 0) {
        val h = total / 60
        return "$h hour${if (total == 60) "" else "s"}"
    }
    return "$total minutes"
}

private val ACCENT = SW.paywallCta

@Composable
internal fun StatusLine(text: String) {
    T(
        text, size = 12f, color = W.zinc200,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .surface(bg = ACCENT.copy(alpha = 0.101960786f), null, shape = R8)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        leading = 1.625f,
    )
}

@Composable
internal fun Refills(resetsLabel: String?) {
    // With a null label the date clause is dropped, leaving "Your allowance refills
    // automatically."
    val date = if (resetsLabel != null) " on $resetsLabel" else ""
    T(
        "Your allowance refills automatically$date.",
        size = 11f, color = W.zinc500,
        align = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(8.dp),
    )
}

@Composable
internal fun Primary(
    icon: String,
    paying: Boolean,
    payingLabel: String,
    label: AnnotatedString,
    onClick: () -> Unit,
) {
    // While paying, the row is dimmed to 60% opacity and drawn over a faint accent tint instead of
    // the solid accent. Presses are disabled, and payingLabel replaces label on a single line.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer { alpha = if (paying) 0.6f else 1f }
            .surface(
                bg = if (paying) ACCENT.copy(alpha = 0.1882353f) else ACCENT,
                null,
                shape = R12,
            )
            .press(enabled = !paying, pressScale = 0.97f, shape = R12, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Lucide(icon, 16.dp, W.black)
        if (paying) T(payingLabel, size = 14f, color = W.black, weight = Wt.bold, maxLines = 1)
        else TA(label, size = 14f, color = W.black, weight = Wt.bold)
    }
}

@Composable
internal fun Caption(text: String) {
    T(
        text, size = 10f, color = ACCENT, weight = Wt.bold,
        align = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
    )
}
