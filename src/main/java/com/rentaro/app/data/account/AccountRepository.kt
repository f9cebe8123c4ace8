package com.rentaro.app.data.account

import android.app.Application
import android.content.Context
import com.rentaro.app.data.Net
import com.rentaro.app.data.auth.AuthRepository
import com.rentaro.core.model.Project
import com.rentaro.core.plan.Tiers
import com.rentaro.core.plan.UserCredits
import com.rentaro.core.project.ProjectIds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import okhttp3.Request

/** The account's plan and what it entitles a project's exports to, read from the users row. */
class AccountRepository(private val auth: AuthRepository, app: Application) {
    private val prefs = app.getSharedPreferences("rentaro_entitlement", Context.MODE_PRIVATE)

    /** Whether a project's exports come out clean; [known] is false when the server gave no answer. */
    data class Entitlement(val known: Boolean, val watermarkFree: Boolean, val reexportNotice: Boolean = false)

    /** The signed-in account's plan; throws when the row can't be read. */
    suspend fun plan(): Plan {
        val c = UserCredits.fromRow(usersRow(auth) ?: error("No account row"), System.currentTimeMillis())
        return Plan(c.plan, Tiers.name(c.plan), c.watermarkFree, c.planExpiresAt, c.wmCredits)
    }

    /**
     * The server's answer for [project]'s video, kept on the device for [cachedEntitlement].
     * A re-export notice is due when a video this device knew as watermarked, and already
     * exported, now comes out clean.
     */
    suspend fun entitlement(project: Project): Entitlement {
        val ref = ProjectIds.videoRef(project.id, project.origin)
        val row = runCatching { usersRow(auth) }.getOrNull()
            ?: return cachedEntitlement(ref)?.copy(known = false) ?: Entitlement(false, false)
        val clean = UserCredits.fromRow(row, System.currentTimeMillis()).watermarkFree
        val before = cachedEntitlement(ref)
        prefs.edit().putBoolean(ref, clean).apply()
        return Entitlement(true, clean, clean && before?.watermarkFree == false && project.lastExportPath != null)
    }

    /** What this device last heard for the video [videoRef], or null. */
    fun cachedEntitlement(videoRef: String): Entitlement? =
        if (prefs.contains(videoRef)) Entitlement(true, prefs.getBoolean(videoRef, false)) else null

    companion object {
        val FREE = Plan("free", Tiers.name("free"), watermarkFree = false, expiresAt = null, wmCredits = 0)

        /** The signed-in user's row of the users table; null when there is none. Throws when signed out or offline. */
        internal suspend fun usersRow(auth: AuthRepository): JsonObject? {
            val token = auth.accessToken()
            val uid = auth.session.value?.userId ?: return null
            return withContext(Dispatchers.IO) {
                val req = Request.Builder()
                    .url("${AuthRepository.BASE}/rest/v1/users?id=eq.$uid&select=*")
                    .header("apikey", AuthRepository.ANON_KEY)
                    .header("Authorization", "Bearer $token")
                    .build()
                Net.http.newCall(req).execute().use { r ->
                    if (!r.isSuccessful) throw java.io.IOException("users row: HTTP ${r.code}")
                    UserCredits.parseRow(r.body.string())
                }
            }
        }
    }
}
