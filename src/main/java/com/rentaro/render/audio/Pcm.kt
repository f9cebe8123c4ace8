/*
 * Decodes the first audio track of a media file through MediaCodec into interleaved little-endian
 * 16-bit stereo at 48 kHz, caches that output on disk, and serves it back as a memory-mapped
 * ShortBuffer. `of` compares a `.ok` key file with the source, calls `decode` when they differ,
 * moves the scratch output into place, then maps it with `open`. `decode` either runs a
 * synchronous feed/drain loop or hands off to `decodeAsync`, depending on the shared `path`
 * setting. Both take compressed samples from MediaExtractor or from an Mp4Samples table and push
 * each decoded buffer into a Writer, which resamples to a stream or, for `decodeFloats`, collects
 * channels in memory. The companion settings and `lastTimes` are process-wide, so every decode
 * shares them.
 */
package com.rentaro.render.audio

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.BufferedOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.ConcurrentHashMap

/**
 * Decoded 48 kHz stereo 16-bit PCM, memory-mapped from its cache file.
 */
internal class Pcm private constructor(private val buf: ShortBuffer, private val raf: RandomAccessFile?) : AutoCloseable {
    /**
     * The buffer holds interleaved L,R shorts, so frames is shorts / 2; for example 9600 shorts
     * give 4800 frames, 0.1 s at 48 kHz, and an odd trailing short is ignored.
     */
    val frames: Int = buf.limit() / 2

    /**
     * Index i shl 1 is the left short of frame i; dividing by 32768 maps -32768..32767 onto
     * -1..just under 1, and i at or past frames throws from ShortBuffer.get.
     */
    fun left(i: Int): Float = buf.get(i shl 1) / 32768f
    fun right(i: Int): Float = buf.get((i shl 1) + 1) / 32768f

    /**
     * Pcm instances made for files under 4 bytes carry a null raf, so close does nothing for them.
     */
    override fun close() { raf?.close() }

    companion object {
        const val RATE = 48000
        /**
         * One monitor object per absolute cache path, so decodes of the same cache serialize while
         * different caches run in parallel; entries are never removed.
         */
        private val locks = ConcurrentHashMap<String, Any>()

        @Volatile var decoderName: String? = null  // codec tried first, before the default for the mime type
        @Volatile var maxInput = 0                 // bytes KEY_MAX_INPUT_SIZE, 0 = leave default
        @Volatile var bulk = true                  // batched writer vs per-frame writer
        @Volatile var path = 3                     // 0 async+extractor, 1 sync+extractor, 2 async+sample table, 3 sync+sample table
        /**
         * decode clears this array before it branches; the counters are plain shared longs written
         * from whichever thread runs the decode.
         */
        val lastTimes = LongArray(6)               // [extractor ns, codec ns, convert ns, frames, packets, bytes] of the latest decode

        /**
         * When maxInput is set this changes the caller's format, so the same fmt later passed to
         * configure carries the size; a named codec that fails to create falls back to the MIME
         * default, and a format without MIME throws on the `!!`.
         */
        private fun decoderFor(fmt: MediaFormat): MediaCodec {
            if (maxInput > 0) fmt.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInput)
            // The inner `return it` leaves decoderFor with the named codec.
            decoderName?.let { runCatching { MediaCodec.createByCodecName(it) }.getOrNull()?.let { return it } }
            return MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME)!!)
        }

        /**
         * Returns the cached decode of src, decoding again when `.ok` does not hold
         * "v3:" + src size + mtime + maxMs; null when the decode fails.
         */
        fun of(src: File, cache: File, maxMs: Long = Long.MAX_VALUE): Pcm? = synchronized(locks.getOrPut(cache.absolutePath) { Any() }) {
            val ok = File(cache.path + ".ok")
            // For example a 1,000,000-byte source with mtime 1234 and maxMs 30000 gives
            // "v3:1000000:1234:30000", so a different cap also forces a fresh decode.
            val key = "v3:${src.length()}:${src.lastModified()}:$maxMs"
            // Any of a missing cache, a missing or unreadable `.ok`, or a key mismatch triggers
            // the decode.
            if (!cache.exists() || !ok.exists() || runCatching { ok.readText() }.getOrNull() != key) {
                // Decode to per-thread scratch files, then move them into place; a failed
                // move is retried once.
                var attempts = 0
                while (true) {
                    cache.parentFile?.mkdirs()
                    // Thread id plus nanoTime makes each attempt's scratch names distinct.
                    val nonce = "${android.os.Process.myTid()}_${System.nanoTime()}"
                    val tmp = File(cache.parentFile, cache.name + ".part" + nonce)
                    val okTmp = File(cache.parentFile, ok.name + ".part" + nonce)
                    try {
                        // A failed decode returns null from the whole of `of`; the finally below
                        // still removes the scratch files.
                        if (!decode(src, tmp, maxMs)) return@synchronized null   // not retried
                        // The key is removed before the cache is replaced, so a failure between
                        // the two moves leaves no key and the next call decodes again instead of
                        // trusting mismatched data.
                        ok.delete()
                        moveIn(tmp, cache)
                        // The key is written and moved in last, which marks the cache complete.
                        okTmp.writeText(key)
                        moveIn(okTmp, ok)
                        break
                    } catch (e: IllegalStateException) {
                        // Only IllegalStateException, as thrown by moveIn, is retried; the second
                        // one goes to the caller, and other exceptions propagate at once.
                        if (++attempts >= 2) throw e
                    } finally {
                        // After a successful move these names no longer exist, so the deletes only
                        // matter on failure.
                        tmp.delete()
                        okTmp.delete()
                    }
                }
            }
            open(cache)
        }

        /** Atomic rename; falls back to a copy when the rename fails. */
        private fun moveIn(tmp: File, dst: File) {
            try {
                // If the filesystem cannot do an atomic replace, the exception is caught and the
                // data is copied; the copy is not atomic, but `of` moves the `.ok` key in only
                // after it returns.
                java.nio.file.Files.move(
                    tmp.toPath(), dst.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (e: Exception) {
                android.util.Log.w("RentaroPcm", "atomic move of ${tmp.name} (exists=${tmp.exists()} ${tmp.length()} B) failed; copying", e)
                try {
                    java.nio.file.Files.copy(
                        tmp.toPath(), dst.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    )
                } catch (e2: Exception) {
                    // Wrapping in IllegalStateException is what lets `of` retry the whole decode.
                    throw IllegalStateException("the decoded sound could not be kept (${dst.name}): ${e2.message ?: e.message}", e2)
                }
            }
        }

        /**
         * Files shorter than 4 bytes hold less than one stereo frame and give an empty Pcm without
         * an open file; otherwise the whole file is mapped read-only as little-endian shorts,
         * matching the byte order the writers produce, and raf stays open inside the Pcm.
         */
        private fun open(cache: File): Pcm {
            val raf = RandomAccessFile(cache, "r")
            val len = raf.length()
            if (len < 4) { raf.close(); return Pcm(ShortBuffer.allocate(0), null) }
            val map: ShortBuffer = raf.channel.map(FileChannel.MapMode.READ_ONLY, 0, len)
                .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            return Pcm(map, raf)
        }

        /** Already-decoded interleaved 16-bit .pcm; not cached, and never decodes. */
        fun raw(file: File): Pcm? = if (!file.exists()) null else {
            val raf = RandomAccessFile(file, "r")
            val len = raf.length()
            if (len < 4) { raf.close(); Pcm(ShortBuffer.allocate(0), null) }
            else Pcm(raf.channel.map(FileChannel.MapMode.READ_ONLY, 0, len)
                .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer(), raf)
        }

        /** Decodes the first audio track of src to 48 kHz stereo 16-bit PCM in out, capped at maxMs. */
        fun decode(src: File, out: File, maxMs: Long = Long.MAX_VALUE): Boolean {
            val ex = MediaExtractor()
            try {
                ex.setDataSource(src.absolutePath)
                // The first track whose MIME starts with "audio/" is used; tracks without a MIME
                // are skipped, and no audio track returns false.
                val t = (0 until ex.trackCount).firstOrNull {
                    val m = ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME) ?: return@firstOrNull false
                    m.startsWith("audio/")
                } ?: return false
                ex.selectTrack(t)
                val fmt = ex.getTrackFormat(t)
                java.util.Arrays.fill(lastTimes, 0L)
                // When the table is null, input is read through the extractor even on paths 2 and
                // 3.
                val table = if (path >= 2) Mp4Samples.of(src) else null   // paths 0 and 1 read through MediaExtractor
                if (path != 1 && path != 3) return decodeAsync(src, ex, table, fmt, out, maxMs)

                // A failure while configuring or starting stops and releases the codec, then
                // rethrows into the outer catch, which returns false.
                val codec = decoderFor(fmt)
                try {
                    codec.configure(fmt, null, null, 0)
                    codec.start()
                } catch (e: Exception) { runCatching { codec.stop() }; codec.release(); throw e }

                val raf = try { if (table != null) RandomAccessFile(src, "r") else null }
                    catch (e: Exception) { runCatching { codec.stop() }; codec.release(); throw e }

                // Start with the track's rate and channel count; the output format change below
                // replaces them with what the codec actually produces.
                var inRate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                var ch = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                var floatOut = false

                val rs: Writer = try { if (bulk) BulkResampler(out.outputStream()) else
                Resampler(out.outputStream().buffered(65536)) }
                    catch (e: Exception) { runCatching { codec.stop() }; codec.release(); raf?.close(); throw e }
                val info = MediaCodec.BufferInfo()
                var sawOutEos = false
                var inEos = false
                var idx = 0
                // Int times Long is computed as Long; for maxMs 30000 this is 48000 * 30000 / 1000
                // = 1,440,000 output frames.
                val maxFrames = if (maxMs == Long.MAX_VALUE) Long.MAX_VALUE else RATE * maxMs / 1000

                // The limit is in microseconds with 200,000 µs of slack, so maxMs 30000 stops
                // input past 30,200,000 µs.
                val trimLimit = if (maxMs == Long.MAX_VALUE) Long.MAX_VALUE else maxMs * 1000 + 200_000
                try {
                    while (!sawOutEos) {
                        // 1) feed input until the codec has no free input buffer
                        var fed = false
                        while (!inEos) {
                            // A zero timeout keeps the feed loop from blocking; it ends as soon as
                            // no input buffer is free.
                            val ii = codec.dequeueInputBuffer(0)
                            if (ii < 0) break
                            val ib = codec.getInputBuffer(ii)!!
                            var n: Int
                            var pts: Long
                            val t0 = System.nanoTime()
                            if (table != null) {
                                // read the sample straight from the file via the sample table
                                val (rn, rpts) = readSample(table, raf!!, idx, ib)
                                n = rn; pts = rpts
                            } else {
                                n = ex.readSampleData(ib, 0); pts = ex.getSampleTime()
                            }
                            lastTimes[0] += System.nanoTime() - t0
                            // Never feed past the trim window: EOS it right away.
                            if (n < 0 || pts > trimLimit) {
                                codec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inEos = true
                            } else {
                                codec.queueInputBuffer(ii, 0, n, pts, 0); if (table != null) idx++ else ex.advance()
                            }
                            fed = true
                        }
                        // 2) drain output; block only when we couldn't feed either
                        var wadLocal = if (fed) 0L else 10_000L
                        while (!sawOutEos) {
                            val t1 = System.nanoTime()
                            val oi = codec.dequeueOutputBuffer(info, wadLocal)
                            lastTimes[1] += System.nanoTime() - t1
                            if (oi == MediaCodec.INFO_TRY_AGAIN_LATER) break
                            if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                val f = codec.getOutputFormat()
                                inRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                                ch = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                                // A PCM encoding of 4 means float samples, which changes how the
                                // writer reads the buffer.
                                floatOut = f.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                                    f.getInteger(MediaFormat.KEY_PCM_ENCODING) == 4 // ENCODING_PCM_FLOAT
                            } else if (oi >= 0) {
                                val ob = codec.getOutputBuffer(oi)!!
                                // Restrict the buffer to the valid region the codec reported.
                                ob.position(info.offset)
                                ob.limit(info.offset + info.size)
                                val t2 = System.nanoTime()
                                lastTimes[4]++; lastTimes[5] += info.size
                                // Native order makes the writer's getShort, getFloat and view
                                // buffers read samples in the codec's byte order.
                                rs.write(ob.order(ByteOrder.nativeOrder()), inRate, ch, floatOut)
                                lastTimes[2] += System.nanoTime() - t2
                                codec.releaseOutputBuffer(oi, false)
                                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) sawOutEos = true
                                // The frame cap ends the loop without EOS; the output can exceed
                                // maxFrames by the rest of the last buffer.
                                if (rs.written >= maxFrames) sawOutEos = true
                            }
                            wadLocal = 0L
                        }
                    }
                } finally {
                    // Runs on success and failure alike; an exception from close or release here
                    // also reaches the outer catch.
                    rs.close()
                    runCatching { codec.stop() }
                    codec.release()
                    raf?.close()
                    lastTimes[3] = rs.written
                }
            } catch (e: Exception) {
                // Any failure deletes the partial output and reports false rather than throwing.
                android.util.Log.w("RentaroPcm", "decode failed ${src.name}", e)
                out.delete()
                return false
            } finally {
                ex.release()
            }
            return true
        }

        /** Full-length decode to float channels in RAM at the source rate; returns the channels
         *  and that rate, or null when the decode fails. */
        fun decodeFloats(src: File): Pair<List<FloatArray>, Int>? {
            val ex = MediaExtractor()
            try {
                ex.setDataSource(src.absolutePath)
                val t = (0 until ex.trackCount).firstOrNull {
                    ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
                } ?: return null
                ex.selectTrack(t)
                val col = Collector()
                // The sample table is built here regardless of `path`.
                val table = Mp4Samples.of(src)
                val fmt = ex.getTrackFormat(t)
                // Because a Collector is passed, nothing is written to the ".none" file; it is
                // only deleted if the decode fails, and Long.MAX_VALUE removes both caps.
                return if (decodeAsync(src, ex, table, fmt, File(src.path + ".none"), Long.MAX_VALUE, col))
                    // The rate is the one from the last write, 0 if the codec produced no output.
                    col.channels() to col.rate else null
            } catch (_: Exception) { return null } finally { ex.release() }
        }

        /** Callback-driven decode on its own handler thread; writes into `into`, or to out when
         *  `into` is null. */
        private fun decodeAsync(src: File, ex: MediaExtractor, table: Mp4Samples?,
            fmt: MediaFormat, out: File, maxMs: Long, into: Writer? = null): Boolean {
            val codec = decoderFor(fmt)
            // Callbacks run on this thread while the calling thread waits on the latch, which also
            // gives the caller a consistent view of err and the counters.
            val ht = android.os.HandlerThread("rentaro-pcm", android.os.Process.THREAD_PRIORITY_AUDIO)
            ht.start()
            // Counted down on end of stream, on reaching the frame cap, or on an error.
            val latch = java.util.concurrent.CountDownLatch(1)
            var err: Throwable? = null
            var inRate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var ch = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            var floatOut = false
            val rs: Writer = into ?: if (bulk) BulkResampler(out.outputStream()) else Resampler(out.outputStream().buffered(65536))
            val maxFrames = if (maxMs == Long.MAX_VALUE) Long.MAX_VALUE else RATE * maxMs / 1000
            val trimLimit = if (maxMs == Long.MAX_VALUE) Long.MAX_VALUE else maxMs * 1000 + 200_000
            val raf = if (table != null) RandomAccessFile(src, "r") else null
            var idx = 0
            var inEos = false
            val t0 = System.nanoTime()

            val cb = object : MediaCodec.Callback() {
                override fun onInputBufferAvailable(codec: MediaCodec, ii: Int) {
                    // Once EOS has been queued, later input buffers are left unused.
                    if (inEos) return
                    try {
                        val ib = codec.getInputBuffer(ii)!!
                        val ts = System.nanoTime()
                        val n: Int; val pts: Long
                        if (table != null) {
                            val (rn, rp) = readSample(table, raf!!, idx, ib); n = rn; pts = rp
                        } else { n = ex.readSampleData(ib, 0); pts = ex.getSampleTime() }
                        lastTimes[0] += System.nanoTime() - ts
                        if (n < 0 || pts > trimLimit) {
                            codec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inEos = true
                        } else { codec.queueInputBuffer(ii, 0, n, pts, 0); if (table != null) idx++ else ex.advance() }
                    } catch (e: Exception) { err = e; latch.countDown() }
                }

                override fun onOutputBufferAvailable(codec: MediaCodec, oi: Int, info: MediaCodec.BufferInfo) {
                    try {
                        val ob = codec.getOutputBuffer(oi)!!
                        ob.position(info.offset); ob.limit(info.offset + info.size)
                        val ts = System.nanoTime()
                        lastTimes[4]++; lastTimes[5] += info.size
                        rs.write(ob.order(ByteOrder.nativeOrder()), inRate, ch, floatOut)
                        lastTimes[2] += System.nanoTime() - ts
                        codec.releaseOutputBuffer(oi, false)
                        // Either the codec's EOS flag or reaching the frame cap releases the
                        // waiting caller.
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0 || rs.written >= maxFrames) latch.countDown()
                    } catch (e: Exception) { err = e; latch.countDown() }
                }

                // This runs on the same handler thread as the buffer callbacks, so no write runs
                // while these values change.
                override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                    inRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    ch = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    floatOut = format.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                        format.getInteger(MediaFormat.KEY_PCM_ENCODING) == 4
                }

                override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) { err = e; latch.countDown() }
            }

            fun finish() {
                // Unlike the synchronous path, this records total wall time from before start.
                lastTimes[1] = System.nanoTime() - t0
                // Release the codec, thread, file and writer while the handler thread is still alive.
                if (ht.isAlive) {
                    // Stop and release sit in runCatching because after the catch block's own
                    // cleanup the thread can still report alive, and a second call must not throw.
                    runCatching { codec.stop() }; runCatching { codec.release() }
                    ht.quitSafely(); raf?.close(); runCatching { rs.close() }
                }
                lastTimes[3] = rs.written
            }
            try {
                codec.setCallback(cb, android.os.Handler(ht.looper))
                codec.configure(fmt, null, null, 0)
                codec.start()
                // A timeout after 120 s throws IllegalStateException, which the catch turns into
                // false.
                check(latch.await(120, java.util.concurrent.TimeUnit.SECONDS)) { "the decode did not finish" }
                // An error recorded on the handler thread is rethrown here on the caller's thread.
                err?.let { throw it }
                return true
            } catch (e: Exception) {
                android.util.Log.w("RentaroPcm", "decode failed ${src.name}", e)
                runCatching { codec.stop() }
                codec.release(); ht.quitSafely(); raf?.close(); rs.close()
                out.delete()
                return false
            } finally {
                finish()
            }
        }

        /** Reads sample i into ib with positional reads; -1 to Long.MAX_VALUE when it is out of
         *  range, too large for ib or cut short. */
        private fun readSample(table: Mp4Samples, raf: RandomAccessFile, i: Int, ib: ByteBuffer): Pair<Int, Long> {
            if (i >= table.count) return -1 to Long.MAX_VALUE
            val size = table.sizes[i]
            ib.clear()
            if (size > ib.capacity()) return -1 to Long.MAX_VALUE
            ib.limit(size)
            var off = table.offsets[i]
            val ch = raf.channel
            while (ib.hasRemaining()) {
                val n = ch.read(ib, off)
                if (n <= 0) return -1 to Long.MAX_VALUE
                off += n
            }
            ib.flip()
            return size to table.timesUs[i]
        }
    }

    /**
     * write consumes b from position to limit in the given format, and written counts output
     * frames.
     */
    interface Writer { fun write(b: ByteBuffer, rate: Int, ch: Int, floatOut: Boolean); fun close(); val written: Long }

    /** Linear resampler to 48 kHz stereo 16-bit that converts a whole buffer into one byte array
     *  and writes it in one call. */
    private class BulkResampler(private val os: java.io.OutputStream) : Writer {
        private var pos = 0.0; private var prevL = 0f; private var prevR = 0f; private var have = false
        override var written = 0L; private var ins = ShortArray(0); private var inf = FloatArray(0)
        private var outB = ByteArray(0)

        override fun write(b: ByteBuffer, rate: Int, ch: Int, floatOut: Boolean) {
            val step = rate / RATE.toDouble()
            val bps = if (floatOut) 4 else 2
            // A trailing partial frame is not counted and not consumed.
            val nIn = b.remaining() / (bps * ch)
            if (nIn <= 0) return
            val ns = nIn * ch
            if (floatOut) {
                // The scratch arrays only grow and are reused between calls.
                if (inf.size < ns) inf = FloatArray(ns)
                b.asFloatBuffer().get(inf, 0, ns)
            } else {
                if (ins.size < ns) ins = ShortArray(ns)
                b.asShortBuffer().get(ins, 0, ns)
            }
            // upper bound on the output bytes of this buffer
            val maxSamp = (((nIn + 2) / step).toInt() + 4) shl 2
            if (outB.size < maxSamp) outB = ByteArray(maxSamp)
            var n = 0
            fun f2s(v: Float): Int = (v.coerceIn(-1f, 1f) * 32767f).toInt()
            fun put(l: Float, r: Float) {
                val li = f2s(l); val ri = f2s(r)
                if (n + 4 > outB.size) { os.write(outB, 0, n); n = 0 }
                outB[n] = li.toByte(); outB[n + 1] = (li shr 8).toByte()
                outB[n + 2] = ri.toByte(); outB[n + 3] = (ri shr 8).toByte()
                n += 4; written++
            }
            for (i in 0 until nIn) {
                val off = i * ch
                val l0 = if (floatOut) inf[off] else ins[off] / 32768f
                // Mono copies left into right; channels past the second are skipped because off
                // steps by ch.
                val r0 = if (ch > 1) if (floatOut) inf[off + 1] else ins[off + 1] / 32768f else l0
                if (!have) { prevL = l0; prevR = r0; have = true; put(l0, r0); pos = step; continue }
                while (pos <= 1.0) {
                    val t = pos.toFloat()
                    put(prevL + (l0 - prevL) * t, prevR + (r0 - prevR) * t)
                    pos += step
                }
                pos -= 1.0
                prevL = l0; prevR = r0
            }
            if (n > 0) os.write(outB, 0, n)
            // The bulk get ran on a view buffer, whose position is independent of b, so b is
            // advanced by hand.
            b.position(b.position() + ns * bps)   // consume what was read
        }

        override fun close() { os.close() }
    }

    /** Collects up to two channels as floats at the source rate, for decodeFloats. */
    private class Collector : Writer {
        override var written = 0L
        var rate = 0; private var chs = 0
        private var bufs = arrayOf(FloatArray(65536), FloatArray(65536))
        override fun write(b: ByteBuffer, rate: Int, ch: Int, floatOut: Boolean) {
            this.rate = rate; chs = minOf(2, ch)
            val bps = if (floatOut) 4 else 2
            val n = b.remaining() / (bps * ch)
            // Both channel arrays grow together to double, or to the needed size if larger; for
            // example 65536 stored plus 1024 more grows them to 131072.
            if (written + n > bufs[0].size) bufs = Array(2) { bufs[it].copyOf(maxOf(bufs[it].size shl 1, (written + n).toInt())) }
            val fb = if (floatOut) b.asFloatBuffer() else null
            val sb = if (floatOut) null else b.asShortBuffer()
            for (f in 0 until n) for (c in 0 until chs) {
                // Float output is copied as is; shorts are scaled by 1 / 32768.
                bufs[c][(written + f).toInt()] = fb?.get(f * ch + c) ?: sb!!.get(f * ch + c) / 32768f
            }
            written += n
            b.position(b.position() + n * ch * bps)
        }
        /**
         * Arrays are trimmed to the frames written, with at least one channel even when nothing
         * was written.
         */
        fun channels(): List<FloatArray> = (0 until maxOf(1, chs)).map { c -> bufs[c].copyOf(written.toInt()) }
        override fun close() {}
    }

    /**
     * Uses the same interpolation as BulkResampler, but reads frame by frame with relative gets,
     * so b's position advances by itself, and writes each 4-byte frame to the buffered stream.
     */
    private class Resampler(private val os: BufferedOutputStream) : Writer {
        private var pos = 0.0
        private var prevL = 0f
        private var prevR = 0f
        private var have = false
        override var written = 0L
        private val tmp = ByteArray(4)
        override fun write(b: ByteBuffer, rate: Int, ch: Int, floatOut: Boolean) {
            val step = rate / RATE.toDouble()
            val bps = if (floatOut) 4 else 2
            val n = b.remaining() / (bps * ch)
            for (i in 0 until n) {
                val l0: Float; val r0: Float
                if (floatOut) {
                    l0 = b.getFloat(); r0 = if (ch > 1) b.getFloat() else l0
                    // repeat with ch - 2 of zero or less runs nothing for mono and stereo.
                    repeat(ch - 2) { b.getFloat() }   // skip the channels past the second
                } else {
                    l0 = b.getShort() / 32768f; r0 = if (ch > 1) b.getShort() / 32768f else l0
                    repeat(ch - 2) { b.getShort() }
                }
                if (!have) { prevL = l0; prevR = r0; have = true; put(l0, r0); pos = step; continue }
                while (pos <= 1.0) {
                    val t = pos.toFloat()
                    put(prevL + (l0 - prevL) * t, prevR + (r0 - prevR) * t)
                    pos += step
                }
                pos -= 1.0 // carry the fractional position into the next input frame
                prevL = l0; prevR = r0
            }
        }
        private fun put(l: Float, r: Float) {
            // one little-endian 16-bit stereo frame
            val li = (l.coerceIn(-1f, 1f) * 32767f).toInt()
            val ri = (r.coerceIn(-1f, 1f) * 32767f).toInt()
            tmp[0] = li.toByte(); tmp[1] = (li shr 8).toByte()
            tmp[2] = ri.toByte(); tmp[3] = (ri shr 8).toByte()
            os.write(tmp); written++
        }
        override fun close() = os.close()
    }
}
