/*
 * Renders an "Invite a friend" card backed by one referral endpoint. A GET on first composition
 * loads the card state, and POSTs with the "link" or "apply" action change it. The composable
 * keeps the server's JSON object in state and reads the terms, the invite link and the counters
 * from it on each recomposition. Each action response is merged over that object, and one busy
 * marker disables both action buttons while a request runs. If the load fails or referrals are
 * unavailable, the state stays null and the card draws nothing.
 */
package com.rentaro.app.ui.account

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.rentaro.app.AppGraph
import com.rentaro.app.data.DeviceSignal
import com.rentaro.app.data.Net
import com.rentaro.app.ui.common.LoaderSpin
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R12
import com.rentaro.app.ui.design.R16
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** GET /api/referral, or POST it with an `action`. */
private suspend fun referral(graph: AppGraph, action: String?, context: Context? = null): JsonObject? {
    // Runs on the IO dispatcher because execute() blocks. The result is null when no token can be
    // had (accessToken throws or returns null) or when any later step throws, since runCatching
    // turns the failure into null.
    return withContext(Dispatchers.IO) {
        val token = runCatching { graph.auth.accessToken() }.getOrNull() ?: return@withContext null
        runCatching {
            val req = Request.Builder().url("https://api.example/api/referral")
                .header("Authorization", "Bearer $token")
            // Only the link action carries the device fingerprint.
            val fp = if (action == "link" && context != null) {
                DeviceSignal.fingerprint(context)
            } else null
            if (action != null) {
                // Example bodies: "apply" sends {"action":"apply"}, and "link" with a fingerprint
                // sends both the action and fingerprint keys.
                val json = if (fp != null) "{\"action\":\"$action\",\"fingerprint\":\"$fp\"}"
                           else "{\"action\":\"$action\"}"
                req.post(json.toRequestBody(Net.JSON_TYPE))
            } else req.get()
            // The body is parsed before the status check so that an error response's JSON can
            // still be read. A body that is not a JSON object gives null here. use closes the
            // response on every path, including the early return.
            Net.http.newCall(req.build()).execute().use { resp ->
                val body = runCatching {
                    Net.json.parseToJsonElement(resp.body.string()).jsonObject
                }.getOrNull()
                // When the error body did not parse, this returns null, and the caller shows its
                // own generic message instead.
                if (!resp.isSuccessful) {
                    // Carry the API's error message out under `__error`
                    // so the caller shows it instead of a generic "did not work".
                    return@use body?.let {
                        JsonObject(it + ("__error" to (it["error"]
                            ?: JsonPrimitive("That did not work. Please try again in a moment."))))
                    }
                }
                // On success this is the parsed object, or null if the body was not a JSON object.
                body
            }
        }.getOrNull()
    }
}

/**
 * Both helpers tolerate missing or wrongly typed keys. str gives null for an absent key, a
 * non-primitive value or JSON null. int gives 0 whenever the value does not parse as an Int, for
 * example "5.5".
 */
private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
private fun JsonObject.int(k: String) = (this[k] as? JsonPrimitive)?.intOrNull ?: 0

/**
 * Pluralises the unit: mins(1) gives "1 caption minute", and mins(0) gives "0 caption minutes".
 */
private fun mins(n: Int): String = "$n caption minute" + if (n == 1) "" else "s"

/**
 * The "Invite a friend" card. A friend's first pass is discounted, and the inviter
 * earns caption minutes once that pass holds. Renders nothing when referrals are off
 * or the load fails.
 */
@Composable
fun InviteFriendCard(
    graph: AppGraph,
    unmetered: Boolean,
    onMinutesAdded: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the latest merged server object. Every field the card shows is read from it, so
    // replacing it redraws the whole card.
    var data by remember { mutableStateOf<JsonObject?>(null) }
    // Holds the name of the action in flight. It both disables the buttons and picks which one
    // shows a spinner.
    var busy by remember { mutableStateOf<String?>(null) } // link | apply
    var notice by remember { mutableStateOf<String?>(null) }
    // Switches the copy button to its "Copied" look for a short while after a successful copy.
    var copied by remember { mutableStateOf(false) }

    // Keyed on Unit, so the load runs once each time the card enters composition. The response is
    // kept only when "available" is a JSON boolean true. Anything else, including a failed
    // request, stores null.
    LaunchedEffect(Unit) {
        val r = referral(graph, null)
        data = if (r != null && r["available"] is JsonPrimitive &&
            (r["available"] as JsonPrimitive).booleanOrNull == true) r else null
    }

    // An early return from the composable means nothing is drawn while loading, when referrals are
    // off, or when "terms" is absent.
    val d = data ?: return
    val terms = d["terms"] as? JsonObject ?: return
    val discountLive = (terms["discountLive"] as? JsonPrimitive)?.booleanOrNull == true
    val link = d.str("link")

    // Sets busy and clears the old notice before launching, so both action buttons are disabled
    // and stale text disappears while the request runs.
    fun act(action: String) {
        busy = action; notice = null
        scope.launch {
            val r = referral(graph, action, context)
            // busy is cleared before the result is inspected, so the buttons re-enable on failure
            // as well as on success.
            busy = null
            if (r == null) { notice = "That did not work. Please try again in a moment."; return@launch }
            // Prefer the server's actual message over a generic one.
            if (r["__error"] != null) { notice = (r["__error"] as? JsonPrimitive)?.contentOrNull; return@launch }
            // Map plus lets the response's keys replace those in d, the object captured when the
            // button was tapped. For example, a "link" response that carries "link" switches the
            // card to the link row.
            data = JsonObject(d + r)
            if (action == "apply") {
                val seconds = r.int("appliedSeconds")
                if (seconds > 0) {
                    // Seconds are rounded to the nearest minute. For example, 90 seconds gives
                    // 1.5, which rounds to 2, so the message reads "2 caption minutes added to
                    // your 30 days."
                    onMinutesAdded("${mins((seconds / 60f).roundToInt())} added to your 30 days.")
                }
            }
        }
    }

    Box(
        Modifier.fillMaxWidth()
            .surface(W.white(0.02f), W.white(0.07f), R16)
            .padding(24.dp)
    ) {
        Column {
            Row(Modifier.padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Lucide("Gift", 16.dp, W.amber400)
                T("Invite a friend", 14f, W.white, Wt.bold)
            }
            // The terms text is built from server numbers, and any missing number shows as 0.
            T(
                (if (discountLive) "Your friend gets ${terms.int("discountPercent")}% off their first pass when they pay in rupees. "
                 else "Discounts for friends are paused for a few days. ") +
                "You get ${mins(terms.int("rewardMinutes"))} ${terms.int("holdDays")} days after their first pass or plan, if it was not refunded. " +
                "Up to ${terms.int("maxPerYear")} rewards a year. Minutes only, no cash.",
                13f, W.zinc400, leading = 1.625f,
            )

            // With no link yet, only the "Get my invite link" button is shown. Once a link exists,
            // it is replaced by the link row, the counters and the ready-minutes panel.
            if (link == null) {
                Row(
                    Modifier.padding(top = 16.dp).height(40.dp)
                        .surface(W.amber500, null, R12)
                        .press(enabled = busy == null, shape = R12, onClick = { act("link") })
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    if (busy == "link") LoaderSpin(14.dp, W.black)
                    T("Get my invite link", 13f, W.black, Wt.bold)
                }
            } else {
                FlowRow(
                    Modifier.padding(top = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Box(
                        Modifier.widthIn(min = 224.dp)
                            .surface(W.white(0.03f), W.white(0.08f), R12)
                            .padding(horizontal = 12.dp, vertical = 10.dp)
                    ) { T(link, 12.5f, W.zinc200, maxLines = 1) }

                    Row(
                        Modifier.height(40.dp)
                            .surface(W.amber500, null, R12)
                            .press(shape = R12, onClick = {
                                runCatching {
                                    // The clipboard calls sit inside runCatching, so any exception
                                    // becomes the "Could not copy" notice instead of a crash.
                                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                    cm.setPrimaryClip(ClipData.newPlainText("Rentaro", link))
                                    // Each tap starts its own reset timer. An earlier tap's timer
                                    // can therefore clear "Copied" sooner than 1800 ms after a
                                    // later tap.
                                    copied = true; scope.launch { delay(1800); copied = false }
                                }.onFailure { notice = "Could not copy. Press and hold the link to copy it." }
                            })
                            .padding(horizontal = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Lucide(if (copied) "Check" else "Copy", 14.dp, W.black)
                        T(if (copied) "Copied" else "Copy", 12.5f, W.black, Wt.bold)
                    }

                    Row(
                        Modifier.height(40.dp)
                            .surface(W.white(0.04f), W.white(0.1f), R12)
                            .press(shape = R12, onClick = {
                                val share = "Captions and edits for your reels. " +
                                    (if (discountLive) "${terms.int("discountPercent")}% off your first pass with my link." else "")
                                val i = Intent(Intent.ACTION_SEND)
                                    .setType("text/plain")
                                    .putExtra(Intent.EXTRA_TEXT, "${share.trim()} $link")
                                context.startActivity(
                                    Intent.createChooser(i, "Rentaro")
                                )
                            })
                            .padding(horizontal = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Lucide("Share2", 14.dp, W.white)
                        T("Share", 12.5f, W.white, Wt.semibold)
                    }
                }

                // Missing counters read as 0. For example, friends 3, pending 1, rewards 2 and
                // capped 0 give "3 joined · 1 waiting · 2 rewarded", with no limit segment.
                val capped = d.int("capped")
                T(
                    "${d.int("friends")} joined · ${d.int("pending")} waiting · ${d.int("rewards")} rewarded" +
                    (if (capped > 0) " · $capped past this year's limit" else ""),
                    12f, W.zinc500Site, modifier = Modifier.padding(top = 12.dp),
                )

                val minutesReady = d.int("minutesReady")
                // The panel appears only when minutes are waiting. For unmetered plans it explains
                // that the minutes stay put, and it offers no apply button.
                if (minutesReady > 0) {
                    FlowRow(
                        Modifier.padding(top = 16.dp).fillMaxWidth()
                            .surface(W.amber400.a(0.05f),
                                W.amber400.a(0.2f), R12)
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Column {
                            T("${mins(minutesReady)} ready", 13f, W.amber200, Wt.semibold)
                            T(
                                if (unmetered) "Your plan has no caption limit, so these stay here."
                                else "They count toward your current 30 days, so add them when you need them.",
                                12f, W.zinc400,
                            )
                        }
                        if (!unmetered) {
                            Row(
                                Modifier.height(40.dp)
                                    .surface(W.amber500, null, R12)
                                    .press(enabled = busy == null, shape = R12, onClick = { act("apply") })
                                    .padding(horizontal = 14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                if (busy == "apply") LoaderSpin(14.dp, W.black)
                                T("Add to my minutes", 12.5f, W.black, Wt.bold)
                            }
                        }
                    }
                }
            }

            // The notice is drawn after both branches, so link, apply and copy failures all show
            // in the same place.
            notice?.let { T(it, 12f, W.zinc300, modifier = Modifier.padding(top = 12.dp)) }
        }
    }
}
