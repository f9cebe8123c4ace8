package com.rentaro.app.data.auth

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import com.rentaro.app.data.Net
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The account's sign-in state against the auth service (email/password, Google through the
 * browser, password recovery). The session is kept in app-private prefs, so it survives restarts.
 */
class AuthRepository(app: Application) {
    private val prefs = app.getSharedPreferences("rentaro_auth", Context.MODE_PRIVATE)

    private val _session = MutableStateFlow(readSession())
    val session: StateFlow<Session?> = _session

    private val _recovery = MutableStateFlow(Recovery.NONE)
    val recovery: StateFlow<Recovery> = _recovery

    private val _user = MutableStateFlow<AuthUser?>(null)
    /** The signed-in account's profile, once [loadProfile] has read it. */
    val user: StateFlow<AuthUser?> = _user

    private val _events = MutableSharedFlow<AuthEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<AuthEvent> = _events

    private val refreshLock = Mutex()

    sealed interface AuthEvent {
        data object LoggedIn : AuthEvent
        data class Failed(val message: String) : AuthEvent
        data object ResetSent : AuthEvent
    }

    /** Outcome of a password change; [error] is null on success. */
    class PasswordUpdate(val error: Throwable?) {
        val message: String get() = error?.message ?: "Could not update your password."
    }

    /** A valid access token, refreshed when it is about to expire; throws when signed out. */
    suspend fun accessToken(): String = refreshLock.withLock {
        val s = _session.value ?: throw AuthException("Not signed in")
        if (s.expiresAt - nowSec() > REFRESH_MARGIN_SEC) return s.accessToken
        val o = call("/auth/v1/token?grant_type=refresh_token", "POST", buildJsonObject { put("refresh_token", s.refreshToken) })
        val fresh = sessionOf(o) ?: throw AuthException("Your session has expired. Please sign in again.")
        setSession(fresh)
        fresh.accessToken
    }

    suspend fun signIn(email: String, password: String) {
        try {
            val o = call("/auth/v1/token?grant_type=password", "POST", credentials(email, password))
            setSession(sessionOf(o) ?: throw AuthException("Sign-in failed."))
            _events.emit(AuthEvent.LoggedIn)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            _events.emit(AuthEvent.Failed(e.message ?: "Sign-in failed."))
        }
    }

    /** True when the new account is signed in at once; false when it waits for the emailed confirmation. */
    suspend fun signUp(email: String, password: String): Boolean {
        val o = call("/auth/v1/signup", "POST", credentials(email, password))
        val s = sessionOf(o) ?: return false
        setSession(s)
        _events.emit(AuthEvent.LoggedIn)
        return true
    }

    suspend fun sendPasswordReset(email: String) {
        call("/auth/v1/recover", "POST", buildJsonObject { put("email", email); put("redirect_to", CALLBACK) })
        _events.emit(AuthEvent.ResetSent)
    }

    /** The provider's sign-in page; it returns to the app through [CALLBACK]. */
    fun googleSignInUrl(): Uri = Uri.parse("$BASE/auth/v1/authorize").buildUpon()
        .appendQueryParameter("provider", "google")
        .appendQueryParameter("redirect_to", CALLBACK)
        .build()

    /** Opens the Google sign-in page; the session arrives later through [completeOAuth]. */
    fun signInWithGoogle(ctx: Context): AuthResult = try {
        startSocialLogin(ctx)
        AuthResult.Success
    } catch (e: Exception) {
        AuthResult.Failure(e.message ?: "Could not open the sign-in page.")
    }

    fun startSocialLogin(ctx: Context) {
        CustomTabsIntent.Builder().setShowTitle(false).build().launchUrl(ctx, googleSignInUrl())
    }

    /**
     * Finishes a browser round trip: `rentaro://auth-callback#access_token=…` signs in (a
     * `type=recovery` link then asks for a new password); an error in the link throws, an
     * expired recovery link shows as [Recovery.EXPIRED].
     */
    suspend fun completeOAuth(uri: Uri) {
        val params = (uri.encodedFragment.orEmpty() + "&" + uri.encodedQuery.orEmpty()).split('&')
            .mapNotNull { p -> p.split('=', limit = 2).takeIf { it.size == 2 }?.let { Uri.decode(it[0]) to Uri.decode(it[1].replace('+', ' ')) } }
            .toMap()
        params["error_description"]?.let { err ->
            if (params["error_code"] == "otp_expired" || "expired" in err) { _recovery.value = Recovery.EXPIRED; return }
            throw AuthException(err)
        }
        val token = params["access_token"] ?: throw AuthException("The sign-in link is incomplete.")
        val user = call("/auth/v1/user", "GET", null, token)
        setSession(
            Session(
                accessToken = token,
                refreshToken = params["refresh_token"].orEmpty(),
                expiresAt = params["expires_at"]?.toLongOrNull() ?: (nowSec() + (params["expires_in"]?.toLongOrNull() ?: 3600L)),
                userId = user.str("id") ?: throw AuthException("The sign-in link is incomplete."),
                email = user.str("email"),
            ),
        )
        _user.value = userOf(user)
        if (params["type"] == "recovery") _recovery.value = Recovery.CHOOSE else _events.emit(AuthEvent.LoggedIn)
    }

    /** Sets the password of the signed-in account; throws on failure. */
    suspend fun setNewPassword(password: String) {
        call("/auth/v1/user", "PUT", buildJsonObject { put("password", password) }, accessToken())
    }

    suspend fun updatePassword(password: String): PasswordUpdate =
        PasswordUpdate(runCatching { setNewPassword(password) }.exceptionOrNull())

    /** Leaves the recovery screen; with [signOut] the account signs in again with its new password. */
    fun endRecovery(signOut: Boolean = false) {
        _recovery.value = Recovery.NONE
        if (signOut) clearSession()
    }

    suspend fun signOut() {
        val s = _session.value
        clearSession()
        // The server's session is ended too, but signing out here never waits on it.
        if (s != null) runCatching { call("/auth/v1/logout", "POST", JsonObject(emptyMap()), s.accessToken) }
    }

    /** Reads the signed-in account's profile into [user]. */
    suspend fun loadProfile() {
        val s = _session.value ?: return
        if (s.accessToken == DEMO_TOKEN) return
        _user.value = runCatching { userOf(call("/auth/v1/user", "GET", null, accessToken())) }.getOrNull() ?: return
    }

    /** A local demo account for the screen demos; nothing is stored and no server knows it. */
    fun demoProfile(user: AuthUser) {
        _user.value = user
        _session.value = Session(DEMO_TOKEN, "", Long.MAX_VALUE / 2, user.id, user.email)
    }

    private fun setSession(s: Session) {
        prefs.edit().putString(KEY, Net.json.encodeToString(Session.serializer(), s)).apply()
        _session.value = s
    }

    private fun clearSession() {
        prefs.edit().remove(KEY).apply()
        _session.value = null
        _user.value = null
    }

    private fun readSession(): Session? = prefs.getString(KEY, null)
        ?.let { runCatching { Net.json.decodeFromString(Session.serializer(), it) }.getOrNull() }

    private fun credentials(email: String, password: String) =
        buildJsonObject { put("email", email.trim()); put("password", password) }

    /** One auth call; a non-2xx reply throws with the server's message. */
    private suspend fun call(path: String, method: String, body: JsonObject?, token: String? = null): JsonObject =
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url(BASE + path).header("apikey", ANON_KEY)
                .apply { token?.let { header("Authorization", "Bearer $it") } }
                .method(method, body?.toString()?.toRequestBody(Net.JSON_TYPE))
                .build()
            val (code, text) = try {
                Net.http.newCall(req).execute().use { it.code to it.body.string() }
            } catch (e: java.io.IOException) {
                throw AuthException("Couldn’t reach the server. Check your connection and try again.", transient = true)
            }
            val o = runCatching { Net.json.parseToJsonElement(text).jsonObject }.getOrNull() ?: JsonObject(emptyMap())
            if (code !in 200..299) {
                throw AuthException(
                    o.str("error_description") ?: o.str("msg") ?: o.str("message") ?: o.str("error") ?: "Request failed ($code).",
                    transient = code >= 500,
                )
            }
            o
        }

    private fun sessionOf(o: JsonObject): Session? {
        val token = o.str("access_token") ?: return null
        val user = o["user"] as? JsonObject ?: return null
        return Session(
            accessToken = token,
            refreshToken = o.str("refresh_token").orEmpty(),
            expiresAt = (o["expires_at"] as? JsonPrimitive)?.longOrNull
                ?: (nowSec() + ((o["expires_in"] as? JsonPrimitive)?.longOrNull ?: 3600L)),
            userId = user.str("id") ?: return null,
            email = user.str("email"),
        )
    }

    private fun userOf(o: JsonObject): AuthUser {
        val meta = o["user_metadata"] as? JsonObject
        val providers = (o["app_metadata"] as? JsonObject)?.get("providers")
            ?.let { runCatching { it.jsonArray.mapNotNull { p -> p.jsonPrimitive.contentOrNull } }.getOrNull() }
        return AuthUser(
            id = o.str("id").orEmpty(),
            email = o.str("email"),
            fullName = meta?.str("full_name") ?: meta?.str("name"),
            avatarUrl = meta?.str("avatar_url"),
            providers = providers ?: listOf("email"),
        )
    }

    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull

    private fun nowSec(): Long = System.currentTimeMillis() / 1000

    companion object {
        /** The backend project: its auth service and its tables. */
        const val BASE = "https://project-ref.supabase.example"

        /** The service's public client key (sent as `apikey`; it grants nothing by itself). */
        const val ANON_KEY = "anon"
        const val CALLBACK = "rentaro://auth-callback"
        private const val KEY = "session"
        private const val DEMO_TOKEN = "demo"

        /** A token closer than this to expiry is refreshed first. */
        private const val REFRESH_MARGIN_SEC = 60L
    }
}
