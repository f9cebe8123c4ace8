/*
 * Makes a cloud cut-out for a project by rendering a small proxy video on the device, uploading it
 * in signed parts, starting a server job, polling that job until it finishes and downloading the
 * mask pack into the source file's folder. make wraps once in a retry loop, and once runs these
 * steps in order, reporting each step as a Stage through the caller's callback; overall turns a
 * Stage into one 0..1 figure. The proxy and the pack both live in the project folder, so a later
 * attempt can reuse a proxy that was already rendered. Failures are MatteError values whose status
 * and fatal flag drive isTransient, off and the retry decisions.
 */
package com.rentaro.app.data.matte

import android.content.Context
import android.net.Uri
import android.util.Log
import com.rentaro.app.data.Net
import com.rentaro.app.data.auth.AuthException
import com.rentaro.app.data.auth.AuthRepository
import com.rentaro.core.model.MatteRef
import com.rentaro.core.model.Project
import com.rentaro.render.export.LocalExporter
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink

/** Cloud cut-out (matte) client: proxy render, multipart upload, job polling and mask download.
 *  A persisted job id lets a later call re-attach instead of re-uploading. */
class CloudMatte(private val context: Context, private val auth: AuthRepository) {

    /**
     * Each stage carries a fraction local to its own step, which overall places on one bar;
     * Retrying carries only the wait in seconds.
     */
    sealed interface Stage {
        data class Preparing(val frac: Float) : Stage              // proxy render (0..1)
        data class Uploading(val frac: Float) : Stage              // proxy upload (0..1)
        data class Server(val frac: Float, val etaS: Int?) : Stage // cut-out progress / ETA
        data class Queued(val frac: Float, val etaS: Int?) : Stage // waiting in the server queue
        data class Retrying(val waitS: Int) : Stage                // transient; next attempt
        data class Loading(val etaS: Int? = null) : Stage          // downloading the cut-out
    }

    /**
     * status is the HTTP code, or 0 when no usable answer arrived; fatal marks sign-in and
     * deployment problems that off checks.
     */
    class MatteError(msg: String, val status: Int, val fatal: Boolean) : Exception(msg)

    /** Id of the last job started on the server. */
    @Volatile var startedJobId: String? = null
        /**
         * In this class only startJob writes it, from an IO thread; the field is volatile so
         * readers on other threads see the newest id.
         */
        internal set

    /** Overall progress (0..1) for a stage; -1 while waiting to retry. */
    fun overall(s: Stage): Float = when (s) {
        is Stage.Preparing -> s.frac * 0.1f
        is Stage.Uploading -> s.frac * 0.25f + 0.1f
        is Stage.Queued -> s.frac * 0.6f + 0.35f
        is Stage.Server -> s.frac * 0.6f + 0.35f
        is Stage.Loading -> 0.95f
        is Stage.Retrying -> -1f
    }

    /** Create a cut-out. [resume] re-attaches to a persisted job; transient failures are
     *  retried after the [RETRY_DELAYS_MS] waits. */
    suspend fun make(p: Project, resume: MatteRef? = null, onStage: (Stage) -> Unit): MatteRef =
        withContext(Dispatchers.IO) {
            // Cleared after the first transient failure, so only the first attempt can re-attach
            // to the job passed in.
            var resumeId = resume?.jobId

            // The attempts run from 0 to 3, so once is called at most four times, with waits of 20
            // s, 60 s and 180 s between calls.
            for (attempt in 0..RETRY_DELAYS_MS.size) {
                try {
                    return@withContext once(p, resumeId, onStage)
                } catch (e: MatteError) {
                    // Non-transient errors, and any error on the last attempt, escape at once. For
                    // example, a 503 answer saying "not configured" is rethrown on attempt 0.
                    if (!isTransient(e.status, e.message ?: "") || attempt >= RETRY_DELAYS_MS.size) throw e
                    // A failed wait cancels the job server-side, so the next attempt starts fresh.
                    resumeId = null
                }
                // This is reached only after a transient failure on attempts 0 to 2, so the index
                // is always inside the array.
                val wait = RETRY_DELAYS_MS[attempt]
                onStage(Stage.Retrying((wait / 1000).toInt()))
                delay(wait)
            }
            throw MatteError("The cut-out is still not ready on our server.", 0, false)
        }

    /**
     * Runs one pass of the pipeline; its only retries are the per-request ones inside upload,
     * waitForJob and download.
     */
    internal suspend fun once(p: Project, resumeId: String?, onStage: (Stage) -> Unit): MatteRef {
        // The source file's folder is the project folder and holds both the proxy and the
        // downloaded pack.
        val proj = File(p.sourcePath).parentFile!!
        // Cancellation is rethrown unchanged so the coroutine still stops, and every other token
        // failure becomes a MatteError.
        val token = try { auth.accessToken() } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // A refresh that could not reach the server is a network failure, so it is retried.
            if (e is AuthException && e.transient) throw MatteError("network: ${e.message}", 0, false)
            // Every other token failure is fatal with status 401, which off treats as a reason to
            // disable the action.
            throw MatteError("not signed in", 401, true)
        }

        var jobId: String
        var etaS: Int? = null

        if (resumeId != null) {
            // Re-attach to the existing job; nothing to upload.
            jobId = resumeId
        } else {
            // A non-empty proxy left by an earlier attempt is reused, so a retry after an upload
            // or server failure skips the render.
            val proxy = File(proj, "matte_proxy.mp4")
            if (!proxy.exists() || proxy.length() == 0L) {
                makeProxy(p, proxy) { onStage(Stage.Preparing(it)) }
            }
            onStage(Stage.Uploading(0f))
            val videoKey = upload(proxy, token) { onStage(Stage.Uploading(it)) }
            // The job is started from the uploaded object key, and startJob also records the new
            // id in startedJobId.
            val started = startJob(videoKey, p.durationMs, token)
            jobId = started.first
            etaS = started.second
        }

        onStage(Stage.Server(0f, etaS))
        // Any throwable from the wait, cancellation included, sends a delete for the job before
        // the same error is rethrown.
        try {
            waitForJob(jobId, token, etaS, onStage)
        } catch (e: Throwable) {
            // Cancel the job server-side in the background before rethrowing.
            val j = jobId
            // A plain thread lets the delete run even when this coroutine has been cancelled, and
            // runCatching drops any failure of the delete itself.
            Thread { runCatching {
                Net.http.newCall(Request.Builder().url("https://matte.example/api/matte/jobs/$j")
                    .header("Authorization", "Bearer $token").delete().build()).execute().close()
            } }.start()
            throw e
        }

        onStage(Stage.Loading())
        val out = File(proj, "masks.pack")
        // download reports its waits in seconds, and these appear as the Loading stage's ETA.
        download("/api/matte/jobs/$jobId/masks.pack", token, out) { onStage(Stage.Loading(it)) }
        // The proxy is removed only once the pack is on disk, so a failed download leaves the
        // proxy for the next attempt.
        File(proj, "matte_proxy.mp4").delete()
        return MatteRef(jobId, out.absolutePath, System.currentTimeMillis())
    }

    // ---- Proxy render (on-device) ----

    private suspend fun makeProxy(p: Project, out: File, onFrac: (Float) -> Unit) {
        val (w, h) = proxySize(p.width, p.height)
        val fpsM = maskFps(p.durationMs)
        val local = LocalExporter(context)
        // For a 2-minute clip at 30 fps the mask rate is 15, and 15 < 29.5, so the proxy is
        // written at 15 fps. A 15 fps source of the same length keeps its own rate, because 15 is
        // not below 14.5. The exporter's progress is divided by 100 to give a 0..1 fraction.
        local.export(
            LocalExporter.Request(
                source = Uri.fromFile(File(p.sourcePath)),
                output = out,
                width = w, height = h,
                videoBitrate = 1_500_000,
                // Resample to the mask rate only when the source rate is unknown or higher.
                frameRate = if (p.fps <= 0f || fpsM < p.fps - 0.5f) fpsM else null,
                sourceFrameRate = p.fps,
                tuning = LocalExporter.Tuning.DEFAULT,
            ),
            onProgress = { onFrac(it / 100f) },
        )
    }

    /** ≤540 long side, even dims. */
    private fun proxySize(w: Int, h: Int): Pair<Int, Int> {
        // The scale is capped at 1 so smaller videos are never enlarged, and the long side is
        // floored at 1 so a zero size does not divide by zero.
        val s = minOf(1f, PROXY_LONG_SIDE.toFloat() / maxOf(w, h).coerceAtLeast(1))
        // Rounds to the nearest even value, never below 2, so a 0x0 size comes out as 2x2.
        fun even(v: Float) = maxOf(2, Math.round(v / 2f) * 2)
        // For 1920x1080 the scale is 540/1920 = 0.28125, giving 540 and 303.75; the even rounding
        // turns these into 540x304.
        return even(w * s) to even(h * s)
    }

    // ---- Upload ----

    private suspend fun upload(f: File, token: String, onFrac: (Float) -> Unit): String = coroutineScope {
        // The create call returns the object key and an upload id, and both must be repeated in
        // the sign and complete calls.
        val start = post("/api/upload-multipart", buildJsonObject {
            put("action", "create"); put("ext", "mp4")
            put("contentType", "video/mp4"); put("scope", "matte")
        }, token)
        val key = start["key"]!!.jsonPrimitive.content
        val uploadId = start["uploadId"]!!.jsonPrimitive.content
        // This is a ceiling division into 8 MiB parts. A 20 MiB file gives 3 parts, the last one 4
        // MiB, and an empty file still asks for one part.
        val nParts = ((f.length() + PART_BYTES - 1) / PART_BYTES).toInt().coerceAtLeast(1)

        val signed = post("/api/upload-multipart", buildJsonObject {
            put("action", "sign"); put("key", key); put("uploadId", uploadId); put("parts", nParts)
        }, token)
        // The position of each signed URL in this list selects the byte range its part sends.
        val urls = signed["urls"]!!.jsonArray.map { it.jsonPrimitive.content }

        // Up to 4 parts upload at once.
        val sem = Semaphore(4)
        // Each async writes only its own slot. The sum of all slots over the file length gives the
        // Uploading fraction.
        val partBytes = LongArray(nParts)
        urls.mapIndexed { index, url ->
            async {
                // The permit is held through a part's retry and its 3 s wait, so a failing part
                // keeps its slot meanwhile.
                sem.withPermit {
                    val start = (index * PART_BYTES)
                    // The last part takes only the bytes that remain after the full parts.
                    val size = minOf(PART_BYTES, f.length() - start)
                    var failures = 0
                    while (true) {
                        try {
                            // The body reopens the file on every write, so a retried request reads
                            // the same byte range again from the start.
                            val body = object : RequestBody() {
                                override fun contentType() = "video/mp4".toMediaType()
                                override fun contentLength() = size
                                override fun writeTo(sink: BufferedSink) {
                                    RandomAccessFile(f, "r").use { raf ->
                                        raf.seek(start); var left = size
                                        val buf = ByteArray(64 * 1024)
                                        while (left > 0) {
                                            val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                                            if (n <= 0) break
                                            sink.write(buf, 0, n); left -= n
                                            partBytes[index] += n
                                            onFrac(partBytes.sum().toFloat() / f.length())
                                        }
                                    }
                                }
                            }
                            // The signed URL path is appended to the service host, and the request
                            // carries no bearer token.
                            val req = Request.Builder().url("https://matte.example$url")
                                .put(body).build()
                            Net.http.newCall(req).execute().use {
                                if (!it.isSuccessful) throw IOException("part ${it.code}")
                            }
                            break
                        } catch (e: Exception) {
                            // The part's counter is reset so the shown progress drops back before
                            // the part is sent again.
                            failures++
                            partBytes[index] = 0
                            // Each part gets two tries. A second failure escapes, and
                            // coroutineScope then cancels the other parts and fails the whole
                            // upload.
                            if (failures >= 2) throw e
                            delay(3_000)
                        }
                    }
                }
            }
        }.awaitAll()

        // The complete call's answer is not read; only a failing call matters here, because it
        // throws.
        post("/api/upload-multipart", buildJsonObject {
            put("action", "complete"); put("key", key); put("uploadId", uploadId)
        }, token)
        key
    }

    // ---- Job creation + polling ----

    private fun startJob(videoKey: String, durationMs: Long, token: String): Pair<String, Int?> {
        val j = post("/api/matte/jobs", buildJsonObject {
            put("videoKey", videoKey); put("durationMs", durationMs)
            put("proxied", true); put("lengthMs", 0)
        }, token)
        val id = j["id"]!!.jsonPrimitive.content
        startedJobId = id
        // The ETA may arrive as any JSON number. It is truncated to whole seconds and is null when
        // it is missing or not numeric.
        return id to j["etaS"]?.jsonPrimitive?.doubleOrNull?.toInt()
    }

    /**
     * Returns only on "done". It throws on a terminal failure status, on a vanished job, or after
     * repeated failed polls.
     */
    private suspend fun waitForJob(id: String, token: String, postEta: Int?, onStage: (Stage) -> Unit) {
        val started = System.currentTimeMillis()
        // lastProg keeps the shown progress from going backward. lastAt and anchorProg hold the
        // time and progress of the first running sample, which the rate is measured from.
        var lastProg = 0f; var lastAt = 0L; var anchorProg = 0f
        var failures = 0
        while (true) {
            val j = try {
                get("/api/matte/jobs/$id", token)
            } catch (e: MatteError) {
                // A 404 becomes "job-gone", which isTransient accepts, so make starts over with a
                // fresh upload.
                if (e.status == 404) throw MatteError("job-gone", 404, false)
                // Eight failed polls in a row, 3 s apart, end the wait; any good answer resets the
                // count.
                if (++failures >= 8) throw e
                delay(3_000); continue
            } catch (e: IOException) {
                if (++failures >= 8) throw MatteError("network: ${e.message}", 0, false)
                delay(3_000); continue
            }
            failures = 0
            val status = j["status"]?.jsonPrimitive?.contentOrNull
            val prog = j["progress"]?.jsonPrimitive?.doubleOrNull?.toFloat() ?: 0f
            // Capped at 0.99 so the server phase never shows as complete before the download.
            val frac = prog.coerceIn(0f, 0.99f)
            lastProg = maxOf(lastProg, frac)

            // ETA from the progress rate since the first running sample, else the server's estimate.
            val now = System.currentTimeMillis()
            // The anchor is set once, at the first running sample above 2 %, and stays fixed
            // afterwards.
            if (lastAt == 0L && status == "running" && frac > 0.02f) {
                anchorProg = frac; lastAt = now
            }
            val eta = when {
                // With an anchor of 0.10 and a reading of 0.30 ten seconds later, r = 0.02 per
                // second, and (0.99 - 0.30) / 0.02 + 3 = 37.5, which rounds to 38 s.
                lastAt != 0L && frac > anchorProg + 0.02f && now > lastAt -> {
                    val r = (frac - anchorProg) / ((now - lastAt) / 1000f)
                    maxOf(1, Math.round(maxOf(0f, 0.99f - frac) / r + 3f))
                }
                else -> j["etaS"]?.jsonPrimitive?.doubleOrNull?.toInt() ?: postEta
            }

            when (status) {
                "done" -> return
                "failed", "error", "cancelled" -> {
                    // Text containing "called off" gets status 503, which isTransient retries;
                    // other failures get 500, which is retried only when the text mentions
                    // network-like words. fatal is set only for "too long", "cancelled" or "not a
                    // readable".
                    val msg = j["error"]?.jsonPrimitive?.contentOrNull ?: "The cut-out could not be made."
                    throw MatteError(
                        msg, if (msg.contains("called off")) 503 else 500,
                        Regex("too long|cancelled|not a readable").containsMatchIn(msg)
                    )
                }
                "queued" -> onStage(Stage.Queued(lastProg, eta))
                else -> onStage(Stage.Server(lastProg, eta))
            }

            // Poll less often as the job ages, quickly when it is close to done.
            val elapsed = System.currentTimeMillis() - started
            // At 2 minutes with progress at 0.5 the next poll comes in 3 s; at 0.9 or more it
            // comes in 600 ms, whatever the job's age.
            val interval = when {
                frac >= 0.9f -> 600L
                elapsed < 60_000L -> 1_000L
                elapsed < 180_000L -> 3_000L
                else -> 10_000L
            }
            delay(interval)
        }
    }

    // ---- HTTP ----

    private fun post(path: String, body: JsonObject, token: String) =
        call(Request.Builder().url("https://matte.example$path")
            .header("Authorization", "Bearer $token")
            .post(body.toString().toRequestBody(JSON)).build())

    /**
     * no-store asks that each poll get a fresh answer rather than a cached one.
     */
    private fun get(path: String, token: String) =
        call(Request.Builder().url("https://matte.example$path")
            .header("Authorization", "Bearer $token")
            .header("Cache-Control", "no-store").get().build())

    /**
     * All JSON requests pass through here, and every failure becomes a MatteError.
     */
    private fun call(req: Request): JsonObject {
        val resp = try { Net.http.newCall(req).execute() }
            catch (e: IOException) { throw MatteError("network: ${e.message}", 0, false) }
        resp.use {
            // The body is read in full before parsing, and an empty or non-object body leaves json
            // null.
            val text = it.body?.string().orEmpty()
            val json = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()
            // The message comes from the body's error field, or is a generic text with the code. A
            // 413, or a 503 whose text says "not configured" in any case, is fatal.
            if (!it.isSuccessful) {
                Log.w(TAG, "${req.url.encodedPath} -> ${it.code} ${text.take(160)}")
                val msg = json?.get("error")?.jsonPrimitive?.contentOrNull
                    ?: "The cut-out service did not answer (${it.code})."
                // Deployment problems are fatal rather than retried.
                val deploy = it.code == 413 || (it.code == 503 && msg.contains("not configured", true))
                throw MatteError(msg, it.code, deploy)
            }
            // A successful answer that is not a JSON object fails as non-fatal with the success
            // code, which isTransient does not count as transient.
            return json ?: throw MatteError("The cut-out service sent an unreadable answer.", it.code, false)
        }
    }

    /** Download the finished cut-out, trying up to 4 times with waits in between. */
    private suspend fun download(path: String, token: String, out: File, onWait: (Int) -> Unit) {
        var lastErr: Exception? = null
        // There are four tries, and the final 0 means no wait follows the last failure.
        val waits = longArrayOf(3_000, 8_000, 20_000, 0)
        for (i in waits.indices) {
            try {
                val req = Request.Builder().url("https://matte.example$path")
                    .header("Authorization", "Bearer $token").get().build()
                Net.http.newCall(req).execute().use { r ->
                    if (!r.isSuccessful) throw IllegalStateException("The cut-out could not be fetched (${r.code}).")
                    // Writing to a .part file and renaming it keeps a half-written pack off the
                    // final path.
                    val tmp = File(out.parentFile, out.name + ".part")
                    tmp.outputStream().use { o -> r.body!!.byteStream().copyTo(o) }
                    // When the first rename fails, any existing pack is deleted and the rename is
                    // tried once more.
                    if (!tmp.renameTo(out)) { out.delete(); tmp.renameTo(out) }
                    return
                }
            } catch (e: Exception) { lastErr = e }
            if (waits[i] > 0) { onWait((waits[i] / 1000).toInt()); delay(waits[i]) }
        }
        // After four failures the error is reported with status 0 and "network" in its text, which
        // isTransient accepts.
        throw MatteError("network: ${lastErr?.message ?: "the cut-out could not be fetched"}", 0, false)
    }

    companion object {
        const val MAX_CLIP_MS = 20 * 60 * 1000L
        /**
         * These are the waits before make's second, third and fourth attempts.
         */
        val RETRY_DELAYS_MS = longArrayOf(20_000, 60_000, 180_000)
        private const val PART_BYTES = 8L * 1024 * 1024
        private const val PROXY_LONG_SIDE = 540
        private val JSON = "application/json".toMediaType()
        private const val TAG = "RentaroMatte"

        /** Mask fps by clip length: ≤60 s→30, ≤5 min→15, ≤10 min→12, else 10. */
        fun maskFps(durationMs: Long): Int = when {
            // A 90 s clip gets 15 fps, and a clip of exactly 60 000 ms still gets 30, because the
            // bounds are inclusive.
            durationMs <= 60_000L -> 30
            durationMs <= 300_000L -> 15
            durationMs <= 600_000L -> 12
            else -> 10
        }

        /** Whether the error is worth retrying; a "not configured" answer never is. */
        fun isTransient(status: Int, message: String): Boolean = when {
            // Status 0 covers errors with no usable answer. A 429 is retried, while a 503 whose
            // text says "Not configured" is not.
            status == 0 || status in listOf(429, 502, 503, 504) ->
                !Regex("not configured", RegexOption.IGNORE_CASE).containsMatchIn(message)
            // A 404 counts as transient only when it names a vanished job.
            status == 404 -> Regex("job-gone|no such job", RegexOption.IGNORE_CASE).containsMatchIn(message)
            else -> Regex("network|fetch|timeout|ECONN|aborted by the server", RegexOption.IGNORE_CASE)
                .containsMatchIn(message)
        }

        /**
         * Turns raw error text into a message for the user. The checks run in order, so text
         * containing both "too large" and "too long" gets the size message; lowercasing first lets
         * the case-sensitive regexes match any case.
         */
        fun reason(raw: String?): String {
            val s = (raw ?: "").lowercase()
            return when {
                s.contains("too large") -> "This clip is too large to send for a cut-out."
                s.contains("too long") -> "This clip is too long for a cut-out."
                Regex("network|fetch|timeout|offline").containsMatchIn(s) -> "The connection dropped while it was being made."
                Regex("not a readable|cannot read|unreadable").containsMatchIn(s) -> "The clip could not be read for a cut-out."
                else -> "Our server could not finish it."
            }
        }

        /** Whether this error should disable the cut-out action. */
        fun off(e: Throwable): Boolean = e is MatteError && e.fatal &&
            (e.status == 503 || e.status == 401)
    }
}
