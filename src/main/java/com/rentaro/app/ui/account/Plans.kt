/*
 * Builds the account screen's plan picker: an intro message chosen from the payment region and the
 * user's credits, a coupon field, a 1080p/4K toggle, one card per plan, an AI minutes card and a
 * closing pay-once note. The region is collected from graph.payments.region as Compose state, so
 * the screen recomposes when it changes. Selection and payment are not handled here but passed on
 * through the onK4, payOnce, payAs and choose callbacks.
 */
package com.rentaro.app.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.rentaro.app.AppGraph
import com.rentaro.app.ui.design.R12
import com.rentaro.app.ui.design.R8
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.paywall.CouponField
import com.rentaro.core.plan.UserCredits


@Composable
internal fun Plans(graph: AppGraph, credits: UserCredits, awaiting: Boolean, working: String?, k4: Boolean, onK4: (Boolean) -> Unit, payOnce: (String) -> Unit, payAs: (plan: String, granularity: String) -> Unit, choose: (String) -> Unit) {
  val regionState = graph.payments.region.collectAsState()
  val region by regionState
  // Counts as subscribed only when a subscription exists and its status is exactly "active"; any
  // other status falls through to the non-subscriber texts.
  val subscribed = credits.hasSubscription && credits.subStatus == "active"
  // Active subscription that still renews by mandate (not moved to passes, not Play billing).
  val autopayActive = subscribed && !region.mandateToPass && !region.play
  Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    Column(Modifier.padding(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
      // The when takes the first match in order: gstAdded, then passesOnly, then a paid user
      // without autopay, else the upgrade/downgrade text. The autopay warning is prefixed only for
      // subscribed users in a mandateToPass region, e.g. subscribed with mandateToPass and
      // gstAdded shows the warning followed by the GST text.
      T("${if (subscribed && region.mandateToPass) "Your autopay cannot renew right now. Paying once replaces it and stops it. " else ""}${when { region.gstAdded -> "Pay once for 30 days, plus 18% GST at checkout. Extra days stack onto what you have left, and unused minutes carry over (buy before it ends or within 7 days)."; region.passesOnly -> "Pay once for 30 days. Extra days stack onto what you have left, and unused minutes carry over (buy before it ends or within 7 days)."; credits.paid && !autopayActive -> "Pay once for 30 days, or switch on monthly renewal. Extra days stack onto what you have left, and unused minutes carry over (buy before it ends or within 7 days)."; else -> "Upgrades apply immediately; downgrades at the end of your billing period." }}", 12f, Z500)
      CouponField(graph, center = false, disabled = awaiting, account = true)
    }
    Row(Modifier.padding(bottom = 16.dp).surface(W.white(0.02f), W.white(0.08f), R12).padding(4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
      // Each Triple is (is4k, label, hint); the option equal to k4 is highlighted, and tapping it
      // reports its own flag through onK4.
      listOf(Triple(false, "1080p", "twice the minutes"), Triple(true, "4K", "exports up to 4K")).forEach { (is4k, label, hint) ->
        val sel = k4 == is4k
        Column(Modifier.surface(if (sel) W.amber500 else Color.Transparent, null, R8).press(shape = R8) { onK4(is4k) }.padding(horizontal = 12.dp, vertical = 6.dp)) {
          T(label, 12f, if (sel) W.black else W.zinc300, Wt.Bold)
          T(hint, 10f, if (sel) W.black.a(0.7f) else Z500)
        }
      }
    }
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
      listOf("starter", "editor", "pro").forEach { plan ->
        val current = plan == credits.plan
        // The current plan's card gets an amber tint.
        val bg = if (current) W.amber500.a(0.04f) else W.white(0.02f)
        val br = if (current) W.amber400.a(0.35f) else W.white(0.07f)
        // Passes regionState itself rather than the unwrapped region.
        Card(padding = 20, bg = bg, border = br) { PlanCardContent(plan, graph, autopayActive, awaiting, working, current, payOnce, choose, credits, regionState, k4) }
      }
    }
    // A null working becomes an empty string for AiMinutesCard.
    AiMinutesCard(graph, credits, awaiting, working.orEmpty(), payAs)
    T(
      if (region.indiaHostedPage) {
        val weekLabel = region.priceLabel("week_pass")
        "Making just a few? $weekLabel buys 7 days of Starter, paid once, straight from the editor."
      } else "Prefer to pay per video? Any video is ${region.priceLabel("icebreaker")} without the watermark, and ${region.priceLabel("week_pass")} buys 7 days of Starter. Both paid once, straight from the editor.",
      11f, Z600, modifier = Modifier.padding(top = 16.dp))
  }
}
