/*
 * Renders the usage and plan card from one UserCredits snapshot. It reads the usage once for the
 * current time, then derives the unlimited flags, the free/paid state, subscription eligibility
 * and a countdown caption from that reading. Each meter row shows an "Unlimited" label, the
 * reading's label and bar, or nothing. The final action is picked from the plan string. The card
 * keeps no state of its own, and clicks go out only through onUpgrade and onManage.
 */
package com.rentaro.app.ui.dashboard

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import com.rentaro.app.ui.common.ProgressBar
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.hairline
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r12
import com.rentaro.app.ui.design.r8
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.design.withAlpha
import com.rentaro.core.plan.MeterReading
import com.rentaro.core.plan.MeterTone
import com.rentaro.core.plan.PlanCountdown
import com.rentaro.core.plan.Tiers
import com.rentaro.core.plan.UserCredits

/**
 * Usage & plan card: the caption meter, the export and AI meters, and either the
 * **Upgrade Now** action or "Manage subscription" for Pro/Premiere users. Unlimited
 * STT replaces the caption bar with "Unlimited".
 */
@Composable
fun UsageCard(
    credits: UserCredits,
    onUpgrade: () -> Unit,
    onManage: () -> Unit,
) {
    // A single timestamp is passed both to usage and to PlanCountdown.of, so the meters and the
    // caption are measured at the same instant. Nothing is remembered, so the timestamp is read
    // again each time this composable runs.
    val now = System.currentTimeMillis()
    val usage = credits.usage(now)
    val stt = usage.sttMeter
    // Export meter ("X exports left"), with an Unlimited short-circuit for
    // tiers without an export limit.
    val exportMeter = usage.exportMeter
    val exportUnlimited = Tiers.exportsUnlimited(credits.plan)
    // A limit of zero or below counts as unlimited captions. For example, sttLimitSeconds = 0
    // makes the header read "Unlimited" even when sttMeter is non-null.
    val sttUnlimited = usage.sttLimitSeconds <= 0
    // The plan is matched as an exact string. Any value other than "free" is treated as paid,
    // which turns the badge amber and passes paid = true to PlanCountdown.of.
    val isFree = credits.plan == "free"

    // Caption under the meters, from the shared `PlanCountdown.of` formatter.
    val countdown = PlanCountdown.of(
        paid = !isFree,
        renewsAt = credits.renewsAt,
        planExpiresAt = credits.planExpiresAt,
        allowanceResetsAtMs = usage.resetsAtMs,
        nowMs = now,
    )
    // Only these plans get the subscription management action.
    val hasSubscription = credits.plan == "pro" || credits.plan == "premiere"

    // Label colour for a meter by how much of it is left.
    fun tone(reading: MeterReading): Color = when (reading.tone) {
        MeterTone.EMPTY -> W.red400
        MeterTone.LOW -> W.amber200
        MeterTone.OK -> W.amber300
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .hairline(true, color = W.white(0.06f))
            .padding(12.dp),
    ) {
        // The inner column draws its own rounded surface, inset 12dp inside the outer box's
        // hairline.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .surface(W.white(0.03f), W.white(0.06f), r12)
                .padding(12.dp),
        ) {
            // Plan badge header: plan name + MONTHLY pill.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            ) {
                T(
                    Tiers.name(credits.plan), 11f, W.white, Wt.extrabold,
                    tracking = 0.08f.em, modifier = Modifier.weight(1f), upper = true,
                )
                // The badge outline and its text switch together on isFree. Any non-free plan gets
                // an amber outline with "MONTHLY", and "free" gets a white outline with "FREE".
                Box(
                    modifier = Modifier
                        .surface(
                            Color.Transparent,
                            if (!isFree) withAlpha(W.amber300, 0.35f) else W.white(0.12f),
                            RoundedCornerShape(6.dp),
                        )
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                ) {
                    T(
                        if (!isFree) "MONTHLY" else "FREE",
                        8f,
                        if (!isFree) W.amber300 else W.zinc400,
                        Wt.bold,
                        tracking = 0.1f.em,
                    )
                }
            }

            // Caption meter header: label + "Unlimited" or the meter's label.
            Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp)) {
                T("Captions left", 11f, W.zinc400,
                    modifier = Modifier.weight(1f))
                // "Unlimited" takes precedence over the reading's label. When captions are limited
                // but stt is null, the header shows only "Captions left".
                if (sttUnlimited) {
                    T("Unlimited", 11f, W.amber300, Wt.semibold)
                } else if (stt != null) {
                    T(stt.label, 11f, tone(stt), Wt.semibold, Modifier, false)
                }
            }
            // The bar depends only on stt being non-null, not on sttUnlimited. It therefore still
            // draws under an "Unlimited" header whenever sttMeter is present.
            if (stt != null) ProgressBar(stt.pctUsed, Modifier.padding(bottom = 8.dp))

            // Export meter: unlimited tiers show "Exports Unlimited" with no bar;
            // finite tiers show the MeterReading label and bar.
            if (exportUnlimited) {
                // This row uses 8dp bottom padding because no bar follows it. The finite row below
                // uses 4dp because its bar supplies the 8dp gap.
                Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                    T("Exports", 11f, W.zinc400, modifier = Modifier.weight(1f))
                    T("Unlimited", 11f, W.amber300, Wt.semibold)
                }
            } else if (exportMeter != null) {
                // Reached only for limited exports with a reading. When exportMeter is null and
                // exports are limited, no export row appears at all.
                Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp)) {
                    T("Exports left", 11f, W.zinc400,
                        modifier = Modifier.weight(1f))
                    T(exportMeter.label, 11f, tone(exportMeter), Wt.semibold)
                }
                ProgressBar(exportMeter.pctUsed, Modifier.padding(bottom = 8.dp))
            }

            // AI minutes meter, shown only when the usage carries one.
            usage.aiMeter?.let { ai ->
                Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp)) {
                    T(
                        "AI minutes left", 11f, W.zinc400, modifier = Modifier.weight(1f),
                    )
                    T(ai.label, 11f, tone(ai), Wt.semibold)
                }
                // The AI bar uses the same tone and spacing rules as the caption and export
                // meters.
                ProgressBar(ai.pctUsed, Modifier.padding(bottom = 8.dp))
            }

            // Renewal / expiry / reset caption under the meters.
            if (countdown != null) {
                // When PlanCountdown.of returns null, no caption is shown and the action button
                // sits directly under the last meter.
                T(
                    countdown.label,
                    10f, W.zinc500,
                    modifier = Modifier.padding(bottom = 10.dp),
                )
            }

            // Every plan except "pro" and "premiere" gets Upgrade Now, including "free" and any
            // other plan string. So a non-free plan outside those two shows a MONTHLY badge
            // together with the upgrade button.
            if (!hasSubscription) {
                // The upgrade button is a filled amber surface and passes pressScale 0.97 to
                // press.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .surface(W.amber500, null, r8)
                        .press(pressScale = 0.97f, shape = r8, onClick = onUpgrade)
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    T("Upgrade Now", 12f, W.black, Wt.bold)
                }
            } else {
                // The manage button uses a faint white fill and calls press without a pressScale,
                // so it gets whatever default press applies.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .surface(W.white(0.05f), null, r8)
                        .press(shape = r8, onClick = onManage)
                        .padding(vertical = 6.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    T("Manage subscription", 11f, W.zinc300, Wt.semibold)
                }
            }
        }
    }
}
