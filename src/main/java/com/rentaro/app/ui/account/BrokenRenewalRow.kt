/*
 * Shows a warning row for a failed plan renewal: an amber icon, a bold title, a message naming the
 * current plan and its end date, and then action buttons. Pro buyers outside the Play region get
 * one button that calls sub to turn renewal back on. Everyone else gets a one-time payment button
 * that calls handleOnePayment, plus an optional grey button that calls sub. Every button is
 * disabled while busy is true. A button shows its spinner when toast equals that button's key.
 */
package com.rentaro.app.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.core.plan.BuyerRegion
import com.rentaro.core.plan.Tiers
import com.rentaro.core.plan.UserCredits

@Composable
fun BrokenRenewal(credits: UserCredits, current: Long?, region: BuyerRegion, busy: Boolean, toast: String, sub: (String) -> Unit, priceOf: (String) -> Int, handleOnePayment: (plan: String) -> Unit, isManagingRenewal: Boolean) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Lucide("AlertTriangle", 20.dp, W.Amber400, Modifier.padding(top = 2.dp))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            T("Your renewal didn't go through", 13f, W.White, Wt.Bold,
                Modifier.padding(bottom = 4.dp))
            val sub1 = Tiers.name(credits.plan)
            // When current is null the date phrase is empty, so the message reads just "You're
            // still on <name>." Otherwise it appends " until " and fmtDate(current).
            val date = if ((current != null)) (" until " + fmtDate(current)) else ""
            T("You're still on $sub1$date. Renew in one tap: pay once, no UPI mandate, so it can't fail or charge you by surprise again.",
                12f, W.Zinc400,
                modifier = Modifier.padding(bottom = 16.dp))
            Row(verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Pro outside Play turns auto-renew back on; everything else offers a one-time payment.
                if ((credits.plan == "pro") && !region.play) {
                    AmberBtn(
                        "Switch renewal back on",
                        !busy, 12f, 16, 8,
                        spin = toast == credits.plan,
                        onClick = { sub(credits.plan) })
                } else {
                    // The SKU is built from the plan id, so plan "plus" gives "plus_month". The
                    // same string goes to priceOf for the amount and to priceTagA for the label.
                    val paySku = (credits.plan + "_month")
                    AmberBtn(
                        "",
                        !busy, 12f, 16, 8,
                        spin = toast == "once:" + credits.plan,
                        labelA = buildAnnotatedString {
                            append("Pay once · "); append(priceTagA(region, paySku, priceOf(paySku))); append(" · keep ${Tiers.name(credits.plan)} 30 days") },
                        onClick = { handleOnePayment(credits.plan) })
                    // The grey re-subscribe option shows only while isManagingRenewal is false.
                    if (!isManagingRenewal) {
                        GreyBtn(
                            "or switch renewal back on",
                            12f, padV = 16,
                            enabled = !busy,
                            spin = toast == credits.plan,
                            onClick = { sub(credits.plan) })
                    }
                }
            }
        }
    }
}
