package com.rentaro.app.ui.paywall

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.rentaro.app.ui.design.W

/**
 * What a checkout needs on screen besides the paywall's own buttons: the phone number the order
 * asks for, and the return from the browser tab. There is no Cashfree payment SDK in this build:
 * its in-app sheet is a stand-in that closes at once unpaid, so the order is checked on the site
 * and nothing is bought.
 */
@Composable
fun CheckoutHost(checkout: CheckoutState) {
    val site = checkout as? SiteCheckout ?: return

    // Back in the app while the checkout tab was open: the tab counts as closed from now.
    LifecycleResumeEffect(site) {
        if (site.awaitingTab && site.tabClosedAt == 0L) site.tabClosedAt = System.currentTimeMillis()
        onPauseOrDispose { }
    }

    // Cashfree sheet stand-in: closed without a finished payment.
    val cashfree = site.cashfree
    LaunchedEffect(cashfree) { if (cashfree != null) site.cashfreeReturned(finished = false) }

    val ask = site.phoneAsk ?: return
    var phone by remember(site.phoneAskNo) { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { site.phoneDone(null) },
        title = { Text("Phone number") },
        text = {
            Column {
                Text(ask.ifEmpty { "The payment needs your phone number." }, color = W.Zinc400)
                OutlinedTextField(
                    value = phone,
                    onValueChange = { phone = it },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { site.phoneDone(phone.trim()) }, enabled = phone.isNotBlank()) { Text("Continue") }
        },
        dismissButton = { TextButton(onClick = { site.phoneDone(null) }) { Text("Cancel") } },
    )
}
