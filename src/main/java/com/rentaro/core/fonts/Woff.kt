package com.rentaro.core.fonts

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.Inflater

/**
 * Detects font containers and turns WOFF/WOFF2 files into plain sfnt bytes.
 * WOFF1 is unwrapped here; WOFF2 decoding is done by `Woff2`.
 */
object Woff {
    enum class Kind { SFNT, WOFF, WOFF2, UNKNOWN }

    /** Content sniff from the first four bytes. */
    fun kind(b: ByteArray): Kind {
        if (b.size < 4) return Kind.UNKNOWN
        // ISO-8859-1 maps each byte to one char, so the tags compare byte for byte.
        return when (String(b, 0, 4, Charsets.ISO_8859_1)) {
            "wOFF" -> Kind.WOFF
            "wOF2" -> Kind.WOFF2
            "ttcf", "true", "OTTO" -> Kind.SFNT
            else ->
                if (b[0].toInt() == 0 && b[1].toInt() == 1 && b[2].toInt() == 0 && b[3].toInt() == 0)
                    Kind.SFNT // 0x00010000: TrueType
                else Kind.UNKNOWN
        }
    }

    /**
     * The sfnt bytes, or null when the file is none of sfnt/WOFF/WOFF2 or
     * fails to decode.
     */
    fun toSfnt(b: ByteArray): ByteArray? = when (kind(b)) {
        // The input array itself is returned, not a copy.
        Kind.SFNT -> b
        // Failed requires, DataFormatException and out-of-range reads all become null here.
        Kind.WOFF -> runCatching { unwrap(b) }.getOrNull()
        Kind.WOFF2 -> runCatching { Woff2.decode(b) }.getOrNull()
        Kind.UNKNOWN -> null
    }

    private class Table(val tag: Int, val checksum: Int, val data: ByteArray)

    /** Rebuilds the sfnt from a WOFF1 file. */
    private fun unwrap(b: ByteArray): ByteArray {
        val r = ByteBuffer.wrap(b).order(ByteOrder.BIG_ENDIAN)
        val flavor = r.getInt(4) // 0x10000 TrueType, 0x4F54544F "OTTO"
        val numTables = r.getShort(12).toInt() and 0xFFFF
        /**
         * Zero tables are rejected, and the cap bounds the directory allocated for the sfnt
         * header.
         */
        require(numTables in 1 until 513)
        /**
         * The WOFF header is 44 bytes and each directory entry 20: tag, offset, compLength,
         * origLength, checksum.
         */
        val tables = (0 until numTables).map { i ->
            val e = 44 + i * 20
            val tag = r.getInt(e)
            val off = r.getInt(e + 4)
            val compLen = r.getInt(e + 8)
            val origLen = r.getInt(e + 12)
            val csum = r.getInt(e + 16)
            // The WOFF1 fields are untrusted: bound each table against the
            // file before any slice.
            require(off >= 0 && compLen >= 0 && origLen >= 0 && off.toLong() + compLen <= b.size)
            // A WOFF stores the table raw when the zlib form isn't smaller.
            val data = if (compLen < origLen) {
                val inf = Inflater()
                inf.setInput(b, off, compLen)
                // Grow with the inflated data instead of trusting origLen
                // for the allocation.
                val out = ByteArrayOutputStream()
                val buf = ByteArray(8192)
                var got = 0
                try {
                // Stopping at origLen keeps a table from inflating past its declared size.
                while (got < origLen && !inf.finished()) {
                    val r2 = inf.inflate(buf, 0, minOf(buf.size, origLen - got))
                    // A truncated stream or one needing a dictionary ends the loop early, and the
                    // check below then rejects it.
                    if (r2 == 0 && (inf.needsInput() || inf.needsDictionary())) break
                    out.write(buf, 0, r2)
                    got += r2
                }
                } finally {
                    inf.end()
                }
                require(got == origLen)
                out.toByteArray()
            } else b.copyOfRange(off, off + origLen)
            Table(tag, csum, data)
        }
        // Rewrite the directory in tag order under an sfnt header.
        val tables2 = tables.sortedBy { it.tag.toLong() and 0xFFFFFFFFL }
        /**
         * This is the largest power of two ≤ numTables times 16. For 11 tables it gives 128,
         * entrySelector 3, rangeShift 176 − 128 = 48.
         */
        val searchRange = (1 shl (Integer.numberOfTrailingZeros(Integer.highestOneBit(numTables)))) * 16
        val out = ByteArrayOutputStream()
        val head = ByteBuffer.allocate(12 + 16 * numTables).order(ByteOrder.BIG_ENDIAN)
        head.putInt(flavor).putShort(numTables.toShort())
            .putShort(searchRange.toShort())
            .putShort((Integer.numberOfTrailingZeros(Integer.highestOneBit(numTables))).toShort())
            .putShort((16 * numTables - searchRange).toShort())
        /**
         * Data starts after the 12-byte header and the 16-byte records, at 188 for 11 tables.
         */
        var offset = 12 + 16 * numTables
        for (t in tables2) {
            // The unpadded length and the WOFF checksum are recorded as stored.
            head.putInt(t.tag).putInt(t.checksum).putInt(offset).putInt(t.data.size)
            // Each table starts on a 4-byte boundary, so a 13-byte table advances 16.
            offset += (t.data.size + 3) and 3.inv()
        }
        out.write(head.array())
        for (t in tables2) {
            out.write(t.data)
            // These zero bytes match the padded offsets written in the directory.
            repeat(((t.data.size + 3) and 3.inv()) - t.data.size) { out.write(0) }
        }
        return out.toByteArray()
    }
}
