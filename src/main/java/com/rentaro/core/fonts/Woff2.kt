package com.rentaro.core.fonts

import org.brotli.dec.BrotliInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * WOFF2 (W3C WOFF File Format 2.0) to plain sfnt bytes: reads the table directory, inflates the
 * Brotli stream and rebuilds the transformed glyf/loca and hmtx tables. Font collections are
 * not handled (they throw, which [Woff.toSfnt] turns into null).
 */
object Woff2 {
    private val KNOWN_TAGS = listOf(
        "cmap", "head", "hhea", "hmtx", "maxp", "name", "OS/2", "post", "cvt ", "fpgm", "glyf", "loca", "prep",
        "CFF ", "VORG", "EBDT", "EBLC", "gasp", "hdmx", "kern", "LTSH", "PCLT", "VDMX", "vhea", "vmtx", "BASE",
        "GDEF", "GPOS", "GSUB", "EBSC", "JSTF", "MATH", "CBDT", "CBLC", "COLR", "CPAL", "SVG ", "sbix", "acnt",
        "avar", "bdat", "bloc", "bsln", "cvar", "fdsc", "feat", "fmtx", "fvar", "gvar", "hsty", "just", "lcar",
        "mort", "morx", "opbd", "prop", "trak", "Zapf", "Silf", "Glat", "Gloc", "Feat", "Sill",
    ).map { tag(it) }
    private val GLYF = tag("glyf"); private val LOCA = tag("loca"); private val HMTX = tag("hmtx")
    private val HEAD = tag("head"); private val HHEA = tag("hhea")

    private fun tag(s: String) = s.fold(0) { acc, c -> (acc shl 8) or c.code }

    private class Entry(val tag: Int, val version: Int, val origLength: Int, val length: Int) {
        val transformed get() = if (tag == GLYF || tag == LOCA) version == 0 else version != 0
    }

    fun decode(b: ByteArray): ByteArray {
        val r = ByteBuffer.wrap(b).order(ByteOrder.BIG_ENDIAN)
        require(r.getInt(0) == tag("wOF2"))
        val flavor = r.getInt(4)
        require(flavor != tag("ttcf"))
        val numTables = r.getShort(12).toInt() and 0xFFFF
        require(numTables in 1 until 513)
        val compressedSize = r.getInt(20)
        r.position(48)
        val entries = (0 until numTables).map {
            val flags = r.get().toInt() and 0xFF
            val t = if (flags and 0x3F == 63) r.getInt() else KNOWN_TAGS[flags and 0x3F]
            val version = flags shr 6
            val orig = base128(r)
            val e0 = Entry(t, version, orig, orig)
            if (e0.transformed) Entry(t, version, orig, base128(r)) else e0
        }
        require(compressedSize >= 0 && r.position().toLong() + compressedSize <= b.size)
        val data = BrotliInputStream(b.inputStream(r.position(), compressedSize)).use { it.readBytes() }
        var at = 0
        val raw = LinkedHashMap<Int, ByteArray>()
        for (e in entries) {
            require(e.length >= 0 && at.toLong() + e.length <= data.size)
            raw[e.tag] = data.copyOfRange(at, at + e.length); at += e.length
        }
        val tables = LinkedHashMap<Int, ByteArray>()
        val glyf = entries.firstOrNull { it.tag == GLYF }
        var xMins: ShortArray? = null
        for (e in entries) {
            when {
                e.tag == GLYF && e.transformed -> {
                    val g = Glyf(raw.getValue(GLYF))
                    tables[GLYF] = g.glyf; tables[LOCA] = g.loca; xMins = g.xMins
                }
                e.tag == LOCA && glyf?.transformed == true -> Unit
                e.tag == HMTX && e.transformed -> Unit
                else -> tables[e.tag] = raw.getValue(e.tag)
            }
        }
        entries.firstOrNull { it.tag == HMTX && it.transformed }?.let {
            tables[HMTX] = hmtx(raw.getValue(HMTX), tables.getValue(HHEA), requireNotNull(xMins))
        }
        return sfnt(flavor, tables)
    }

    /** UIntBase128: up to five bytes of seven bits, most significant first, no leading zero. */
    private fun base128(r: ByteBuffer): Int {
        var v = 0L
        for (i in 0 until 5) {
            val d = r.get().toInt() and 0xFF
            require(!(i == 0 && d == 0x80))
            v = (v shl 7) or (d and 0x7F).toLong()
            require(v <= Int.MAX_VALUE)
            if (d and 0x80 == 0) return v.toInt()
        }
        throw IllegalArgumentException("UIntBase128 longer than 5 bytes")
    }

    /** 255UInt16. */
    private fun read255(r: ByteBuffer): Int = when (val c = r.get().toInt() and 0xFF) {
        253 -> r.getShort().toInt() and 0xFFFF
        255 -> (r.get().toInt() and 0xFF) + 253
        254 -> (r.get().toInt() and 0xFF) + 506
        else -> c
    }

    /** Rebuilds glyf and loca from the transformed glyf table's seven streams. */
    private class Glyf(t: ByteArray) {
        val glyf: ByteArray
        val loca: ByteArray
        val xMins: ShortArray

        init {
            val h = ByteBuffer.wrap(t).order(ByteOrder.BIG_ENDIAN)
            val options = h.getShort(2).toInt()
            val numGlyphs = h.getShort(4).toInt() and 0xFFFF
            val indexFormat = h.getShort(6).toInt()
            var off = 36
            fun stream(i: Int): ByteBuffer {
                val size = h.getInt(8 + 4 * i)
                require(size >= 0 && off.toLong() + size <= t.size)
                return ByteBuffer.wrap(t, off, size).slice().order(ByteOrder.BIG_ENDIAN).also { off += size }
            }
            val nContour = stream(0); val nPoints = stream(1); val flags = stream(2); val glyphs = stream(3)
            val composite = stream(4); val bbox = stream(5); val instructions = stream(6)
            val overlap = if (options and 1 != 0) ByteBuffer.wrap(t, off, (numGlyphs + 7) shr 3).slice() else null
            val bboxBits = ByteArray(4 * ((numGlyphs + 31) / 32)).also { bbox.get(it) }
            val out = ByteArrayOutputStream()
            val offsets = IntArray(numGlyphs + 1)
            xMins = ShortArray(numGlyphs)
            for (i in 0 until numGlyphs) {
                offsets[i] = out.size()
                val hasBox = bboxBits[i shr 3].toInt() and (0x80 shr (i and 7)) != 0
                val n = nContour.getShort().toInt()
                val g = when {
                    n == 0 -> ByteArray(0)
                    n < 0 -> composite(composite, glyphs, instructions, bbox.also { require(hasBox) })
                    else -> simple(n, nPoints, flags, glyphs, instructions, if (hasBox) bbox else null,
                        overlap != null && overlap.get(i shr 3).toInt() and (0x80 shr (i and 7)) != 0)
                }
                if (g.isNotEmpty()) xMins[i] = ByteBuffer.wrap(g).getShort(2)
                out.write(g)
                repeat((4 - g.size % 4) % 4) { out.write(0) }
            }
            offsets[numGlyphs] = out.size()
            glyf = out.toByteArray()
            val l = ByteBuffer.allocate((numGlyphs + 1) * if (indexFormat == 0) 2 else 4)
            for (o in offsets) if (indexFormat == 0) l.putShort((o / 2).toShort()) else l.putInt(o)
            loca = l.array()
        }

        private fun composite(c: ByteBuffer, glyphs: ByteBuffer, ins: ByteBuffer, bbox: ByteBuffer): ByteArray {
            val start = c.position()
            var more = true; var instr = false
            while (more) {
                val f = c.getShort().toInt() and 0xFFFF
                more = f and 0x20 != 0
                if (f and 0x100 != 0) instr = true
                var skip = 2 + if (f and 0x1 != 0) 4 else 2
                skip += when {
                    f and 0x8 != 0 -> 2
                    f and 0x40 != 0 -> 4
                    f and 0x80 != 0 -> 8
                    else -> 0
                }
                c.position(c.position() + skip)
            }
            val body = ByteArray(c.position() - start).also { c.position(start); c.get(it) }
            val n = if (instr) read255(glyphs) else 0
            val o = ByteBuffer.allocate(10 + body.size + if (instr) 2 + n else 0)
            o.putShort(-1); repeat(4) { o.putShort(bbox.getShort()) }
            o.put(body)
            if (instr) { o.putShort(n.toShort()); o.put(ByteArray(n).also { ins.get(it) }) }
            return o.array()
        }

        private fun simple(
            contours: Int, nPoints: ByteBuffer, flags: ByteBuffer, glyphs: ByteBuffer,
            ins: ByteBuffer, bbox: ByteBuffer?, overlap: Boolean,
        ): ByteArray {
            val ends = IntArray(contours)
            var total = 0
            for (k in 0 until contours) { total += read255(nPoints); ends[k] = total - 1 }
            val xs = IntArray(total); val ys = IntArray(total); val on = BooleanArray(total)
            var x = 0; var y = 0
            for (p in 0 until total) {
                val fl = flags.get().toInt() and 0xFF
                on[p] = fl and 0x80 == 0
                val f = fl and 0x7F
                fun b() = glyphs.get().toInt() and 0xFF
                fun sign(bit: Int, v: Int) = if (bit and 1 != 0) v else -v
                val dx: Int; val dy: Int
                when {
                    f < 10 -> { dx = 0; dy = sign(f, ((f and 14) shl 7) + b()) }
                    f < 20 -> { dx = sign(f, (((f - 10) and 14) shl 7) + b()); dy = 0 }
                    f < 84 -> {
                        val b0 = f - 20; val b1 = b()
                        dx = sign(f, 1 + (b0 and 0x30) + (b1 shr 4))
                        dy = sign(f shr 1, 1 + ((b0 and 0x0C) shl 2) + (b1 and 0x0F))
                    }
                    f < 120 -> {
                        val b0 = f - 84
                        dx = sign(f, 1 + ((b0 / 12) shl 8) + b())
                        dy = sign(f shr 1, 1 + (((b0 % 12) shr 2) shl 8) + b())
                    }
                    f < 124 -> {
                        val b1 = b(); val b2 = b(); val b3 = b()
                        dx = sign(f, (b1 shl 4) + (b2 shr 4))
                        dy = sign(f shr 1, ((b2 and 0x0F) shl 8) + b3)
                    }
                    else -> {
                        val b1 = b(); val b2 = b(); val b3 = b(); val b4 = b()
                        dx = sign(f, (b1 shl 8) + b2)
                        dy = sign(f shr 1, (b3 shl 8) + b4)
                    }
                }
                x += dx; y += dy; xs[p] = x; ys[p] = y
            }
            val insLen = read255(glyphs)
            val o = ByteBuffer.allocate(12 + 2 * contours + insLen + total * 5)
            o.putShort(contours.toShort())
            if (bbox != null) repeat(4) { o.putShort(bbox.getShort()) } else {
                o.putShort((xs.minOrNull() ?: 0).toShort()); o.putShort((ys.minOrNull() ?: 0).toShort())
                o.putShort((xs.maxOrNull() ?: 0).toShort()); o.putShort((ys.maxOrNull() ?: 0).toShort())
            }
            for (e in ends) o.putShort(e.toShort())
            o.putShort(insLen.toShort()); o.put(ByteArray(insLen).also { ins.get(it) })
            // Flags, then x then y deltas, in the plain TrueType short/same encodings.
            val xb = ByteArrayOutputStream(); val yb = ByteArrayOutputStream()
            var px = 0; var py = 0
            for (p in 0 until total) {
                var fl = if (on[p]) 0x01 else 0
                if (p == 0 && overlap) fl = fl or 0x40
                val dx = xs[p] - px; val dy = ys[p] - py; px = xs[p]; py = ys[p]
                when {
                    dx == 0 -> fl = fl or 0x10
                    dx in -255..255 -> { fl = fl or 0x02 or (if (dx > 0) 0x10 else 0); xb.write(kotlin.math.abs(dx)) }
                    else -> { xb.write(dx shr 8); xb.write(dx) }
                }
                when {
                    dy == 0 -> fl = fl or 0x20
                    dy in -255..255 -> { fl = fl or 0x04 or (if (dy > 0) 0x20 else 0); yb.write(kotlin.math.abs(dy)) }
                    else -> { yb.write(dy shr 8); yb.write(dy) }
                }
                o.put(fl.toByte())
            }
            o.put(xb.toByteArray()); o.put(yb.toByteArray())
            return o.array().copyOf(o.position())
        }
    }

    /** hmtx transform 1: left side bearings left out are the glyphs' xMin. */
    private fun hmtx(t: ByteArray, hhea: ByteArray, xMins: ShortArray): ByteArray {
        val r = ByteBuffer.wrap(t)
        val flags = r.get().toInt()
        val numGlyphs = xMins.size
        val metrics = ByteBuffer.wrap(hhea).getShort(34).toInt() and 0xFFFF
        val adv = ShortArray(metrics) { r.getShort() }
        val lsb = ShortArray(metrics) { if (flags and 1 == 0) r.getShort() else xMins[it] }
        val rest = ShortArray(numGlyphs - metrics) { if (flags and 2 == 0) r.getShort() else xMins[metrics + it] }
        val o = ByteBuffer.allocate(4 * metrics + 2 * rest.size)
        for (i in 0 until metrics) o.putShort(adv[i]).putShort(lsb[i])
        for (s in rest) o.putShort(s)
        return o.array()
    }

    /** The sfnt: header, directory in tag order, 4-byte aligned tables, head's checksum adjustment. */
    private fun sfnt(flavor: Int, tables: Map<Int, ByteArray>): ByteArray {
        val sorted = tables.entries.sortedBy { it.key.toLong() and 0xFFFFFFFFL }
        val n = sorted.size
        val sel = 31 - Integer.numberOfLeadingZeros(n)
        val size = 12 + 16 * n + sorted.sumOf { (it.value.size + 3) and 3.inv() }
        val o = ByteBuffer.allocate(size)
        o.putInt(flavor).putShort(n.toShort()).putShort(((1 shl sel) * 16).toShort())
            .putShort(sel.toShort()).putShort((n * 16 - (1 shl sel) * 16).toShort())
        var at = 12 + 16 * n
        var headAt = -1
        for ((t, d) in sorted) {
            if (t == HEAD && d.size >= 12) { ByteBuffer.wrap(d).putInt(8, 0); headAt = at }
            o.putInt(t).putInt(checksum(d)).putInt(at).putInt(d.size)
            System.arraycopy(d, 0, o.array(), at, d.size); at += (d.size + 3) and 3.inv()
        }
        val all = o.array()
        if (headAt >= 0) ByteBuffer.wrap(all).putInt(headAt + 8, (0xB1B0AFBAL - checksum(all)).toInt())
        return all
    }

    private fun checksum(d: ByteArray): Int {
        var sum = 0L
        for (i in d.indices step 4) {
            var v = 0L
            for (k in 0 until 4) v = (v shl 8) or (if (i + k < d.size) (d[i + k].toLong() and 0xFF) else 0L)
            sum = (sum + v) and 0xFFFFFFFFL
        }
        return sum.toInt()
    }
}
