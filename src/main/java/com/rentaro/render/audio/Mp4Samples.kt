package com.rentaro.render.audio

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer

/**
 * Per-sample byte offsets and presentation times of the first sound
 * track in a non-fragmented MP4 that can be fully mapped, read from
 * the file's own sample tables (stsz, stco or co64, stsc, stts).
 *
 * [of] returns null for fragmented files, for files without such a
 * track, and on any structural surprise.
 */
class Mp4Samples private constructor(
    /** File offset of each sample. */
    val offsets: LongArray,
    /** Byte size of each sample. */
    val sizes: IntArray,
    /** Presentation time in µs of each sample. */
    val timesUs: LongArray,
) {
    val count get() = sizes.size

    companion object {
        /**
         * Any exception while reading, such as an I/O error, a buffer read past its limit or an
         * array index out of range, makes the whole result null.
         */
        fun of(file: File): Mp4Samples? = runCatching {
            RandomAccessFile(file, "r").use { parse(it) }
        }.getOrNull()

        private fun parse(f: RandomAccessFile): Mp4Samples? {
            val top = boxes(f, 0, f.length())
            // A top-level moof means the file is fragmented, and its sample tables would not cover
            // the fragments.
            if (top.any { it.type == "moof" }) return null // fragmented
            val moov = top.firstOrNull { it.type == "moov" } ?: return null
            // Sound tracks are tried in order; the first that maps
            // completely wins.
            for (trak in boxes(f, moov.body, moov.end).filter { it.type == "trak" }) {
                val mdia = child(f, trak, "mdia") ?: continue
                val handler = child(f, mdia, "hdlr") ?: continue
                // version/flags(4), pre_defined(4), then handler_type
                if (String(bytes(f, handler).array(), 8, 4, Charsets.ISO_8859_1) != "soun") continue
                val timescale: Long = child(f, mdia, "mdhd")?.let { mdhd ->
                    val b = bytes(f, mdhd)
                    // Version 1 widens creation and modification times to 8 bytes each, so
                    // timescale sits at 20 instead of 12.
                    if (b.get(0) == 1.toByte()) b.getInt(20) else b.getInt(12)
                }?.toLong() ?: continue
                val stbl = child(f, child(f, mdia, "minf") ?: continue, "stbl")
                    ?: continue
                val tbl = LinkedHashMap<String, Box>()
                // If a type repeats, the later box replaces the earlier one.
                for (b in boxes(f, stbl.body, stbl.end)) tbl[b.type] = b

                // stsz — sample sizes.
                val stsz = tbl["stsz"] ?: continue
                val sb = bytes(f, stsz)
                // stsz layout is version/flags(4), sample_size(4), sample_count(4), then
                // per-sample entries. A nonzero sample_size means every sample has that size.
                val uniform = sb.getInt(4)
                val n = sb.getInt(8)
                // Every sample's bytes lie in the file, and a per-sample
                // table holds one entry per sample.
                if (n < 0) continue
                if (uniform != 0) {
                    // Both factors are below 2^32, so the product fits in a Long.
                    if (n.toLong() * (uniform.toLong() and 0xffffffffL) > f.length()) continue
                } else if (n > (sb.limit() - 12) / 4) continue
                val sizes = IntArray(n) {
                    if (uniform != 0) uniform else sb.getInt(12 + it * 4)
                }

                // stco (32-bit) or co64 — chunk offsets.
                val chunks: LongArray = tbl["stco"]?.let { b ->
                    val bb = bytes(f, b); val m = bb.getInt(4)
                    // A bad count makes this null, so the elvis then tries co64.
                    if (m < 0 || m > (bb.limit() - 8) / 4) return@let null
                    LongArray(m) { bb.getInt(8 + it * 4).toLong() and 0xffffffffL }
                } ?: tbl["co64"]?.let { b ->
                    val bb = bytes(f, b); val m = bb.getInt(4)
                    if (m < 0 || m > (bb.limit() - 8) / 8) return@let null
                    LongArray(m) { bb.getLong(8 + it * 8) }
                } ?: continue

                // stsc — runs of chunks sharing a samples-per-chunk
                // count, expanded into per-sample file offsets.
                val stsc = tbl["stsc"] ?: continue
                val cb = bytes(f, stsc); val m = cb.getInt(4)
                val offsets = LongArray(n)
                var sample = 0
                for (e in 0 until m) {
                    // first_chunk is 1-based. Each entry is 12 bytes: first_chunk,
                    // samples_per_chunk, sample_description_index.
                    val first = cb.getInt(8 + e * 12) - 1
                    val perChunk = cb.getInt(12 + e * 12)
                    // A run ends where the next entry starts. The last run ends at the final
                    // chunk.
                    val next = if (e + 1 < m) cb.getInt(8 + (e + 1) * 12) - 1 else chunks.size
                    for (c in first until minOf(next, chunks.size)) {
                        var pos = chunks[c]
                        var k = 0
                        // Samples in a chunk are contiguous. A chunk at 1000 with sizes 200 and
                        // 300 gives offsets 1000 and 1200.
                        while (k < perChunk && sample < n) {
                            offsets[sample] = pos
                            pos += sizes[sample]
                            sample++; k++
                        }
                    }
                }
                // Samples the table never places would keep offset 0, so the track is skipped.
                if (sample != n) continue

                // stts — decode times → per-sample presentation times.
                val stts = tbl["stts"] ?: continue
                val tb = bytes(f, stts); val runs = tb.getInt(4)
                val times = LongArray(n)
                var idx = 0; var at = 0L
                for (r in 0 until runs) {
                    // Each entry is 8 bytes: sample_count, sample_delta.
                    val count = tb.getInt(8 + r * 8); val delta = tb.getInt(12 + r * 8)
                    var j = 0
                    while (j < count && idx < n) {
                        // Ticks are multiplied before dividing. With timescale 44100 and delta
                        // 1024, sample 1 is at 23219 µs.
                        times[idx] = at * 1_000_000 / timescale; at += delta; idx++; j++
                    }
                }
                // Samples the runs never reach would keep time 0, so the track is skipped.
                if (idx != n) continue
                return Mp4Samples(offsets, sizes, times)
            }
            return null
        }

        /**
         * start is the header position, body follows the header, and end is exclusive.
         */
        private class Box(val type: String, val start: Long, val end: Long, val body: Long)

        private fun boxes(f: RandomAccessFile, start: Long, end: Long): List<Box> {
            val out = ArrayList<Box>()
            var pos = start
            val head = ByteArray(16)
            while (pos + 8 <= end) {
                f.seek(pos); f.readFully(head, 0, 8)
                // The size is a big-endian unsigned 32-bit value.
                var size = ((head[0].toLong() and 0xff) shl 24) or
                    ((head[1].toLong() and 0xff) shl 16) or
                    ((head[2].toLong() and 0xff) shl 8) or
                    (head[3].toLong() and 0xff)
                val type = String(head, 4, 4, Charsets.ISO_8859_1)
                var body = pos + 8
                when {
                    size == 1L -> { // 64-bit largesize
                        f.readFully(head, 8, 8)
                        size = ByteBuffer.wrap(head, 8, 8).long
                        body = pos + 16
                    }
                    // A size of 0 runs to the end of the enclosing range.
                    size == 0L -> size = end - pos // extends to end
                }
                // A size below 8 would stop pos from advancing. Boxes parsed before a bad one are
                // still returned.
                if (size < 8 || pos + size > end) return out // malformed
                out += Box(type, pos, pos + size, body)
                pos += size
            }
            return out
        }

        private fun child(f: RandomAccessFile, box: Box, type: String): Box? =
            boxes(f, box.body, box.end).firstOrNull { it.type == type }

        private fun bytes(f: RandomAccessFile, box: Box): ByteBuffer {
            val b = ByteArray((box.end - box.body).toInt())
            f.seek(box.body); f.readFully(b)
            return ByteBuffer.wrap(b)
        }
    }
}
