package com.rentaro.app.data.payments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import com.rentaro.app.data.Net
import com.rentaro.app.data.auth.AuthRepository
import com.rentaro.core.plan.BuyerRegion
import com.rentaro.core.plan.parseTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Coupon and purchase state. Commercial rules (percent, coverage, expiry) are decided by the
 * server; the client keeps one coupon per owner and shows the price it yields. */
class Payments(
    context: Context,
    private val auth: AuthRepository,
    internal val refreshCredits: suspend () -> Unit = {},
) {
    // The application context is kept so no Activity is held by this long-lived object.
    internal val appContext: Context = context.applicationContext
    private val prefs: SharedPreferences = context.getSharedPreferences("rentaro_payments", Context.MODE_PRIVATE)
    val store: Store = createStore(appContext, auth, this)

    /** The buyer's region, starting from the value the store kept. */
    private val _region = MutableStateFlow(store.keptRegion())
    val region: StateFlow<BuyerRegion> = _region

    private val _cardNote = MutableStateFlow<String?>(null)
    val cardNote: StateFlow<String?> = _cardNote

    private val _coupon = MutableStateFlow<AppliedCoupon?>(null)
    val coupon: StateFlow<AppliedCoupon?> = _coupon

    /** The reason a typed code was turned away. */
    private val _couponError = MutableStateFlow<String?>(null)
    val couponError: StateFlow<String?> = _couponError

    private val _pendingCode = MutableStateFlow<String?>(null)
    /** A code the server would not check for this session (401/403); carried on to checkout. */
    val pendingCode: StateFlow<String?> = _pendingCode

    /** The owner the coupon was last read for. */
    private var couponOwner: String? = null

    init {
        // A coupon is per account: reload it whenever the session's owner changes.
        _coupon.value = readCoupon()
        couponOwner = owner()
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).launch {
            // The owner is compared rather than the session, so a new session for the same account
            // keeps the coupon. The StateFlow's first emission matches couponOwner, set just
            // above, so it changes nothing.
            auth.session.collect {
                val next = owner()
                if (next != couponOwner) {
                    couponOwner = next
                    _coupon.value = readCoupon()
                    _pendingCode.value = null
                    _couponError.value = null
                }
            }
        }
    }

    /** Refresh the region; a null reading leaves the current value as it is. */
    suspend fun loadRegion() {
        store.loadRegion()?.let { _region.value = it }
    }

    suspend fun loadMethods() {
        _cardNote.value = store.cardNote(_cardNote.value)
    }

    /** Check a typed code with the server; a refusal is also published on [couponError]. */
    suspend fun applyCoupon(code: String): CouponResult {
        // Cleared first so an old message is not shown while the new code is checked.
        _couponError.value = null
        val result = checkCoupon(code)
        // Only a refusal sets couponError; a carried code leaves it cleared.
        if (result is CouponResult.Refused) _couponError.value = result.message
        return result
    }

    private suspend fun checkCoupon(code: String): CouponResult {
        // The code is sent trimmed in the case typed; only the carried copy is upper-cased.
        val clean = code.trim()
        when {
            clean.isEmpty() -> return CouponResult.Refused("Enter a code.")
        }
        val reply = postJson("https://app.example/api/payments/coupon", buildJsonObject {
            put("code", clean)
        }) ?: return CouponResult.Refused("Could not check the code. Check your connection and try again.")
        when (reply.status) {
            // 401/403 means the code could not be checked for this session. It is not refused: it
            // is kept upper-cased as the pending code for checkout, and no coupon is stored.
            401, 403 -> { _pendingCode.value = clean.uppercase(); return CouponResult.Carried(clean.uppercase()) }
        }
        val coupon = (reply.body["coupon"] as? JsonObject)?.let(::parseCoupon)
        // A 2xx reply whose coupon is missing or malformed is refused like an error status. The
        // server's own "error" text is preferred.
        if (reply.status !in 200..299 || coupon == null)
            return CouponResult.Refused(reply.body.str("error") ?: "That code cannot be used.")
        adopt(coupon)
        return CouponResult.Applied(coupon)
    }

    /** Make [c] the current coupon and store it for this owner. */
    fun adopt(c: AppliedCoupon) {
        _coupon.value = c
        _couponError.value = null
        // A pending code is superseded by a real coupon.
        _pendingCode.value = null
        prefs.edit().putString(couponKey(), Net.json.encodeToString(AppliedCoupon.serializer(), c)).apply()
    }

    fun removeCoupon() {
        _coupon.value = null
        _couponError.value = null
        _pendingCode.value = null
        prefs.edit().remove(couponKey()).apply()
    }

    /** The server refused the stored coupon: drop it everywhere and show why. */
    fun refuseCoupon(message: String) {
        _coupon.value = null
        _pendingCode.value = null
        prefs.edit().remove(couponKey()).apply()
        _couponError.value = message
    }

    fun clearCouponError() { _couponError.value = null }

    /** The coupon's percent off for `type`, or 0 when no live coupon covers it. */
    fun percentFor(type: String): Int = liveCoupon()
        ?.takeIf { BuyerRegion.couponCovers(it.types, type) }?.percentOff
        ?: 0

    /** The current coupon if it has not expired; an expired one is dropped. */
    fun liveCoupon(): AppliedCoupon? {
        val c = _coupon.value ?: return null
        // A missing or unreadable expiresAt counts as 0, so such a coupon is always treated as
        // expired. Reading it here also deletes the stored copy.
        val stillLive = (parseTime(c.expiresAt) ?: 0L) > System.currentTimeMillis()
        if (!stillLive) { _coupon.value = null; prefs.edit().remove(couponKey()).apply() }
        return c.takeIf { stillLive }
    }

    /** The server's offer for `reason`: the percent off and an optional coupon. Never offered
     * on Play. */
    suspend fun offer(reason: String, peek: Boolean): Pair<Int, AppliedCoupon?>? {
        if (store.play) return null
        val reply = postJson("https://app.example/api/payments/offer", buildJsonObject {
            put("reason", reason)
            // peek is sent only when true; otherwise the key is absent.
            if (peek) put("peek", true)
        }) ?: return null
        if (reply.status !in 200..299) return null
        val offer = reply.body["offer"] as? JsonObject ?: return null
        // An offer with no integer percentOff is no offer; the coupon is optional.
        val pct = offer["percentOff"]?.jsonPrimitive?.intOrNull ?: return null
        val coupon = (offer["coupon"] as? JsonObject)?.let(::parseCoupon)
        return pct to coupon
    }

    /** The buyer's orders, or null when they could not be loaded. */
    suspend fun history(): List<Order>? = withContext(Dispatchers.IO) {
        // Orders need a token; without one the result is null rather than an empty list.
        val token = runCatching { auth.accessToken() }.getOrNull() ?: return@withContext null
        runCatching {
            Net.http.newCall(
                Request.Builder().url("https://app.example/api/payments/history").header("Authorization", "Bearer $token").get().build(),
            ).execute().use { r ->
                if (!r.isSuccessful) return@use null
                // No "orders" array gives null. Entries without an id are skipped, and a missing
                // amount_paise reads as 0.
                Net.json.parseToJsonElement(r.body.string()).jsonObject["orders"]?.jsonArray?.mapNotNull {
                    val o = it as? JsonObject ?: return@mapNotNull null
                    Order(
                        o.str("id") ?: return@mapNotNull null,
                        o["amount_paise"]?.jsonPrimitive?.intOrNull ?: 0,
                        o.str("payment_type") ?: "",
                        o.str("status") ?: "",
                        o.str("created_at") ?: "",
                        o.str("provider"),
                        o["amount_cents"]?.jsonPrimitive?.intOrNull,
                        o.str("invoice_url"),
                    )
                }
            }
        }.getOrNull()
    }

    /** Cancel the subscription. Returns null on success, or the reason it failed. */
    suspend fun cancelSubscription(): String? {
        val reply = postJson("https://app.example/api/payments/cancel-subscription", JsonObject(emptyMap())) ?: return "Cancellation failed"
        return if (reply.status in 200..299) null else (reply.body.str("error") ?: "Cancellation failed")
    }

    /** Lets go of the typed code's refusal once the coupon field closes; the coupon itself stays. */
    fun releaseCoupon() { _couponError.value = null }

    suspend fun ensureClean(orderId: String, projectRef: String): Boolean = store.ensureClean(orderId, projectRef)

    suspend fun changePlan(target: String, billing: String = "monthly"): PlanChange = store.changePlan(target, billing)

    /** The site's current notice, or null when there is none or the request failed. */
    suspend fun siteNotice(): String? {
        val body = getJson("https://app.example/api/site-notice") ?: return null
        // The first of notice, text and message that is present wins, even if it is blank. Blank
        // becomes null.
        return (body.str("notice") ?: body.str("text") ?: body.str("message"))?.trim()?.ifEmpty { null }
    }

    /** The site page for `product`, carrying the live coupon's code when it covers the product,
     * otherwise the pending code. */
    fun checkoutUrl(product: String): Uri? {
        // Here the product must be listed in types exactly, unlike percentFor, which asks
        // BuyerRegion.couponCovers. With no matching live coupon, the pending code is used, which
        // may be null.
        val code = liveCoupon()?.takeIf { product in it.types }?.code ?: _pendingCode.value
        return store.sitePage(product, code)
    }

    private fun couponKey(): String {
        val s = auth.session.value
        // Email wins over userId and both are lower-cased, so case differences in the email map to
        // the same key.
        return "coupon:" + ((s?.email ?: s?.userId) ?: "anon").lowercase()
    }

    /** The owner the coupon belongs to, as [couponKey] names it; null without a session. */
    private fun owner(): String? = (auth.session.value?.email ?: auth.session.value?.userId)?.lowercase()

    private fun readCoupon(): AppliedCoupon? {
        // Without a session there is no owner, and nothing is loaded even if the "anon" key holds
        // a value.
        if (owner() == null) return null
        val raw = prefs.getString(couponKey(), null) ?: return null
        val c = runCatching { Net.json.decodeFromString(AppliedCoupon.serializer(), raw) }.getOrNull() ?: return null
        // Same expiry rule as liveCoupon: an expired or undated stored coupon is deleted on read,
        // not returned.
        if ((parseTime(c.expiresAt) ?: 0L) > System.currentTimeMillis()) return c
        prefs.edit().remove(couponKey()).apply()
        return null
    }

    // Any missing field, a non-integer percentOff, or a non-primitive entry in types throws and
    // yields null for the whole coupon. JSON null entries in types are dropped.
    private fun parseCoupon(o: JsonObject): AppliedCoupon? = runCatching {
        AppliedCoupon(
            code = o.str("code")!!,
            percentOff = o["percentOff"]!!.jsonPrimitive.intOrNull!!,
            expiresAt = o.str("expiresAt")!!,
            types = o["types"]!!.jsonArray.mapNotNull { it.jsonPrimitive.contentOrNull },
        )
    }.getOrNull()

    internal suspend fun getJson(url: String): JsonObject? = withContext(Dispatchers.IO) {
        runCatching {
            Net.http.newCall(Request.Builder().url(url).get().build()).execute().use { r ->
                if (!r.isSuccessful) null else Net.json.parseToJsonElement(r.body.string()).jsonObject
            }
        }.getOrNull()
    }

    /** POST with the bearer token if there is one. Returns null only when the request itself
     * failed; an unparsable body becomes an empty object. */
    internal suspend fun postJson(url: String, body: JsonObject): Reply? {
        // If the token cannot be had, the request still goes out, without an Authorization header.
        val token = runCatching { auth.accessToken() }.getOrNull()
        return withContext(Dispatchers.IO) {
            runCatching {
                Net.http.newCall(Request.Builder().url(url)
                    .post(body.toString().toRequestBody(Net.JSON_TYPE))
                    .apply { if (token != null) header("Authorization", "Bearer $token") }
                    .build()).execute().use { r ->
                    val text = r.body.string()
                    // The body is read for every status so callers can show the server's "error"
                    // text. A body that is not a JSON object becomes empty, so str lookups return
                    // null.
                    Reply(r.code, runCatching { Net.json.parseToJsonElement(text).jsonObject }.getOrNull() ?: JsonObject(emptyMap()))
                }
            }.getOrNull()
        }
    }

    companion object {
        /**
         * Absent keys, JSON null and non-primitive values all give null.
         */
        internal fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull

        /**
         * False when the key is absent or not a boolean.
         */
        internal fun JsonObject.bool(k: String): Boolean = (this[k] as? JsonPrimitive)?.booleanOrNull == true

        /** Opens [uri] in a dark Custom Tab; outside an Activity it needs a new task. */
        fun openSite(context: Context, uri: Uri) {
            val tabs = CustomTabsIntent.Builder()
                .setShowTitle(true)
                .setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK)
                .setDefaultColorSchemeParams(
                    CustomTabColorSchemeParams.Builder()
                        .setToolbarColor(0xFF0B0B0D.toInt())
                        .build(),
                )
                .build()
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) tabs.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            tabs.launchUrl(context, uri)
        }

        fun openSite(context: Context, path: String) = openSite(context, Uri.parse("https://app.example$path"))
    }

    sealed interface CouponResult {
        data class Applied(val coupon: AppliedCoupon) : CouponResult
        data class Carried(val code: String) : CouponResult
        data class Refused(val message: String) : CouponResult
    }

    data class Order(
        val id: String,
        val amountPaise: Int,
        val type: String,
        val status: String,
        val createdAt: String,
        val provider: String?,
        val amountCents: Int?,
        val invoiceUrl: String?,
    )

    sealed interface PlanChange {
        data class Done(val cycleEnd: Boolean) : PlanChange
        data class Failed(val message: String) : PlanChange
        data object NeedsCheckout : PlanChange
    }

    class Reply(val status: Int, val body: JsonObject)
}
