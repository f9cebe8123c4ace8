/*
 * Holds the small pieces of the sign-in page: the legal footer, the amber notice for devices
 * without a browser, the browser check behind that notice, the support mail launcher and the
 * signup email check. LoginScreen computes !hasBrowser once and uses it to decide whether to show
 * InAppNotice. submit runs validateSignupEmail only in signup mode, inside its launched request,
 * and shows any message it returns as the form error. The launchers wrap startActivity in
 * runCatching, so a missing handler app makes the tap do nothing instead of crashing.
 */
package com.rentaro.app.ui.auth

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import com.rentaro.app.ui.common.TA
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R12
import com.rentaro.app.ui.design.R8
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface

/**
 * Only the words Terms and Privacy Policy are link annotations; the sentence around them is plain
 * text, drawn at 11 sp, centered across the full width.
 */
@Composable
internal fun Legal(context: Context) {
    // One style object serves both links, so they always look the same: underlined in the site's
    // zinc colour.
    val link = TextLinkStyles(SpanStyle(color = W.zinc600Site, textDecoration = TextDecoration.Underline))
    val text = buildAnnotatedString {
        append("By continuing you agree to our ")
        withLink(LinkAnnotation.Url("https://app.example/terms", link)) { append("Terms") }
        append(" and ")
        withLink(LinkAnnotation.Url("https://app.example/privacy", link)) { append("Privacy Policy") }
        append(".")
    }
    TA(text, size = 11f, color = W.zinc700, align = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 20.dp))
}

/**
 * Shown above the email form only when no installed app can open web links, so Google sign-in
 * cannot run on this device.
 */
@Composable
internal fun InAppNotice(context: Context) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 20.dp)
            .surface(W.amber400.a(0.07f), W.amber400.a(0.25f), R12)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        T(
            "Google sign-in needs your browser",
            size = 12.5f, color = W.amber200, weight = Wt.semibold,
        )
        T(
            "It doesn't work inside this app. Open this page in Chrome, or sign in with your email below.",
            size = 12f, color = W.zinc300, modifier = Modifier.padding(top = 4.dp), leading = 1.625f,
        )
        // Opens Chrome's Play Store listing.
        Row(
            Modifier
                .padding(top = 10.dp)
                .height(40.dp)
                .surface(W.amber500, null, R8)
                .press {
                    // Without an app that handles market links, startActivity throws; runCatching
                    // swallows that, and the button then does nothing.
                    runCatching {
                        context.startActivity(Intent(Intent.ACTION_VIEW, "market://details?id=com.android.chrome".toUri()))
                    }
                }
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            T("Open in Chrome", size = 13f, color = W.black, weight = Wt.bold)
            Lucide("ExternalLink", 14.dp, W.black)
        }
    }
}

// True when some installed app can open web links.
internal fun hasBrowser(context: Context): Boolean =
    context.packageManager
        .queryIntentActivities(Intent(Intent.ACTION_VIEW, "https://app.example".toUri()), 0)
        .isNotEmpty()

fun mail(context: Context) {
    // Wrapped so that with no mail app installed, the tap is silently
    // ignored.
    runCatching { context.startActivity(Intent(Intent.ACTION_SENDTO, "mailto:support@app.example".toUri())) }
}

// ─────────── Signup validation ───────────

// 일회용 이메일 도메인 차단 목록.
private val DISPOSABLE = setOf(
    "afterdo.com","synsky.com","dyleris.com","ocuser.com","aratrin.com","lidugw.com",
    "hotkev.com","groklan.com","tikwel.com","usxxoo.com","vomoto.com","xklym.com",
    "preparmy.com","mailinator.com","guerrillamail.com","guerrillamailblock.com","sharklasers.com",
    "10minutemail.com","10minutemail.net","temp-mail.org","tempmail.com","tempmail.dev",
    "tempr.email","throwawaymail.com","yopmail.com","getnada.com","nada.email","trashmail.com",
    "trashmail.de","maildrop.cc","dispostable.com","fakeinbox.com","mailnesia.com",
    "mohmal.com","emailondeck.com","mintemail.com","spamgourmet.com","mailcatch.com",
    "anonbox.net","tempmailaddress.com","fakemail.net","spam4.me","discard.email",
    "mailsac.com","inboxkitten.com","tmpmail.org","luxusmail.org","example.com",
    "example.org","example.net","test.com","email.com",
)

private val EMAIL_RE = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

fun validateSignupEmail(email: String): String? {
    // Trimming and lowercasing first keeps stray spaces and capitals from failing the check. The
    // result is null when valid, otherwise a message to show.
    val e = email.trim().lowercase()
    if (!EMAIL_RE.matches(e)) return "Please enter a valid email address."
    val at = e.lastIndexOf('@')
    // The regex already forces exactly one "@" with text before it, so the domain is everything
    // after it. It is looked up already lowercased.
    if (at >= 1 && DISPOSABLE.contains(e.substring(at + 1))) return "Please sign up with a permanent email address, or continue with Google."
    return null
}
