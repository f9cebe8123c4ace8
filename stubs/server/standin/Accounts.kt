// Stand-in for the sign-in service and the account data behind the app: the backend project's
// auth endpoints (/auth/v1/*) and its users table (/rest/v1/users), the export meter
// (api.example), and billing (app.example, app-site.example, pay.example). Billing answers
// unpaid: an order is never confirmed as paid and a coupon it does not know is refused. Every
// account is on the free plan unless a test changes its row.
package standin

import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import mockwebserver3.MockResponse

class Accounts {
    class User(val id: String, val email: String, @Volatile var passwordHash: String)

    /** A users-table row; the counters the meters move live here. */
    class Row(val id: String, val email: String) {
        @Volatile var plan = "free"
        @Volatile var sttSecondsUsed = 0
        @Volatile var exportSecondsUsed = 0
        @Volatile var wmCredits = 0
        @Volatile var onboardedAt: String? = null
        val windowStart: String = Instant.now().toString()

        fun json(): JsonObject = buildJsonObject {
            put("id", id); put("email", email); put("plan", plan)
            put("plan_source", null as String?); put("plan_expires_at", null as String?)
            put("wm_credits", wmCredits)
            put("stt_seconds_used", sttSecondsUsed); put("stt_window_start", windowStart)
            put("export_seconds_used", exportSecondsUsed); put("export_window_start", windowStart)
            put("ai_seconds_used", 0); put("ai_window_start", windowStart)
            put("onboarded_at", onboardedAt)
            put("plan_4k", false)
        }
    }

    private val users = ConcurrentHashMap<String, User>()          // by email
    private val rows = ConcurrentHashMap<String, Row>()            // by user id
    private val accessTokens = ConcurrentHashMap<String, String>() // token → user id
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val charges = ConcurrentHashMap<String, Pair<String, Int>>() // chargeId → (user id, seconds)
    private val orders = ConcurrentHashMap<String, MutableList<JsonObject>>()

    /** The link in the last mail sent (a password-reset's recovery link), or null. */
    @Volatile var lastMail: String? = null

    /** Coupons the billing stand-in knows (none unless a test adds one): code → percent off. */
    val coupons = ConcurrentHashMap<String, Int>()

    fun row(userId: String): Row? = rows[userId]
    fun rowByEmail(email: String): Row? = users[email.lowercase()]?.let { rows[it.id] }

    /** The signed-in user's id for [call]'s bearer token, or null. */
    fun userOf(call: Call): String? = call.token?.let { accessTokens[it] }

    private fun hash(id: String, password: String) =
        MessageDigest.getInstance("SHA-256").digest("$id:$password".toByteArray()).joinToString("") { "%02x".format(it) }

    private fun session(u: User): JsonObject {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = u.id
        refreshTokens[refresh] = u.id
        return buildJsonObject {
            put("access_token", access); put("token_type", "bearer"); put("refresh_token", refresh)
            put("expires_in", 3600); put("expires_at", Instant.now().epochSecond + 3600)
            put("user", user(u))
        }
    }

    private fun user(u: User) = buildJsonObject {
        put("id", u.id); put("email", u.email); put("aud", "authenticated")
        putJsonObject("app_metadata") { putJsonArray("providers") { add(JsonPrimitive("email")) } }
        putJsonObject("user_metadata") {}
    }

    private fun authError(code: Int, message: String) =
        Reply.json(code, buildJsonObject { put("error", "invalid_request"); put("error_description", message) })

    fun handle(c: Call): MockResponse? = when (c.host) {
        "project-ref.supabase.example" -> project(c)
        "api.example" -> meter(c)
        "app.example", "app-site.example", "pay.example" -> billing(c)
        else -> null
    }

    private fun project(c: Call): MockResponse? {
        if (c.path.startsWith("/auth/") || c.path.startsWith("/rest/")) {
            if (c.header("apikey").isNullOrEmpty()) return Reply.json(401, """{"message":"No API key found in request"}""")
        }
        val email = c.json.str("email")?.trim()?.lowercase()
        val password = c.json.str("password")
        return when {
            c.method == "POST" && c.path == "/auth/v1/signup" -> when {
                email.isNullOrEmpty() || !email.contains('@') -> authError(400, "Unable to validate email address: invalid format")
                password == null || password.length < 6 -> authError(422, "Password should be at least 6 characters.")
                users.containsKey(email) -> authError(422, "User already registered")
                else -> {
                    val id = UUID.randomUUID().toString()
                    val u = User(id, email, hash(id, password))
                    users[email] = u
                    rows[id] = Row(id, email)
                    Reply.json(200, session(u))
                }
            }
            c.method == "POST" && c.path == "/auth/v1/token" -> when (c.query("grant_type")) {
                "password" -> {
                    val u = email?.let { users[it] }
                    if (u == null || password == null || hash(u.id, password) != u.passwordHash) {
                        authError(400, "Invalid login credentials")
                    } else Reply.json(200, session(u))
                }
                "refresh_token" -> {
                    val id = c.json.str("refresh_token")?.let { refreshTokens.remove(it) }
                    val u = users.values.firstOrNull { it.id == id }
                    if (u == null) authError(400, "Invalid Refresh Token") else Reply.json(200, session(u))
                }
                else -> authError(400, "unsupported grant_type")
            }
            c.path == "/auth/v1/user" -> {
                val u = userOf(c)?.let { id -> users.values.firstOrNull { it.id == id } }
                    ?: return authError(401, "invalid JWT")
                if (c.method == "PUT") {
                    val p = password ?: return authError(422, "Password is required")
                    if (p.length < 6) return authError(422, "Password should be at least 6 characters.")
                    u.passwordHash = hash(u.id, p)
                }
                Reply.json(200, user(u))
            }
            c.method == "POST" && c.path == "/auth/v1/logout" -> {
                c.token?.let { accessTokens.remove(it) }
                Reply.json(204, "")
            }
            // No email goes out from here: the recovery link it would carry is kept as the last mail.
            // The answer is the same whether or not the account exists.
            c.method == "POST" && c.path == "/auth/v1/recover" -> {
                email?.let { users[it] }?.let { u ->
                    val s = session(u)
                    lastMail = (c.json.str("redirect_to") ?: "rentaro://auth-callback") +
                        "#access_token=${s.str("access_token")}&refresh_token=${s.str("refresh_token")}" +
                        "&expires_in=3600&token_type=bearer&type=recovery"
                }
                Reply.json(200, "{}")
            }
            c.method == "GET" && c.path == "/auth/v1/authorize" ->
                Reply.redirect((c.query("redirect_to") ?: "rentaro://auth-callback") +
                    "#error=unsupported_provider&error_description=Sign-in+with+" + c.query("provider") + "+is+not+available+here")
            c.method == "GET" && c.path == "/rest/v1/users" -> {
                val uid = userOf(c) ?: return Reply.json(401, """{"message":"JWT expired"}""")
                // Row-level security: a user reads only their own row.
                val asked = c.query("id")?.removePrefix("eq.")
                Reply.json(200, buildJsonArray { if (asked == uid) rows[uid]?.let { add(it.json()) } })
            }
            else -> null
        }
    }

    /** The export meter: a free account has 600 export seconds a month, 1080p at most. */
    private fun meter(c: Call): MockResponse? {
        val uid = userOf(c)
        return when {
            c.method == "POST" && c.path == "/api/app/export-charge" -> {
                val row = uid?.let { rows[it] } ?: return Reply.json(401, """{"error":"Sign in to export."}""")
                val w = c.json["width"].num() ?: 0.0
                val h = c.json["height"].num() ?: 0.0
                val seconds = Math.ceil(c.json["durationSec"].num() ?: 0.0).toInt()
                if (minOf(w, h) > 1080) return Reply.json(400, """{"code":"export_4k","error":"4K exports need a 4K plan."}""")
                val left = FREE_EXPORT_SECONDS - row.exportSecondsUsed
                if (seconds > left) {
                    return Reply.json(402, buildJsonObject {
                        put("code", "export_minutes"); put("error", "You have ${maxOf(0, left)} export seconds left this month.")
                        put("remaining", maxOf(0, left)); put("needed", seconds)
                    })
                }
                row.exportSecondsUsed += seconds
                val id = UUID.randomUUID().toString()
                charges[id] = row.id to seconds
                Reply.json(200, buildJsonObject { put("chargeId", id); put("aiLow", null as String?) })
            }
            c.method == "POST" && c.path == "/api/app/export-refund" -> {
                val charge = c.json.str("chargeId")?.let { charges.remove(it) }
                    ?: return Reply.json(404, """{"error":"No such charge."}""")
                if (charge.first != uid) return Reply.json(403, """{"error":"Not your charge."}""")
                rows[charge.first]?.let { it.exportSecondsUsed = maxOf(0, it.exportSecondsUsed - charge.second) }
                Reply.json(200, """{"refunded":${charge.second}}""")
            }
            c.path == "/api/referral" -> if (uid == null) Reply.json(401, """{"error":"Sign in first."}""")
                else Reply.json(200, """{"available":false}""")
            else -> null
        }
    }

    /** Billing: nothing is ever paid here. */
    private fun billing(c: Call): MockResponse? {
        val uid = userOf(c)
        return when (c.path) {
            "/api/payments/coupon" -> {
                if (uid == null) return Reply.json(401, """{"error":"Sign in to use a code."}""")
                val code = c.json.str("code")?.trim()?.uppercase().orEmpty()
                val pct = coupons[code] ?: return Reply.json(404, """{"error":"That code is not valid."}""")
                Reply.json(200, buildJsonObject {
                    putJsonObject("coupon") {
                        put("code", code); put("percentOff", pct)
                        put("expiresAt", Instant.now().plusSeconds(86_400).toString())
                        putJsonArray("types") {}
                    }
                })
            }
            "/api/payments/offer" -> Reply.json(200, "{}")
            "/api/payments/history" -> if (uid == null) Reply.json(401, "{}")
                else Reply.json(200, buildJsonObject { put("orders", buildJsonArray { orders[uid]?.forEach { add(it) } }) })
            "/api/payments/cancel-subscription" -> Reply.json(400, """{"error":"There is no subscription to cancel."}""")
            "/api/site-notice" -> Reply.json(200, "{}")
            "/api/payments/region" -> Reply.json(200, """{"region":"IN"}""")
            "/api/payments/methods" -> Reply.json(200, """{"cardSubscriptions":true}""")
            "/api/payments/ensure-clean" -> Reply.json(200, """{"ensured":false}""")
            "/api/payments/change-plan" -> Reply.json(400, """{"code":"no_subscription","error":"There is no subscription to change."}""")
            "/api/payments/create-order" -> {
                if (uid == null) return Reply.json(401, """{"error":"Sign in to buy."}""")
                val type = c.json.str("type") ?: return Reply.json(400, """{"error":"Which product?"}""")
                c.json.str("coupon")?.let { if (!coupons.containsKey(it.uppercase())) return Reply.json(400, """{"code":"coupon_invalid","error":"That code is not valid."}""") }
                val id = "order_" + UUID.randomUUID().toString().take(12)
                orders.getOrPut(uid) { mutableListOf() } += buildJsonObject {
                    put("id", id); put("amount_paise", 0); put("payment_type", type); put("status", "created")
                    put("created_at", Instant.now().toString()); put("provider", "standin")
                }
                Reply.json(200, buildJsonObject { put("checkoutUrl", "https://app-site.example/checkout/$id"); put("orderId", id) })
            }
            "/api/payments/cashfree-confirm", "/api/payments/dodo-confirm" -> Reply.json(200, """{"verified":false}""")
            "/api/payments/dodo-portal" -> Reply.json(400, """{"error":"There is no billing portal for this account."}""")
            else -> null
        }
    }

    companion object {
        const val FREE_EXPORT_SECONDS = 600
        const val FREE_STT_SECONDS = 120
    }
}
