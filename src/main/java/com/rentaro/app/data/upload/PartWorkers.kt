/*
 * Uploads a list of part indexes concurrently, with each lane pulling the next index from a shared
 * cursor, retrying failed parts with backoff and freshly signed URLs, and publishing combined
 * progress. Per-part state lives in the stored and loaded arrays indexed by part number, while the
 * counters sit in Ref holders updated under pick and the shown fraction is guarded by lock.
 * uploadParts returns once every lane finds the list used up, or throws when a lane fails.
 */
package com.rentaro.app.data.upload

import android.net.Uri
import com.rentaro.core.upload.UploadRules
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class PartWorkers(
    private val upload: MultipartUpload,
    private val uri: Uri,
    private val partSize: Long,
    private val size: Long,
    private val n: Int,
    private val todo: List<Int>,
    private val urls: Ref.ObjectRef<List<String>>,
    private val stored: BooleanArray,
    private val loaded: LongArray,
    private val failures: Ref.IntRef,
    private val finished: Ref.IntRef,
    private val shown: Ref.FloatRef,
    private val lock: Any,
    private val pick: Any,
    private val signLock: Mutex,
    private val onProgress: (Float) -> Unit,
    private val token: String,
    private val key: String,
    private val id: String,
    private val nextIndex: Ref.IntRef,
) {
    suspend fun CoroutineScope.uploadParts() {
        // At most four lanes start, and fewer when fewer parts are listed, so two parts give two
        // lanes.
        val jobs = List(minOf(4, todo.size)) { lane ->
            async {
                while (isActive) {
                    val i = synchronized(pick) {
                        // Taking the index under pick hands each part to exactly one lane, and -1
                        // means the list is used up.
                        if (nextIndex.element < todo.size) todo[nextIndex.element++] else -1
                    }
                    if (i < 0) return@async
                    // Lanes whose number is not below the limit UploadRules.concurrency gives for
                    // the current failure count wait in 250 ms steps.
                    while (synchronized(pick) { lane >= UploadRules.concurrency(failures.element) }) {
                        delay(250)
                    }
                    // Each part retries on its own (re-signing the URLs before every retry)
                    // and only repeated failures without progress fail the export.
                    var attempt = 0
                    var forceResign = false
                    var doneFinished = finished.element
                    while (true) {
                        if (forceResign) {
                            // runCatching keeps the old URLs if signing fails.
                            signLock.withLock { runCatching { urls.element = upload.sign(token, key, id, n) } }
                        }
                        loaded[i] = 0L
                        // Part i starts at i times partSize, so with 5 MiB parts, part 2 starts at
                        // 10 MiB.
                        val code = upload.put(urls.element[i], uri, i.toLong() * partSize, UploadRules.sizeOf(i, size, partSize)) { b ->
                            loaded[i] = b
                            reportProgress()
                        }
                        if (code in 200..399) {
                            stored[i] = true
                            loaded[i] = UploadRules.sizeOf(i, size, partSize)
                            reportProgress()
                            synchronized(pick) { finished.element++ }
                            break
                        }
                        loaded[i] = 0L
                        if (code != 0 && !UploadRules.partRetryable(code)) {
                            throw MultipartUpload.Failed("Couldn’t upload your video (part ${i + 1}: $code). Please try the export again.")
                        }
                        synchronized(pick) { failures.element++ }
                        // The attempt count restarts whenever another part has finished since the
                        // last failure, so eight failures in a row fail the export only when no
                        // part completes meanwhile.
                        if (finished.element != doneFinished) { doneFinished = finished.element; attempt = 0 }
                        attempt++
                        if (attempt >= 8) {
                            throw MultipartUpload.Failed(UploadRules.interrupted(upload.storedFraction(stored, size, partSize)))
                        }
                        val backoff = UploadRules.backoffMs(minOf(attempt - 1, 4), Math.random())
                        delay(backoff)
                        forceResign = true
                    }
                }
            }
        }
        jobs.awaitAll()
    }

    /** Publishes the overall fraction of bytes sent so far. */
    private fun reportProgress() {
        synchronized(lock) {
            val fraction = loaded.sum().toFloat() / size
            // The shown fraction only rises, even after a failed attempt clears its loaded bytes.
            if (fraction > shown.element) {
                shown.element = fraction
                onProgress(fraction)
            }
        }
    }
}
