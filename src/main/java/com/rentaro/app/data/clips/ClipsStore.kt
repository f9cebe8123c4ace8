/*
 * Wraps the clips HTTP API, file uploads and clip downloads behind suspend functions. Each API
 * method first asks ClipsDemo.active and only reaches the private call() when that is null. call()
 * adds the bearer token, sends JSON and folds every outcome into a Reply, with status 0 standing
 * for a request that threw. list() turns that Reply into a Load case for callers. fetch() tries
 * the direct file URL, then the authenticated file endpoint, and stream() writes the bytes to a
 * ".part" file before moving it onto the target.
 */
package com.rentaro.app.data.clips

import android.content.Context
import android.net.Uri
import com.rentaro.app.data.Net
import com.rentaro.app.data.auth.AuthRepository
import com.rentaro.app.data.upload.MultipartUpload
import com.rentaro.core.clips.ClipItem
import com.rentaro.core.clips.ClipJob
import com.rentaro.core.clips.ClipJobs
import com.rentaro.core.clips.ClipLinks
import com.rentaro.core.clips.ClipOptions
import com.rentaro.core.clips.FrameBoxes
import com.rentaro.core.clips.Pane
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The clips API, uploads and file IO. It speaks plain HTTP through [Net],
 * authenticating with the account's access token from [AuthRepository].
 *
 * The request payloads are built from the `:core-clips` `toJson()`s, and server
 * jobs decode back through [ClipJobs]. When [ClipsDemo] is active it answers
 * instead of the server.
 *
 * API calls and file fetches run on [Dispatchers.IO] in plain suspend functions.
 * A [work] scope tied to app lifetime is available for fire-and-forget work.
 */
class ClipsStore(private val context: Context, private val auth: AuthRepository) {

    /** App-lifetime scope for background work. */
    val work: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * A lambda is passed rather than a token value, so the uploader asks auth for the token itself
     * instead of holding one fixed at construction.
     */
    val upload = MultipartUpload(context) { auth.accessToken() }

    /**
     * Outcome of list(): jobs plus balance on success, or one of three failure kinds.
     */
    sealed class Load {
        data class Ok(val jobs: List<ClipJob>, val balance: Double?, val links: Boolean = false) : Load()
        object SignedOut : Load()
        object Unavailable : Load()
        /**
         * network is true only when call() caught an exception and produced status 0.
         */
        data class Failed(val message: String, val network: Boolean = false) : Load()
    }

    /**
     * Status 0 marks a request that threw; body is an empty object whenever the response was not a
     * JSON object.
     */
    class Reply(val status: Int, val body: JsonObject) {
        /**
         * For example, 204 counts as ok, while 0, 401 and 503 do not.
         */
        val ok: Boolean get() = status in 200..299
        val error: String? get() = (body["error"] as? JsonPrimitive)?.contentOrNull
        val code: String? get() = (body["code"] as? JsonPrimitive)?.contentOrNull
    }

    // --- load --------------------------------------------------------------

    suspend fun list(): Load {
        // A non-null demo reply replaces the network call entirely.
        val reply = ClipsDemo.active?.list() ?: call("GET", "/api/clips", null)
        return when {
            // The order of these checks matters: the 503 with this code and the 401 must be
            // matched before the generic !ok branch would swallow them.
            reply.status == 503 && reply.code == "clips_unavailable" -> Load.Unavailable
            reply.status == 401 -> Load.SignedOut
            // The fallback message is used when the body has no string "error", which includes
            // every status-0 reply.
            !reply.ok -> Load.Failed(reply.error ?: "Your clips could not be loaded.", reply.status == 0)
            else -> {
                val (jobs, balance) = ClipJobs.list(reply.body)
                // The links flag is derived from both the raw body and the decoded jobs.
                Load.Ok(jobs, balance, ClipLinks.serverTakesLinks(reply.body, jobs))
            }
        }
    }

    // --- create / upload ---------------------------------------------------

    suspend fun send(uri: Uri, size: Long, ext: String, type: String, onProgress: (Float) -> Unit): String =
        ClipsDemo.active?.upload(onProgress) ?: upload.upload(uri, size, ext, type, onProgress)

    /**
     * Starts a job from an already uploaded video; the demo path does not receive videoKey.
     */
    suspend fun create(videoKey: String, name: String, durationMs: Long, options: ClipOptions): Reply =
        ClipsDemo.active?.create(name, durationMs, options)
            ?: call(
                "POST", "/api/clips",
                buildJsonObject {
                    put("videoKey", videoKey)
                    put("name", name)
                    put("durationMs", durationMs)
                    put("options", options.toJson())
                },
            )

    /**
     * Uses the same endpoint as create(), but sends a link in place of videoKey, name and
     * duration.
     */
    suspend fun createFromLink(link: String, options: ClipOptions): Reply =
        ClipsDemo.active?.createFromLink(link, options)
            ?: call(
                "POST", "/api/clips",
                buildJsonObject {
                    put("link", link)
                    put("options", options.toJson())
                },
            )

    // --- per-job endpoints --------------------------------------------------

    suspend fun render(jobId: String, clipId: String): Reply =
        ClipsDemo.active?.render(jobId, clipId)
            ?: call("POST", "/api/clips/${Uri.encode(jobId)}/render", buildJsonObject { put("clip", clipId) })

    /**
     * The clip, text and style go in the body; only the job id goes in the path, URL-encoded.
     */
    suspend fun hook(jobId: String, clipId: String, text: String, style: String): Reply =
        ClipsDemo.active?.hook(jobId, clipId, text, style)
            ?: call(
                "POST", "/api/clips/${Uri.encode(jobId)}/hook",
                buildJsonObject {
                    put("clip", clipId)
                    put("text", text)
                    put("style", style)
                },
            )

    /**
     * An explicit empty JSON object is posted, so the body is "{}".
     */
    suspend fun cancel(id: String): Reply =
        ClipsDemo.active?.cancel(id)
            ?: call("POST", "/api/clips/${Uri.encode(id)}/cancel", JsonObject(emptyMap()))

    /**
     * The demo path ignores panes; only the server path serializes them through FrameBoxes.
     */
    suspend fun layout(jobId: String, clipId: String, panes: List<Pane>): Reply =
        ClipsDemo.active?.layout(jobId, clipId)
            ?: call(
                "POST", "/api/clips/${Uri.encode(jobId)}/layout",
                buildJsonObject {
                    put("clip", clipId)
                    put("panes", FrameBoxes.toJson(panes))
                },
            )

    // --- file IO -----------------------------------------------------------

    /**
     * Fetch a clip file (the raw `base` for re-edit, else the `download`, either
     * falling back to the finished video) to [to], streaming. A local `file:` URL
     * is copied while [ClipsDemo] is active; otherwise the direct URL is tried without a token first, then
     * the authenticated file endpoint with `?clip=<id>&kind=…`.
     */
    suspend fun fetch(
        jobId: String,
        clip: ClipItem,
        kind: String,
        to: File,
        onProgress: (Float) -> Unit = {},
    ): Unit = withContext(Dispatchers.IO) {
        // Kind "base" prefers urls.base, and any other kind prefers urls.download; both fall back
        // to urls.video, and to an empty string when that is null too.
        val remote = when (kind) {
            "base" -> clip.urls.base ?: clip.urls.video
            else -> clip.urls.download ?: clip.urls.video
        } ?: ""
        // Local file URLs are copied only in demo mode, with progress reported once at 1.
        if (remote.startsWith("file:") && ClipsDemo.active != null) {
            val path = Uri.parse(remote).path!!
            File(path).copyTo(to, overwrite = true)
            onProgress(1f)
            return@withContext
        }
        // Unsigned first; fall back to the authenticated endpoint.
        val unsigned = runCatching { stream(Request.Builder().url(remote).get().build(), to, onProgress) }.getOrDefault(false)
        if (unsigned) return@withContext
        // If the token cannot be read, the endpoint is still requested, just without an
        // Authorization header.
        val token = runCatching { auth.accessToken() }.getOrNull()
        // jobId and clip.id are URL-encoded; kind is inserted as given.
        val endpoint = "https://app.example/api/clips/${Uri.encode(jobId)}/file?clip=${Uri.encode(clip.id)}&kind=$kind"
        val req = Request.Builder()
            .url(endpoint).get()
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        // A non-2xx answer here raises an IOException, and exceptions thrown by this second
        // stream() call propagate to the caller.
        if (!stream(req, to, onProgress)) throw IOException("The clip's video could not be loaded. Please try again.")
    }

    /**
     * Returns false on a non-2xx response and true once the body sits at the target path; network
     * and IO exceptions are thrown, not caught.
     */
    private fun stream(req: okhttp3.Request, to: File, onProgress: (Float) -> Unit): Boolean {
        Net.http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return false
            // contentLength() is -1 when the size is unknown, so no progress is reported during
            // the copy.
            val total = resp.body!!.contentLength()
            // Bytes go to a sibling ".part" file, so the target only appears once the download has
            // completed.
            val part = File(to.path + ".part")
            part.outputStream().use { out ->
                resp.body!!.byteStream().use { input ->
                    val buf = ByteArray(256 * 1024)
                    var done = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // For example, 512 KiB done of a 1 MiB total reports 0.5; the coerce caps
                        // overshoot at 1.
                        if (total > 0) onProgress((done.toFloat() / total).coerceAtMost(1f))
                    }
                }
            }
            // When the rename fails, the file is copied and the ".part" is deleted; false is
            // returned if that delete fails.
            if (!part.renameTo(to)) {
                if (!part.copyTo(to, overwrite = true).let { part.delete() }) return false
            }
            return true
        }
    }

    // --- internals ---------------------------------------------------------

    private suspend fun call(method: String, path: String, body: JsonObject?): Reply =
        withContext(Dispatchers.IO) {
            // A token failure gives an unauthenticated request, and a 401 from the server then
            // maps to SignedOut in list().
            val token = runCatching { auth.accessToken() }.getOrNull()
            try {
                val builder = Request.Builder()
                    .url("https://app.example$path")
                    .header("Cache-Control", "no-store")
                    .apply { if (token != null) header("Authorization", "Bearer $token") }
                // Every method other than "POST" is sent as a GET, and a null POST body is sent as
                // "{}".
                if (method == "POST") {
                    builder.post((body ?: JsonObject(emptyMap())).toString().toRequestBody("application/json".toMediaType()))
                } else {
                    builder.get()
                }
                Net.http.newCall(builder.build()).execute().use { resp ->
                    val text = resp.body!!.string()
                    // A non-JSON body, or JSON that is not an object, becomes an empty object, so
                    // error and code read as null.
                    val json = runCatching { Net.json.parseToJsonElement(text).jsonObject }.getOrNull()
                    Reply(resp.code, json ?: JsonObject(emptyMap()))
                }
            } catch (e: Throwable) {
                // Any thrown error, network or otherwise, becomes status 0 with an empty body.
                Reply(0, JsonObject(emptyMap()))
            }
        }

    companion object {
        /**
         * Reads body.balance.seconds, so {"balance":{"seconds":90}} gives 90.0; a missing or
         * non-numeric value gives null.
         */
        fun balanceOf(r: Reply): Double? {
            val b = r.body["balance"] as? JsonObject ?: return null
            return (b["seconds"] as? JsonPrimitive)?.doubleOrNull
        }
    }
}
