/*
 * Uploads the content behind a Uri to the upload API as numbered parts and returns the object key,
 * keeping resume state in SharedPreferences so a later call with the same file can skip parts the
 * server already holds. A call fingerprints the file and reads any saved state. A finished upload
 * is returned at once if the remote object still matches. Otherwise the call reuses an unfinished
 * upload's parts or creates a new upload, signs part URLs, and streams the missing parts from two
 * coroutines. It then completes the upload and saves it as done. The lanes share part-progress
 * arrays under one lock and the signed URL list under a mutex, and every API call goes through one
 * retrying JSON helper.
 */
package com.rentaro.app.data.upload

import android.content.Context
import android.net.Uri
import com.rentaro.app.data.Net
import com.rentaro.core.upload.UploadRules
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink

/**
 * Resumable multipart upload through the upload API. Resume state is kept in
 * SharedPreferences, keyed by a fingerprint of the file.
 */
class MultipartUpload(
    internal val context: Context,
    private val token: suspend () -> String
) {
    /** Upload failure carrying a user-facing message from UploadRules. */
    class Failed(message: String) : Exception(message)

    /**
     * Holds one JSON entry per fingerprint under keys prefixed "rentaro.upload.v1."; write prunes
     * expired or unreadable entries from it.
     */
    private val prefs = context.getSharedPreferences("rentaro_uploads", Context.MODE_PRIVATE)

    /**
     * Runs on the IO dispatcher; onProgress only rises, stays at or below 0.99 while parts are
     * sent, and reaches 1 only when the result is ready.
     */
    suspend fun upload(uri: Uri, size: Long, ext: String, contentType: String,
                       onProgress: (Float) -> Unit): String = withContext(Dispatchers.IO) {
        /**
         * The token is fetched once and reused for every API call and re-sign made by this upload.
         */
        val tok = token()
        // Local fingerprint is only an offline-resume hint. If it cannot be computed,
        // a new upload is created.
        val memo = runCatching { fingerprint(uri, size) }.getOrNull()
        /**
         * The fingerprint starts with the byte size, so a changed length gives a new key even if
         * the sampled bytes match.
         */
        val stateKey = memo?.let { "rentaro.upload.v1.uploads.$it" }
        var saved = stateKey?.let { read(it) }
        val now = System.currentTimeMillis()

        // A finished upload only short-circuits if the completed object is still present.
        if (stateKey != null && saved?.done == true) {
            // The head check runs only when UploadRules.reusable accepts the saved state; the
            // object counts as present only if the reply says exists is true and gives exactly the
            // expected size.
            if (UploadRules.reusable(saved, size, now)) {
                val exists = runCatching {
                    api(tok, "head", buildJsonObject { put("key", saved!!.key) })
                }.getOrNull()
                if (exists != null && (exists["exists"] as? JsonPrimitive)?.booleanOrNull == true &&
                    (exists["size"] as? JsonPrimitive)?.longOrNull == size) {
                    onProgress(1f); return@withContext saved!!.key
                }
            }
            // Reached when the state is not reusable, head failed, or the size differs; clearing
            // saved also stops the resume branch below from using this entry.
            prefs.edit().remove(stateKey).apply()  // remote object is gone or stale
            saved = null
        }

        /**
         * A saved part size is kept so part boundaries match parts already on the server;
         * otherwise UploadRules chooses one for this size.
         */
        val partSize = saved?.partSize ?: UploadRules.partSize(size)
        val count = UploadRules.partCount(size, partSize)
        /**
         * Both arrays use zero-based part indexes, while the server numbers parts from 1.
         */
        val stored = BooleanArray(count)
        val partBytes = LongArray(count)
        var key: String? = null
        var uploadId: String? = null
        // Resume: keep the parts the server already holds at their expected size.
        if (stateKey != null && UploadRules.resumable(saved, size, now)) {
            runCatching {
                val existing = saved!!
                val data = api(tok, "list", buildJsonObject {
                    put("key", existing.key); put("uploadId", existing.uploadId)
                })
                // A missing or non-array parts field is treated as no parts on the server.
                for (case in (data["parts"] as? JsonArray) ?: JsonArray(emptyList())) {
                    val part = case as? JsonObject ?: continue
                    val n = (part["n"] as? JsonPrimitive)?.intOrNull ?: 0
                    // A missing n becomes 0 and maps to index -1, so it is skipped; with count 4,
                    // n 5 maps to index 4 and is skipped too.
                    if (n - 1 !in 0 until count) continue
                    val actual = (part["size"] as? JsonPrimitive)?.longOrNull
                    val expected = UploadRules.sizeOf(n - 1, size, partSize)
                    // A part whose listed size differs from the expected slice size stays unmarked
                    // and is sent again.
                    if (actual == expected) { stored[n - 1] = true; partBytes[n - 1] = expected }
                }
                // Key and uploadId are set only after the list succeeds; on a failure other than
                // cancellation the entry is removed and a new upload is created below.
                key = existing.key; uploadId = existing.uploadId
            }.onFailure { if (it is CancellationException) throw it; prefs.edit().remove(stateKey).apply() }
        }
        if (key == null || uploadId == null) {
            val created = api(tok, "create", buildJsonObject {
                put("ext", ext); put("contentType", contentType)
            })
            val k = (created["key"] as? JsonPrimitive)?.contentOrNull
                ?: throw Failed(UploadRules.message(500, "create"))
            val id = (created["uploadId"] as? JsonPrimitive)?.contentOrNull
                ?: throw Failed(UploadRules.message(500, "create"))
            key = k; uploadId = id
            // Saved with done false and the uploadId so an interrupted run can resume these parts
            // later.
            if (stateKey != null) write(stateKey, UploadRules.Saved(
                k, id, partSize, size, false, System.currentTimeMillis()))
        }
        val objectKey = key!!
        val objectUploadId = uploadId!!

        /**
         * The lock guards partBytes, stored and the progress high-water mark, which both lanes
         * update.
         */
        val lock = Any()
        val progress = FloatArray(1)
        fun report() {
            synchronized(lock) {
                // Example: 7.5 MB of a 10 MB file sent gives 0.75; maxOf keeps a zero-byte file
                // from dividing by zero.
                val p = minOf(0.99f, partBytes.sum().toFloat() / maxOf(1L, size))
                if (p > progress[0]) { progress[0] = p; onProgress(p) }
            }
        }
        /**
         * When every part is already stored, no URLs are signed; the work list is then empty and
         * nothing indexes urls.
         */
        var urls = if (stored.count { it } >= count) emptyList<String>()
                   else sign(tok, objectKey, objectUploadId, count)
        report()

        /**
         * Epoch counts re-signs so that two lanes hitting rejected URLs at the same time re-sign
         * only once.
         */
        var epoch = 0
        val signMutex = Mutex()
        try {
            val work = (0 until count).filter { !stored[it] }
            var cursor = 0
            val cursorLock = Any()
            // Two lanes take part indexes from a shared cursor until the work list is drained.
            coroutineScope {
                repeat(2) {
                    launch {
                        while (true) {
                            val index = synchronized(cursorLock) {
                                if (cursor < work.size) work[cursor++] else null
                            } ?: break
                            // The offset is a Long product because partSize is a Long, so large
                            // files do not overflow an Int.
                            val offset = index * partSize
                            val length = UploadRules.sizeOf(index, size, partSize)
                            var attempt = 0
                            var seen = epoch
                            while (true) {
                                val status = put(urls[index], uri, offset, length) { sent ->
                                    synchronized(lock) { partBytes[index] = sent }
                                    report()
                                }
                                if (status in 200..299) break
                                // A failed attempt's partial bytes are dropped from the sum;
                                // report never lowers the shown progress.
                                synchronized(lock) { partBytes[index] = 0L }
                                // Each part gets five attempts; this IOException ends both lanes
                                // and becomes a Failed with the interrupted message below.
                                if (++attempt >= 5) throw IOException("Part ${index + 1} failed with HTTP $status")
                                // A status that UploadRules.retryable accepts backs off and tries
                                // the same URL again; any other status, including a local error
                                // reported as 0 if not retryable, re-signs.
                                if (UploadRules.retryable(status)) {
                                    delay(UploadRules.backoffMs(attempt - 1, Math.random()))
                                } else {
                                    // A rejected URL may have expired; one lane re-signs for all.
                                    signMutex.withLock {
                                        // Example: both lanes fail while epoch is 0; the first
                                        // re-signs and sets epoch to 1, the second sees 1 differs
                                        // from its seen value 0, skips signing and adopts 1.
                                        if (epoch == seen) {
                                            urls = sign(tok, objectKey, objectUploadId, count); epoch++
                                        }
                                        seen = epoch
                                    }
                                }
                            }
                            // Stored is read by storedFraction when an exception ends the upload
                            // early.
                            synchronized(lock) { stored[index] = true }
                        }
                    }
                }
            }

            // Complete runs only after coroutineScope has waited for both lanes; a lane's
            // exception cancels the other one and skips this step.
            api(tok, "complete", buildJsonObject { put("key", objectKey); put("uploadId", objectUploadId) })
            onProgress(1f)
            // The done state drops the uploadId, since only the head check uses a finished entry.
            if (stateKey != null) write(stateKey, UploadRules.Saved(
                objectKey, null, partSize, size, true, System.currentTimeMillis()))
            objectKey
        } catch (e: Failed) { throw e
        } catch (e: CancellationException) {
            // Cancellation is not a network failure.
            throw e
        } catch (e: Exception) {
            // Network failure is not user error. The saved resume state is kept.
            throw Failed(UploadRules.interrupted(storedFraction(stored, size, partSize)))
        }
    }

    /** Requests presigned PUT URLs for all parts. */
    internal suspend fun sign(tok: String, key: String, uploadId: String, parts: Int): List<String> {
        // The returned URLs are indexed by zero-based part index in upload.
        val data = api(tok, "sign", buildJsonObject {
            put("key", key); put("uploadId", uploadId); put("parts", parts)
        })
        return (data["urls"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            ?: throw Failed(UploadRules.message(500, "sign"))
    }

    /**
     * Only whole stored parts count, not partial bytes; for example, 2 of 4 equal parts of an 8 MB
     * file give 0.5.
     */
    internal fun storedFraction(stored: BooleanArray, size: Long, partSize: Long): Double =
        stored.indices.filter { stored[it] }.sumOf { UploadRules.sizeOf(it, size, partSize) }.toDouble() / maxOf(1L, size)

    /** One streaming PUT; returns HTTP status or 0 on error. */
    internal fun put(url: String, uri: Uri, offset: Long, length: Long,
                    onBytes: (Long) -> Unit): Int {
        // Streaming body: sends one slice of the source and reports bytes sent so far.
        val body = object : RequestBody() {
            override fun contentType(): MediaType? = "application/octet-stream".toMediaTypeOrNull()
            override fun contentLength(): Long = length
            override fun writeTo(sink: BufferedSink) {
                // The source is reopened and skipped to the offset on each writeTo call, so a
                // repeated write sends the same slice again.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    var toSkip = offset
                    // The skip call may skip fewer bytes than asked, so it loops; a zero or
                    // negative result means the source is shorter than the offset.
                    while (toSkip > 0) {
                        val skipped = input.skip(toSkip)
                        if (skipped <= 0) throw IOException("Source ended before the part offset")
                        toSkip -= skipped
                    }
                    val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                    var sent = 0L
                    while (sent < length) {
                        // Reads never pass the slice end; with an 8192-byte buffer and length
                        // 10000, the reads ask for 8192 and then 1808 bytes.
                        val n = input.read(buf, 0, minOf(buf.size.toLong(), length - sent).toInt())
                        if (n < 0) break
                        sink.write(buf, 0, n)
                        sent += n
                        onBytes(sent)
                    }
                    // A short source throws here, which put turns into status 0.
                    if (sent != length) throw IOException("Source ended before the part was sent")
                } ?: throw IOException("Source cannot be opened")
            }
        }
        // Any exception, including a failed body write, yields 0, which the caller treats as a
        // failed attempt.
        return runCatching {
            Net.http.newCall(Request.Builder().url(url).put(body).build()).execute().use { it.code }
        }.getOrDefault(0)
    }

    /** API helper: JSON request with bounded retry/backoff from UploadRules. */
    private suspend fun api(tok: String, action: String, payload: JsonObject): JsonObject {
        var attempt = 0
        while (true) {
            val (status, text) = runCatching {
                // The action name is merged into the caller's payload, and it overrides any action
                // key already in the payload.
                val body = JsonObject(payload + ("action" to JsonPrimitive(action)))
                val req = Request.Builder().url("https://uploads.example/api/upload-multipart")
                    .header("Authorization", "Bearer $tok")
                    .post(body.toString().toRequestBody("application/json".toMediaTypeOrNull()))
                    .build()
                // The body is read inside use so the response is closed after its text is taken;
                // transport errors map to status 0 with empty text.
                Net.http.newCall(req).execute().use { it.code to (it.body?.string() ?: "") }
            }.getOrDefault(0 to "")
            // A 2xx reply with a body that cannot be parsed gives an empty object, which callers
            // handle as missing fields.
            if (status in 200..299) return runCatching { Net.json.parseToJsonElement(text).jsonObject }
                .getOrDefault(JsonObject(emptyMap()))
            // At most five requests are made, with backoff indexes 0 to 3 between them.
            if (UploadRules.retryable(status) && attempt + 1 < 5) {
                delay(UploadRules.backoffMs(attempt, Math.random()))
                attempt++
                continue
            }
            // A non-retryable status or the last failed retry becomes a Failed with UploadRules'
            // message for that status and action.
            throw Failed(UploadRules.message(status, action))
        }
    }

    /** SHA-256 over the slices from UploadRules.sliceStarts; null if the file cannot be opened. */
    private fun fingerprint(uri: Uri, size: Long): String? {
        // The digest covers only the slices starting at UploadRules.sliceStarts, so files that
        // differ only outside those slices give the same fingerprint.
        val digest = MessageDigest.getInstance("SHA-256")
        context.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
            FileInputStream(pfd.fileDescriptor).use { input ->
                val ch = input.channel
                for (at in UploadRules.sliceStarts(size)) {
                    ch.position(at)
                    // Files up to 512 KiB read the full size at each start; larger files read 64
                    // KiB per start, and a read stops early at end of file.
                    val amt = if (size <= 524288L) size.toInt() else 65536
                    val buf = ByteArray(amt)
                    var read = 0
                    while (read < amt) { val n = input.read(buf, read, amt - read); if (n < 0) break; read += n }
                    digest.update(buf, 0, read)
                }
            }
        } ?: return null
        // Keeps the first 16 digest bytes as 32 hex characters, so the result reads "<size>-<32
        // hex>".
        val hex = digest.digest().take(16).joinToString("") { "%02x".format(it) }
        return "${size}-$hex"
    }

    /** Reads saved resume state; null if missing or malformed. */
    private fun read(k: String): UploadRules.Saved? = runCatching {
        // A missing entry returns null at once; a missing required field or a non-number throws
        // inside runCatching and also yields null.
        val obj = Net.json.parseToJsonElement(prefs.getString(k, null) ?: return null).jsonObject
        UploadRules.Saved(
            (obj["key"] as JsonPrimitive).content,
            (obj["uploadId"] as? JsonPrimitive)?.contentOrNull,
            (obj["partSize"] as JsonPrimitive).longOrNull!!,
            (obj["size"] as JsonPrimitive).longOrNull!!,
            (obj["done"] as? JsonPrimitive)?.booleanOrNull == true,
            (obj["at"] as JsonPrimitive).longOrNull!!)
    }.getOrNull()

    /**
     * Pruning and the new entry share one editor, so they are applied together.
     */
    private fun write(k: String, s: UploadRules.Saved) {
        val ed = prefs.edit(); val now = System.currentTimeMillis()
        // Keep this local store bounded and expire stale entries after six days.
        for (entry in prefs.all.keys.filter { it.startsWith("rentaro.upload.v1.") }) {
            val saved = read(entry)
            // 518400000 ms is six days; entries that cannot be read are removed as well.
            if (saved == null || now - saved.at > 518400000L) ed.remove(entry)
        }
        val obj = buildJsonObject {
            put("key", s.key); s.uploadId?.let { put("uploadId", it) }
            put("partSize", s.partSize); put("size", s.size); put("done", s.done); put("at", s.at)
        }
        // The apply call writes in the background, so the change is visible in prefs at once but
        // may not yet be on disk.
        ed.putString(k, obj.toString()).apply()
    }
}
