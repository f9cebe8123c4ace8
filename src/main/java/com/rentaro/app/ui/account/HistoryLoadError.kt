/*
 * Shows the error state for billing history that failed to load, plus two small helpers. The
 * composable stacks an icon, a centred message and an optional button whose click is handed to the
 * caller, openSiteLink turns a URL string into a Uri for Payments.openSite, and hairlineBottom
 * limits the shared hairline modifier to the bottom edge.
 */
package com.rentaro.app.ui.account

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.rentaro.app.AppGraph
import com.rentaro.app.data.payments.Payments
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.hairline


// Body shown when the billing history could not be loaded; outside Play builds it links to the website.
@Composable
internal fun HistoryLoadError(graph: AppGraph, onOpenSite: () -> Unit) {
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Lucide("ReceiptText", 28.dp, Z600)
        T("Could not load billing history", 13f, W.zinc400,
            modifier = Modifier.padding(top = 12.dp, bottom = 16.dp),
            align = TextAlign.Center)
        // The button does not open anything itself; the caller decides what onOpenSite does.
        if (!graph.payments.store.play) {
            AmberBtn("Open on appsite.example", size = 12f, padH = 16, padV = 8,
                trailing = "ExternalLink",
                onClick = onOpenSite)
        }
    }
}

internal fun openSiteLink(context: Context, url: String) {
    // Uri.parse does not validate its input, so a malformed string is passed on unchecked.
    val uri = Uri.parse(url)
    Payments.openSite(context, uri)
}

// a hairline rule along the bottom edge of a row
internal fun Modifier.hairlineBottom(color: Color): Modifier = this.hairline(bottom = true, color = color)
