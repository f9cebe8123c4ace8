/*
 * Defines the shared lookup tables for the account screens, the zinc text colors, a date formatter
 * and the subscription screen's entry point. The tables map plan and order keys to icon names and
 * display labels, and group status strings into sets. The entry composable only wraps the screen
 * content in FixedFontScale.
 */
package com.rentaro.app.ui.account

import androidx.compose.runtime.Composable
import com.rentaro.app.AppGraph
import com.rentaro.app.ui.design.FixedFontScale
import com.rentaro.app.ui.design.W
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ─── Plan icons / colors / helpers ───

private val PLAN_ICON = mapOf(
    "free" to "Sparkles", "starter" to "Zap", "editor" to "Crown",
    "pro" to "Clapperboard", "premiere" to "Clapperboard",
)

private val TIME_BOXED = setOf("one_time", "week_pass", "promo", "support_grant")
/**
 * Includes "cancel_requested" as well as final states, so a pending cancellation is grouped with
 * ended mandates.
 */
private val DEAD_MANDATE = setOf("halted", "cancelled", "paused", "expired", "cancel_requested")

// Zinc text colors shared by the account screens.
val Z500 = W.zinc500Site
val Z600 = W.zinc600Site

/**
 * Several keys share one label: "subscription" and "subscription_editor" both show "Editor
 * (monthly)".
 */
internal val ORDER_LABELS = mapOf(
    "icebreaker" to "Video without the watermark", "export_pass" to "Export pass",
    "starter_month" to "Starter: 1 month, paid once",
    "editor_month" to "Editor: 1 month, paid once",
    "pro_month" to "Pro: 1 month, paid once",
    "recreate_pack" to "Recreate: 4 credits", "director_film" to "Director: 1 film",
    "week_pass" to "Week Pass: 7 days",
    "subscription" to "Editor (monthly)", "subscription_plugin" to "Pro (monthly)",
    "subscription_starter" to "Starter (monthly)", "subscription_editor" to "Editor (monthly)",
    "subscription_pro" to "Pro (monthly)",
    "subscription_starter_yearly" to "Starter (yearly)", "subscription_editor_yearly" to "Editor (yearly)",
    "subscription_pro_yearly" to "Pro (yearly)",
    "business_credits" to "Rentaro for Business credits",
)

/**
 * A new formatter is built on each call because SimpleDateFormat is not thread-safe, and it uses
 * the device's default time zone.
 */
fun fmtDate(ms: Long): String =
    SimpleDateFormat("d MMM yyyy", Locale.forLanguageTag("en-IN")).format(Date(ms))

@Composable
fun SubscriptionScreen(graph: AppGraph, kind: String?, onClose: () -> Unit) {
    FixedFontScale {
        // The arguments go to SubscriptionScreenContent in a different order, with kind before
        // graph.
        SubscriptionScreenContent(kind, graph, onClose)
    }
}
