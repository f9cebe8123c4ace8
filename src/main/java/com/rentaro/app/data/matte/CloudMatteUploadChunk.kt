/*
 * Uploads one fixed-size slice of a file under a shared semaphore, retrying that slice alone, then
 * reports overall progress from a byte-count array shared by all chunks.
 */
package com.rentaro.app.data.matte

import com.rentaro.app.data.Net
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Chunked PUT of one 8 MiB chunk: a failed chunk re-PUTs alone, then the running total is reported. */
private suspend fun uploadChunk(
    gate: Semaphore, index: Int, file: File,
    sent: LongArray, url: String, onFrac: (Float) -> Unit,
) {
    gate.withPermit {
        // Shifting by 23 multiplies by 8 MiB, so index 2 starts at byte 16,777,216.
        val offset = index.toLong() shl 23
        // The last chunk is shorter: in a 20,000,000-byte file, index 2 gets 3,222,784 bytes.
        val len = minOf(8_388_608L, file.length() - offset).toInt()
        val buf = ByteArray(len)
        RandomAccessFile(file, "r").use { it.seek(offset); it.readFully(buf) }
        var attempt = 0
        while (true) {
            val ok = runCatching {
                Net.http.newCall(
                    Request.Builder().url(url).put(buf.toRequestBody()).build()
                ).execute().use { it.isSuccessful }
            }.getOrDefault(false)
            if (ok) break
            // Four tries in all before the error reaches the caller.
            if (++attempt >= 4) throw CloudMatte.MatteError("network: the upload stopped", 0, false)
            // Linear back-off: 1 s, 2 s, 3 s.
            delay(1_000L * attempt)
        }
        // Chunks finish concurrently, so the write and the sum share one lock; storing by index
        // keeps the total exact.
        synchronized(sent) {
            sent[index] = len.toLong()
            onFrac(sent.sum() / file.length().toFloat())
        }
    }
}
