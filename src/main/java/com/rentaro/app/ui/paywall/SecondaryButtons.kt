/*
 * Two dimmable full-width buttons for a paywall, plus a formatter for an expiry time label. Both
 * buttons fade to 60% alpha when disabled and pass the enabled state on to press. Secondary shows
 * a styled AnnotatedString, and its top gap can be changed. Quiet pairs an icon with plain text on
 * a fainter surface and always keeps a 12dp top gap.
 */
package com.rentaro.app.ui.paywall

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.rentaro.app.ui.common.TA
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R12
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.core.plan.parseTime

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The top parameter sets the gap above the button and defaults to 12dp. The 0.6 alpha is the only
 * visual change when disabled.
 */
@Composable
internal fun Secondary(label: AnnotatedString, disabled: Boolean, top: Int = 12, onClick: () -> Unit) =
    Box(Modifier.fillMaxWidth().padding(top = top.dp).graphicsLayer { alpha = if (disabled) 0.6f else 1f }.surface(W.white(0.03f), W.white(0.1f), R12).press(!disabled, pressedBg = W.white(0.03f), shape = R12, onClick = onClick).padding(10.dp),
        contentAlignment = Alignment.Center) {
        TA(label, 12f, W.zinc300, Wt.semibold, align = TextAlign.Center)
    }

/**
 * The 0.02/0.08 surface tints are lighter than Secondary's 0.03/0.1. The icon and label sit
 * centred with a 6dp gap between them.
 */
@Composable
internal fun Quiet(icon: String, label: String, disabled: Boolean, onClick: () -> Unit) =
    Row(Modifier.fillMaxWidth().padding(top = 12.dp).graphicsLayer { alpha = if (disabled) 0.6f else 1f }.surface(W.white(0.02f), W.white(0.08f), R12).press(!disabled, pressedBg = W.white(0.03f), shape = R12, onClick = onClick).padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically) {
        Lucide(icon, 14.dp, W.zinc400)
        T(label, 12f, W.zinc400, Wt.semibold, align = TextAlign.Center)
    }

/** A time like "4:32 pm" if the ISO time is today, else a short date; the input itself if it can't be parsed. */
fun untilLabel(iso: String): String {
    // An unparseable string is returned unchanged and shown as it stands.
    val time = parseTime(iso) ?: return iso
    val d = Date(time)
    // Both dates are formatted with the same yyyyMMdd pattern in the default time zone. Equal
    // strings mean the same local calendar day.
    val fmt = SimpleDateFormat("yyyyMMdd", Locale.US); val today = fmt.format(Date())
    // Today gives "h:mm a" lowercased, e.g. "4:32 pm". Any other day gives "d MMM", e.g. "5 Mar".
    return if (fmt.format(d) == today) SimpleDateFormat("h:mm a", Locale.forLanguageTag("en-IN")).format(d).lowercase()
    else SimpleDateFormat("d MMM", Locale.forLanguageTag("en-IN")).format(d)
}
