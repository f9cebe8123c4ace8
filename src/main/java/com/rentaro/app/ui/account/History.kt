/*
 * Shows the user's past purchases as a table. It fetches the list once from
 * graph.payments.history() and shows one of four states: an error card, a pulsing placeholder, an
 * empty-state card, or a table that scrolls sideways. The fetch result goes into two remembered
 * state values, and the when block reads them on each recomposition. Each row shows a date, an
 * item label, an amount with an optional invoice link, and a colored status pill. The header and
 * the rows set their column widths separately, so the two sets of numbers must be changed
 * together.
 */
package com.rentaro.app.ui.account

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import com.rentaro.app.AppGraph
import com.rentaro.app.data.payments.Payments
import com.rentaro.app.ui.common.SW
import com.rentaro.app.ui.common.TA
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.pill
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r16
import com.rentaro.app.ui.design.r8
import com.rentaro.app.ui.design.surface
import com.rentaro.core.plan.Tiers
import com.rentaro.core.plan.parseTime
import java.util.Locale


@Composable
internal fun History(graph: AppGraph, openSite: () -> Unit) {
    val context = LocalContext.current
    // Null means still loading; any non-null list, even an empty one, means the fetch finished.
    var orders by remember { mutableStateOf<List<Payments.Order>?>(null) }
    // Set only when history() returns null, and nothing here sets it back to false.
    var failed by remember { mutableStateOf(false) }
    // Keyed on Unit, so the fetch runs once while this composable stays in composition;
    // recompositions do not refetch.
    LaunchedEffect(Unit) {
        val list = graph.payments.history()
        // A null result counts as failure; otherwise the list replaces the loading state.
        if (list == null) failed = true else orders = list
    }

    // Copied into a local val because a delegated var cannot be smart-cast, and the later
    // isEmpty() and forEachIndexed calls need a non-null list.
    val current = orders
    when {
        // Checked first, so the error card wins while orders is still null.
        failed -> Card(padding = 32) { HistoryLoadError(graph, openSite) }
        current == null -> {
            // Loading placeholder: pulsing skeleton rows
            val ph = rememberInfiniteTransition(label = "pulse")
            // Alpha fades from 1 to 0.5 over 1000 ms and then reverses, so one full pulse takes
            // 2000 ms.
            val pulseAlpha by ph.animateFloat(1f, 0.5f, infiniteRepeatable(tween(1000), RepeatMode.Reverse), label = "a")
            Column(
                Modifier.graphicsLayer { alpha = pulseAlpha },
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Always five placeholder bars, however many orders arrive later.
                repeat(5) {
                    Box(Modifier.fillMaxWidth().height(36.dp).background(W.white(0.06f), r8))
                }
            }
        }
        current.isEmpty() -> Card(padding = 32) {
            T("No purchases yet.", 13f, W.zinc400)
        }
        else -> {
            Box(
                Modifier.fillMaxWidth()
                    .surface(W.white(0.02f), W.white(0.07f), r16)
                    .horizontalScroll(rememberScrollState())
            ) {
                // 580 dp is the sum 130 + 190 + 170 + 90 of the column widths; on narrower screens
                // the outer horizontalScroll lets the user pan.
                Column(Modifier.width(580.dp)) {
                    Row(
                        Modifier.fillMaxWidth().hairlineBottom(W.white(0.06f)),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // These widths must match the row cells below, or the headers drift out of
                        // line with the values.
                        listOf("Date" to 130, "Item" to 190, "Amount" to 170, "Status" to 90).forEach {
                            T(
                                it.first,
                                10f,
                                Z600,
                                Wt.bold,
                                Modifier.width(it.second.dp).padding(horizontal = 20.dp, vertical = 12.dp),
                                tracking = 0.14.em,
                                upper = true,
                            )
                        }
                    }
                    // Every row except the last gets a faint bottom hairline, so no divider is
                    // drawn after the final row.
                    current.forEachIndexed { i, o ->
                        Row(
                            Modifier.fillMaxWidth().then(
                                if (i < current.lastIndex) Modifier.hairlineBottom(W.white(0.04f)) else Modifier
                            ),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A null or unparseable createdAt gives an empty date cell instead of
                            // hiding the row.
                            val date = parseTime(o.createdAt)?.let { instant -> fmtDate(instant) } ?: ""
                            T(
                                date,
                                12f,
                                W.zinc400,
                                modifier = Modifier.width(130.dp).padding(horizontal = 20.dp, vertical = 14.dp),
                                maxLines = 1,
                            )
                            // Type codes missing from ORDER_LABELS show as the raw type string.
                            T(
                                ORDER_LABELS[o.type] ?: o.type,
                                12f,
                                W.zinc200,
                                modifier = Modifier.width(190.dp).padding(horizontal = 20.dp, vertical = 14.dp),
                            )
                            Row(
                                Modifier.width(170.dp).padding(horizontal = 20.dp, vertical = 14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Cents win when present, e.g. 1999 gives "$19.99"; Locale.US
                                // keeps the decimal point as a dot whatever the device locale.
                                // Without cents, amountPaise goes to Tiers.formatRupees.
                                val amt = o.amountCents?.let { "$" + "%.2f".format(Locale.US, it / 100.0) } ?:
                                    Tiers.formatRupees(o.amountPaise)
                                T(amt, 12f, W.white, Wt.semibold, maxLines = 1)
                                // The underlined Invoice link appears only when invoiceUrl is
                                // non-null, and pressing it passes that url to openSiteLink.
                                o.invoiceUrl?.let { url ->
                                    TA(
                                        buildAnnotatedString {
                                            withStyle(SpanStyle(textDecoration = TextDecoration.Underline)) {
                                                append("Invoice")
                                            }
                                        },
                                        11f,
                                        W.amber300,
                                        Wt.semibold,
                                        Modifier.padding(start = 8.dp).press { openSiteLink(context, url) },
                                    )
                                }
                            }
                            // Matching is exact and case-sensitive: only "paid" and "failed" get
                            // colors, and any other status gets neutral zinc text with a
                            // transparent fill. The first value colors the text; the third and
                            // second are passed to surface in that order.
                            val statusStyle = when (o.status) {
                                "paid" -> Triple(
                                    SW.emerald300,
                                    SW.emerald400.a(0.25f),
                                    SW.emerald400.a(0.06f),
                                )
                                "failed" -> Triple(
                                    W.red300,
                                    W.red400.a(0.25f),
                                    W.red400.a(0.06f),
                                )
                                else -> Triple(W.zinc400, W.white(0.1f), Color.Transparent)
                            }
                            // The outer Box holds the fixed column width and padding, so the inner
                            // pill stays only as wide as its text.
                            Box(Modifier.width(90.dp).padding(horizontal = 20.dp, vertical = 14.dp)) {
                                Box(
                                    Modifier.surface(statusStyle.third, statusStyle.second, pill)
                                        .padding(horizontal = 8.dp, vertical = 2.dp)
                                ) {
                                    // Shows the raw status string unchanged, so new backend
                                    // statuses appear as they are.
                                    T(
                                        o.status,
                                        10f,
                                        statusStyle.first,
                                        Wt.bold,
                                        maxLines = 1,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
