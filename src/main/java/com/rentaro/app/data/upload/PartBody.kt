/*
 * Streams one byte range of a content Uri into an OkHttp request body, calling back with the
 * running byte count after each chunk it writes.
 */
package com.rentaro.app.data.upload

import android.net.Uri
import java.io.FileInputStream
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/** An upload body that streams one part's byte range from its file, with progress. */
internal class PartBody(
    private val upload: MultipartUpload,
    private val uri: Uri,
    private val offset: Long,
    private val length: Long,
    private val onBytes: (Long) -> Unit,
) : RequestBody() {
    /**
     * Returning null means the body itself supplies no Content-Type.
     */
    override fun contentType(): MediaType? = null

    override fun contentLength(): Long = length

    override fun writeTo(sink: BufferedSink) {
        upload.context.contentResolver.openFileDescriptor(uri, "r")!!.use { pfd ->
            FileInputStream(pfd.fileDescriptor).use { input ->
                input.channel.position(offset)
                // Reads at most 256 KiB at a time.
                val buf = ByteArray(262144)
                var remaining = length
                var sent = 0L
                while (remaining > 0) {
                    // Each read is capped at what remains of the range, so a 300 KiB part reads
                    // 256 KiB and then 44 KiB.
                    val read = input.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
                    if (read < 0) break
                    sink.write(buf, 0, read)
                    remaining -= read
                    sent += read
                    onBytes(sent)
                }
            }
        }
    }
}
