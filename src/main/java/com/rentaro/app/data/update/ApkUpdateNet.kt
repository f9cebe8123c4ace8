package com.rentaro.app.data.update

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.rentaro.app.data.Net
import com.rentaro.app.data.payments.Payments

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The device-side seams for the update check — the OkHttp fetch and the browser
 * hand-off. Kept apart from the decision ([ApkUpdateRules]) and the orchestrator
 * ([ApkUpdateCheck]).
 */

/** Reads the single-version manifest. Reuses [Net]'s client with a 15s call timeout. */
object ApkUpdateNet {
    /**
     * newBuilder shares Net.http's connection pool and dispatcher. The call timeout bounds the
     * whole request, including reading the body.
     */
    private val http: OkHttpClient by lazy {
        Net.http.newBuilder().callTimeout(15L, TimeUnit.SECONDS).build()
    }

    /** The raw manifest body, or null when the response isn't successful. */
    suspend fun fetchLatest(): String? = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(ApkUpdateRules.LATEST_URL).get().build()
        // execute() blocks, hence the IO dispatcher. use closes the response on every path.
        // Network errors still throw here; ApkUpdateCheck turns them into null.
        http.newCall(req).execute().use { resp ->
            if (resp.isSuccessful) resp.body.string() else null
        }
    }

    /**
     * Open the public page in the phone's own browser. Tried directly first with the
     * NEW_TASK flag; if that fails, fall back to [Payments.openSite]. Any failure
     * there is ignored.
     */
    fun openPage(context: Context) {
        val uri = Uri.parse(ApkUpdateRules.PAGE_URL)
        val opened = runCatching {
            // NEW_TASK is required when context is not an Activity, such as an application
            // context.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }.isSuccess
        // The fallback runs only when startActivity threw, for example when no app handles the
        // link.
        if (!opened) {
            runCatching { Payments.openSite(context, uri) }
        }
    }
}
