package com.rentaro.app.data.account

import android.app.Application
import com.rentaro.app.data.auth.AuthRepository
import com.rentaro.core.plan.UserCredits
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withTimeoutOrNull

/** The signed-in account's credits and plan, as the users row last gave them. */
class CreditsStore(private val auth: AuthRepository, app: Application) {
    private val _credits = MutableStateFlow<UserCredits?>(null)
    val credits: StateFlow<UserCredits?> = _credits

    /** True once a read has answered (with a row or without one). */
    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded

    /** Read the row again; the fresh credits, or null when the read failed or took longer than [timeoutMs]. */
    suspend fun refresh(timeoutMs: Long = 10_000L): UserCredits? = withTimeoutOrNull(timeoutMs) { load() }

    /** Read the row; on failure the credits stay as they were and null is returned. */
    suspend fun load(): UserCredits? {
        val c = try {
            AccountRepository.usersRow(auth)?.let { UserCredits.fromRow(it, System.currentTimeMillis()) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        if (c != null) _credits.value = c
        _loaded.value = true
        return c
    }

    /** Show [c] without asking the server (screen demos). */
    fun demo(c: UserCredits) {
        _credits.value = c
        _loaded.value = true
    }

    /** Forget the account's credits (sign-out). */
    fun clear() {
        _credits.value = null
        _loaded.value = false
    }
}
