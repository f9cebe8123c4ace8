package com.rentaro.app.data.update

import java.util.concurrent.CancellationException

/**
 * The whole update-check decision. It owns when to ask the server, what to cache,
 * and whether to surface anything — entirely through a fetch function and a memory.
 */
class ApkUpdateCheck(
    private val memory: UpdateMemory,
    /** This running build's code — what an update must beat. */
    private val currentCode: Long,
    /** Fetches the raw latest-version body, or null when there is none. */
    private val fetch: suspend () -> String?,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    /** Asks the network only when [force]d or when a day has passed, then reports
     *  whether anything is to be shown. */
    suspend fun run(force: Boolean = false): Long? {
        val t = now()
        if (force || ApkUpdateRules.due(t, memory.lastCheckMs)) {
            // Stamping before the fetch means a failing or slow server is asked again only after a
            // day, not on every launch.
            memory.lastCheckMs = t // record the attempt even on failure
            val body = try {
                fetch()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // A missing or unusable body leaves the previously known latestCode, so a known update
            // keeps showing.
            ApkUpdateRules.versionCodeOf(body)?.let {
                memory.latestCode = it
            }
        }
        return pending()
    }

    /** The version worth showing right now, or null if nothing new / already dismissed. */
    fun pending(): Long? = memory.latestCode.takeIf {
        ApkUpdateRules.shouldShow(it, currentCode, memory.dismissedCode)
    }

    /** "Not now" — stop prompting for THIS version; a newer one will still prompt. */
    fun notNow(code: Long) {
        // Only ever raises, so dismissing an older code never re-opens prompts for a newer one
        // already dismissed.
        if (code > memory.dismissedCode) memory.dismissedCode = code
    }
}
