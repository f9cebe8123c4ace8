package com.rentaro.app.ui.account

import android.net.Uri
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.rentaro.app.AppGraph
import com.rentaro.app.ui.common.LoaderSpin
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R8
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.hairline
import com.rentaro.app.ui.design.press
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.text.Charsets

/** A site page that needs a signed-in session, rendered in a WebView. Before the page loads, the
 *  app's own Supabase session is written into the WebView's cookie store in the `@supabase/ssr`
 *  auth-cookie format, so the page boots already signed in. A spinner shows in the mini bar
 *  until the page has finished loading. */
@Composable
fun SignedInSitePage(
    graph: AppGraph,
    path: String,
    title: String,
    onClose: () -> Unit,
) {
    // Hold the WebView back until the cookie is written, so the page's first request already
    // carries the session rather than racing it.
    val cookieReady = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    // This re-runs when path changes.
    LaunchedEffect(path) {
        // Inject the session cookie before the page's first request. runCatching: a prefill miss
        // must never block the page from loading.
        runCatching { setSessionCookie(graph) }
        // This is set even when the prefill threw or returned early, so the page always loads.
        cookieReady.value = true
    }
    BackHandler { onClose() }
    Column(
        Modifier.fillMaxSize().zIndex(50f).background(W.app)
            .statusBarsPadding().navigationBarsPadding(),
    ) {
        // Mini bar: back + the page's own title.
        Row(
            Modifier.fillMaxWidth().height(48.dp).hairline(bottom = true, color = W.white(0.06f))
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(40.dp).press(shape = R8, onClick = onClose), contentAlignment = Alignment.Center) {
                Lucide("ArrowLeft", 16.dp, W.zinc400)
            }
            T(
                title,
                13f,
                W.zinc200,
                Wt.semibold,
                Modifier.weight(1f).padding(start = 4.dp),
                maxLines = 1,
            )
            if (loading.value) LoaderSpin(14.dp, W.zinc500)
        }
        Box(Modifier.fillMaxSize()) {
            if (cookieReady.value) {
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { context ->
                        WebView(context).apply {
                            setBackgroundColor(0xFF0B0B0D.toInt())
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            webViewClient = object : WebViewClient() {
                                // onPageFinished is the signal to drop the spinner.
                                override fun onPageFinished(view: WebView?, url: String?) { loading.value = false }
                            }
                            // The path is appended as-is, so it must start with "/".
                            tag = path
                            loadUrl("https://site.example$path")
                        }
                    },
                    update = { view ->
                        if (view.tag != path) {
                            view.tag = path
                            loading.value = true
                            view.loadUrl("https://site.example$path")
                        }
                    },
                )
            }
        }
    }
}

/** Writes the signed-in Supabase session into the site's auth cookie so the WebView boots already
 *  authenticated. The value is base64url-encoded JSON, split into chunks of at most 3180 chars;
 *  several chunks are stored under indexed names `.0 .1 …`. Leftover cookies of the other form
 *  (indexed or un-indexed) are expired so a stale session can't mis-reassemble. */
private suspend fun setSessionCookie(graph: AppGraph) {
    val token = graph.auth.accessToken()
    // With no session, no cookie is written and the page still loads signed out.
    val session = graph.auth.session.value ?: return
    val host = Uri.parse("https://project-ref.supabase.example").host ?: return
    // The project ref is the first label of the host, so "project-ref.supabase.example" gives
    // "project-ref" and the cookie name "sb-project-ref-auth-token".
    val projectRef = host.substringBefore('.')
    val cookieName = "sb-$projectRef-auth-token"
    val nowSec = System.currentTimeMillis() / 1000
    val sessionJson = buildJsonObject {
        put("access_token", token)
        put("token_type", "bearer")
        // This is clamped to 0 so an already expired session never reports a negative lifetime.
        put("expires_in", (session.expiresAt - nowSec).coerceAtLeast(0))
        put("expires_at", session.expiresAt)
        put("refresh_token", "app-session") // placeholder value, not a real refresh token
        put("user", buildJsonObject {
            put("id", session.userId)
            put("aud", "authenticated")
            put("role", "authenticated")
            session.email?.let { put("email", it) }
        })
    }
    // The "base64-" prefix marks the encoded form. URL-safe, unpadded, unwrapped output keeps '+',
    // '/', '=' and line breaks out of the cookie value.
    val payload = "base64-" + Base64.encodeToString(
        sessionJson.toString().toByteArray(Charsets.UTF_8),
        Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
    )
    val cm = CookieManager.getInstance()
    cm.setAcceptCookie(true)
    // The cookie lives one hour (3600 s), whatever the session's own expires_at is.
    val maxAge = 3600L
    val siteUrl = "https://site.example"
    val limit = 3180
    // The payload always starts with "base64-", so there is at least one chunk. A 7000-char
    // payload splits into 3180, 3180 and 640 chars, stored as .0, .1 and .2.
    val chunks = payload.chunked(limit)
    if (chunks.size == 1) {
        cm.setCookie(siteUrl, "$cookieName=${chunks[0]}; Path=/; Max-Age=$maxAge; SameSite=Lax; Secure")
        // Expire any indexed chunks a previous (longer) session may have left.
        repeat(5) { cm.setCookie(siteUrl, "$cookieName.$it=; Path=/; Max-Age=0") }
    } else {
        // In the chunked form, the un-indexed cookie is expired so only the indexed chunks remain
        // to be joined.
        cm.setCookie(siteUrl, "$cookieName=; Path=/; Max-Age=0")
        chunks.forEachIndexed { i, chunk ->
            cm.setCookie(siteUrl, "$cookieName.$i=$chunk; Path=/; Max-Age=$maxAge; SameSite=Lax; Secure")
        }
        // Expire any higher-indexed chunks a previous (longer) session may have left.
        (chunks.size until 5).forEach { cm.setCookie(siteUrl, "$cookieName.$it=; Path=/; Max-Age=0") }
    }
    // Flush writes the new cookies to persistent storage before the WebView is created.
    cm.flush()
}
