package com.rentaro.render.graphics.paint

import android.graphics.Bitmap
import com.rentaro.render.graphics.dom.GEl
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.sqrt

/**
 * SVG `<feTurbulence>` noise, optionally followed by an `feColorMatrix`, rendered into bitmaps.
 *
 * Follows the SVG 1.1 turbulence() reference: seeded lattice/gradient tables (`setupSeed`,
 * `random`, `init`), `PerlinNoise2` with the cubic `s(t) = t²(3−2t)` weights, octave sums with
 * halving amplitude, optional tile stitching, and the final per-channel mapping
 * (`fractalNoise`: `(sum + 1) / 2`, turbulence: sum of `|noise|`), clamped to [0,1] and scaled
 * to 0..255. Channels 0/1/2 go to R/G/B and channel 3 to A.
 *
 * Bitmaps cache on a content key (assets are immutable).
 */
object Turbulence {
  private const val B_SIZE = 256          // SVG B
  private const val BM = 255              // B - 1, the lattice index mask
  private const val PERLIN_N = 0x1000     // SVG PerlinN — the offset PerlinNoise2 adds to coordinates
  private const val GN = 2 * B_SIZE + 2   // lattice / fGradient[] length per channel
  private const val RAND_A = 16807L
  private const val RAND_M = 2147483647L  // 2^31 - 1
  private const val RAND_Q = 127773L      // RAND_M / RAND_A
  private const val RAND_R = 2836L        // RAND_M % RAND_A

  class Stitch(var w: Int, var h: Int, var wrapX: Int, var wrapY: Int)

  /**
   * The seed-derived baseFrequency-independent tables (SVG setupSeed→init). `lattice` maps
   * `k ∈ 0..255` to the shuffled corner index (SVG uLatticeSelector); `grad` holds the unit
   * gradients per channel, and `gx`/`gy` are the same gradients pre‑flattened into one
   * `(ch·GN + idx)` array each so the noise-corner dot product reads them with no per‑channel
   * index math.
   */
  class Tables(seed0: Long) {
    val lattice = IntArray(GN)
    val grad = Array(4) { Array(GN) { DoubleArray(2) } }      // fGradient[ch][k][x|y]
    val gx = DoubleArray(4 * GN)   // gradient x-component, flat [ch * GN + idx]
    val gy = DoubleArray(4 * GN)   // gradient y-component, flat [ch * GN + idx]

    init {
      var l = setupSeed(seed0)
      for (ch in 0 until 4) {
        for (k in 0 until B_SIZE) {
          lattice[k] = k
          for (c in 0 until 2) {                                // the two gradient components
            l = random(l)
            // Each component lands in [-1, 1) in steps of 1/256. For example, l % 512 = 0 gives
            // -1.0 and 511 gives 0.99609375.
            grad[ch][k][c] = ((l % (B_SIZE + B_SIZE)) - B_SIZE).toDouble() / B_SIZE
          }
          val x = grad[ch][k][0]; val y = grad[ch][k][1]
          val s = sqrt(x * x + y * y)
          grad[ch][k][0] = x / s; grad[ch][k][1] = y / s
        }
      }
      // Each slot from 255 down to 1 swaps with any slot in 0..255, not only with slots at or
      // below i. This matches the reference shuffle, so the same seed yields the same permutation.
      for (i in BM downTo 1) {                                  // init(): swap k with a random slot
        val kk = lattice[i]
        l = random(l)
        val j = (l % B_SIZE).toInt()
        lattice[i] = lattice[j]; lattice[j] = kk
      }
      // Entries 256..513 repeat 0..257. Since `lattice[i + by]` has i and by in 0..255, its index
      // peaks at 510, inside GN = 514.
      for (i in 0 until B_SIZE + 2) {                           // repeat the first B + 2 entries past B
        lattice[B_SIZE + i] = lattice[i]                        // so `lattice[i + by]` and the gradient
        for (ch in 0 until 4) {                                 // lookups stay in range without masking
          grad[ch][B_SIZE + i][0] = grad[ch][i][0]
          grad[ch][B_SIZE + i][1] = grad[ch][i][1]
        }
      }
      for (ch in 0 until 4) for (k in 0 until GN) {             // pre-flatten gx/gy for the hot loop
        gx[ch * GN + k] = grad[ch][k][0]
        gy[ch * GN + k] = grad[ch][k][1]
      }
    }
  }

  /**
   * SVG `setupSeed`: clamp the seed to a valid PRNG start (`1 … 2³¹−2`).
   */
  private fun setupSeed(seed: Long): Long = when {
    // Non-positive seeds fold into the valid range: seed 0 gives 1 and seed -5 gives 6. Seeds
    // above 2³¹−2 are pinned to 2³¹−2.
    seed <= 0L -> -(seed % (RAND_M - 1)) + 1L
    seed > RAND_M - 1 -> RAND_M - 1
    else -> seed
  }

  /** SVG `random`: one Schrage-method LCG step. */
  private fun random(state: Long): Long {
    // Schrage's split keeps every intermediate product below 2³¹, so the sequence matches the
    // 32-bit reference. The result always stays in 1 … 2³¹−2.
    val l = RAND_A * (state % RAND_Q) - RAND_R * (state / RAND_Q)
    return if (l <= 0L) l + RAND_M else l
  }

  private fun sCurve(t: Double) = t * t * (3.0 - 2.0 * t)
  private fun lerp(t: Double, a: Double, b: Double) = a + t * (b - a)

  // Blends the four corner gradient dot products of the channel at flat offset `o`:
  // x-direction first with `sx`, then the two rows with `sy`.
  private fun corners(
    gx: DoubleArray, gy: DoubleArray, o: Int, b00: Int, b10: Int, b01: Int, b11: Int,
    rx0: Double, rx1: Double, ry0: Double, ry1: Double, sx: Double, sy: Double,
  ): Double {
    val a = lerp(sx, gx[o + b00] * rx0 + gy[o + b00] * ry0, gx[o + b10] * rx1 + gy[o + b10] * ry0)
    val b = lerp(sx, gx[o + b01] * rx0 + gy[o + b01] * ry1, gx[o + b11] * rx1 + gy[o + b11] * ry1)
    return lerp(sy, a, b)
  }

  /**
   * SVG `PerlinNoise2(vx, vy)` for channel `ch`. No frequency/scale baked in (the spec has none).
   * The flat component arrays hold the same values as `grad`, in the same order.
   *
   * A non-null `st` wraps the lattice coordinates for stitched tiles.
   */
  internal fun noise2(tb: Tables, ch: Int, vx: Double, vy: Double, st: Stitch?): Double {
    // The PERLIN_N offset keeps t positive for any vx above -4096, so truncation acts as floor.
    // For example, vx = -0.5 gives t = 4095.5 and ix = 4095.
    val t = vx + PERLIN_N; val ix = t.toInt()
    val u = vy + PERLIN_N; val iy = u.toInt()
    var bx0 = ix; var bx1 = bx0 + 1
    var by0 = iy; var by1 = by0 + 1
    val rx0 = t - ix; val ry0 = u - iy
    val rx1 = rx0 - 1.0; val ry1 = ry0 - 1.0
    if (st != null) {
      if (bx0 >= st.wrapX) bx0 -= st.w
      if (bx1 >= st.wrapX) bx1 -= st.w
      if (by0 >= st.wrapY) by0 -= st.h
      if (by1 >= st.wrapY) by1 -= st.h
    }
    // Masking after any wrap subtraction brings each index into 0..255.
    bx0 = bx0 and BM; bx1 = bx1 and BM; by0 = by0 and BM; by1 = by1 and BM
    val i = tb.lattice[bx0]; val j = tb.lattice[bx1]
    val b00 = tb.lattice[i + by0]; val b10 = tb.lattice[j + by0]
    val b01 = tb.lattice[i + by1]; val b11 = tb.lattice[j + by1]
    val sx = sCurve(rx0); val sy = sCurve(ry0)
    return corners(tb.gx, tb.gy, ch * GN, b00, b10, b01, b11, rx0, rx1, ry0, ry1, sx, sy)
  }

  // Bounded LRU of rounded seed → tables.
  private val tableCache = object : LinkedHashMap<Long, Tables>(32, 0.75f, true) {
    // Access order (the `true` flag) makes this an LRU. The least recently used entry is evicted
    // once a 33rd is inserted.
    override fun removeEldestEntry(e: MutableMap.MutableEntry<Long, Tables>?) = size > 32
  }

  /**
   * Fractional seeds round to the nearest whole number, so 2.4 and 2.0 share one Tables, and 2.5
   * rounds to 3.
   */
  internal fun tablesOf(seed: Float): Tables =
    synchronized(tableCache) {
      tableCache[Math.round(seed).toLong()] ?: Tables(Math.round(seed).toLong())
        .also { tableCache[Math.round(seed).toLong()] = it }
    }

  /**
   * Octave-summed noise for one channel, remapped to 0..1 as `fractalNoise` does. Deterministic
   * from (seed, octaves, fx/fy, x, y, ch), so callers can sample an organic field directly and get
   * the same shape across frames for the same inputs. No tile stitching is applied.
   */
  fun fractal(seed: Long, octaves: Int, fx: Double, fy: Double, x: Double, y: Double, ch: Int): Double {
    // This shares the rounded-seed cache with tablesOf, so an integer seed here reuses the same
    // Tables.
    val tb = synchronized(tableCache) { tableCache[seed] ?: Tables(seed).also { tableCache[seed] = it } }
    var vx = x * fx; var vy = y * fy
    var sum = 0.0; var ratio = 1.0
    var k = 0
    // Zero or negative octave counts still produce one octave.
    val octCap = octaves.coerceIn(1, 10)
    while (k < octCap) {
      sum += noise2(tb, ch, vx, vy, null) / ratio
      vx *= 2; vy *= 2; ratio *= 2
      k++
    }
    // A sum of -1 maps to 0, 0 maps to 0.5, and 1 maps to 1.
    return ((sum + 1) / 2).coerceIn(0.0, 1.0)
  }

  private val cache = object : LinkedHashMap<String, Bitmap>(64, 0.75f, true) {
    override fun removeEldestEntry(e: MutableMap.MutableEntry<String, Bitmap>?) = size > 64
  }
  private val making = ConcurrentHashMap<String, Any>()

  /**
   * The `feTurbulence` tile for a `w × h` region rendered at `scale` (each bitmap side clamped to
   * 1..1024 px), toroidal when `stitch`. Results are cached by their parameters.
   */
  fun tile(
    fx0: Float, fy0: Float, octaves: Int, seed: Float, fractal: Boolean, stitch: Boolean,
    w: Float = 128f, h: Float = 128f, scale: Float = 1f,
  ): Bitmap {
    val key = "$fx0|$fy0|$octaves|$seed|$fractal|$stitch|$w|$h|$scale"
    // This is a lock-free fast path. A miss falls through to the per-key lock below.
    synchronized(cache) { cache[key] }?.let { return it }
    // Concurrent callers with the same key get the same lock object, so only one of them renders.
    // The others block on it and then find the cached bitmap.
    val lock = making.computeIfAbsent(key) { Any() }     // per-key single-flight
    return try {
      synchronized(lock) {
        // Re-check under the lock, since the thread that held it may already have stored the
        // result.
        synchronized(cache) { cache[key] }?.let { return@synchronized it }
        // For example, w = 128 at scale 2.5 gives 320 px. Any result above 1024 or below 1 is
        // clamped.
        val bw = ceil(w * scale).toInt().coerceIn(1, 1024)
        val bh = ceil(h * scale).toInt().coerceIn(1, 1024)
        Bitmap.createBitmap(tilePx(fx0, fy0, octaves, seed, fractal, stitch, w, h, scale, bw, bh), bw, bh, Bitmap.Config.ARGB_8888)
          .also { synchronized(cache) { cache[key] = it } }
      }
    } finally {
      // The two-argument remove only drops the entry if it still maps to this lock.
      making.remove(key, lock)
    }
  }

  /**
   * Pixel `feTurbulence` (tile `w×h` + `stitch` mode) as packed ARGB ints, row-major `bw×bh`,
   * sampled at `(px + 0.5) / scale`. All four channels share one lattice evaluation per octave.
   */
  internal fun tilePx(fx0: Float, fy0: Float, octaves: Int, seed: Float, fractal: Boolean, stitch: Boolean, w: Float, h: Float, scale: Float, bw: Int, bh: Int): IntArray {
    val tb = tablesOf(seed)
    val out = IntArray(bw * bh)
    var fx = fx0.toDouble(); var fy = fy0.toDouble()
    if (stitch) {
      // This snaps fx so that w·fx is whole, picking the nearer neighbour by ratio. For w = 128
      // and fx = 0.05, w·fx = 6.4, so lo = 6/128 and hi = 7/128; fx/lo ≈ 1.067 beats hi/fx ≈
      // 1.094, so lo wins. When floor gives 0, fx/lo is infinite and hi is chosen.
      if (fx != 0.0) { val lo = floor(w.toDouble() * fx) / w; val hi = ceil(w.toDouble() * fx) / w; fx = if (fx / lo < hi / fx) lo else hi }
      if (fy != 0.0) { val lo = floor(h.toDouble() * fy) / h; val hi = ceil(h.toDouble() * fy) / h; fy = if (fy / lo < hi / fy) lo else hi }
    }
    val nOct = octaves.coerceIn(1, 10)
    // The wrap point is PERLIN_N plus the rounded tile width in lattice cells. For example, w =
    // 128 and fx = 6/128 give 4102.
    val wrapX0 = (0.0 * fx + PERLIN_N + (w * fx + 0.5).toInt()).toInt()
    val wrapY0 = (0.0 * fy + PERLIN_N + (h * fy + 0.5).toInt()).toInt()
    // Hoisted lattice/flat-gradient arrays and inline stitch state keep the inner loop allocation-free.
    val lat = tb.lattice; val gx = tb.gx; val gy = tb.gy
    for (py in 0 until bh) for (px in 0 until bw) {
      var sumA = 0.0; var sumB = 0.0; var sumC = 0.0; var sumD = 0.0
      // Each sample is taken at the pixel centre, mapped back to user units by dividing by scale.
      var vx = (px + 0.5) / scale * fx; var vy = (py + 0.5) / scale * fy
      var ratio = 1.0
      // tw/th and the wrap points double every octave, so they restart from the base values for
      // each pixel.
      var tw = (w * fx + 0.5).toInt(); var th = (h * fy + 0.5).toInt()
      var wrapX = wrapX0; var wrapY = wrapY0
      var o = 0
      while (o < nOct) {
        // Lattice corners and weights are channel-independent; only the gradient loads vary.
        val xx = vx + PERLIN_N; val x0 = xx.toInt(); var bx0 = x0
        var bx1 = x0 + 1
        val rx0 = xx - x0; val rx1 = rx0 - 1.0
        val yy = vy + PERLIN_N; val y0 = yy.toInt(); var by0 = y0
        var by1 = y0 + 1
        val ry0 = yy - y0; val ry1 = ry0 - 1.0
        if (stitch) {
          if (bx0 >= wrapX) bx0 -= tw; if (bx1 >= wrapX) bx1 -= tw
          if (by0 >= wrapY) by0 -= th; if (by1 >= wrapY) by1 -= th
        }
        bx0 = bx0 and BM; bx1 = bx1 and BM; by0 = by0 and BM; by1 = by1 and BM
        // Lattice values are in 0..255, so b00…b11 plus a channel offset of ch·GN index one
        // channel's block of gx/gy.
        val l0 = lat[bx0]; val l1 = lat[bx1]
        val b00 = lat[l0 + by0]; val b10 = lat[l1 + by0]; val b01 = lat[l0 + by1]; val b11 = lat[l1 + by1]
        val sx = sCurve(rx0); val sy = sCurve(ry0)
        val a0 = lerp(sx, gx[b00] * rx0 + gy[b00] * ry0, gx[b10] * rx1 + gy[b10] * ry0)
        val b0 = lerp(sx, gx[b01] * rx0 + gy[b01] * ry1, gx[b11] * rx1 + gy[b11] * ry1)
        val n0 = lerp(sy, a0, b0)
        // fractalNoise sums signed noise and turbulence sums |noise|. Dividing by ratio halves
        // each octave's weight.
        sumA += (if (fractal) n0 else abs(n0)) / ratio
        val a1 = lerp(sx, gx[GN + b00] * rx0 + gy[GN + b00] * ry0, gx[GN + b10] * rx1 + gy[GN + b10] * ry0)
        val b1 = lerp(sx, gx[GN + b01] * rx0 + gy[GN + b01] * ry1, gx[GN + b11] * rx1 + gy[GN + b11] * ry1)
        val n1 = lerp(sy, a1, b1)
        sumB += (if (fractal) n1 else abs(n1)) / ratio
        val a2 = lerp(sx, gx[2 * GN + b00] * rx0 + gy[2 * GN + b00] * ry0, gx[2 * GN + b10] * rx1 + gy[2 * GN + b10] * ry0)
        val b2 = lerp(sx, gx[2 * GN + b01] * rx0 + gy[2 * GN + b01] * ry1, gx[2 * GN + b11] * rx1 + gy[2 * GN + b11] * ry1)
        val n2 = lerp(sy, a2, b2)
        sumC += (if (fractal) n2 else abs(n2)) / ratio
        val a3 = lerp(sx, gx[3 * GN + b00] * rx0 + gy[3 * GN + b00] * ry0, gx[3 * GN + b10] * rx1 + gy[3 * GN + b10] * ry0)
        val b3 = lerp(sx, gx[3 * GN + b01] * rx0 + gy[3 * GN + b01] * ry1, gx[3 * GN + b11] * rx1 + gy[3 * GN + b11] * ry1)
        val n3 = lerp(sy, a3, b3)
        sumD += (if (fractal) n3 else abs(n3)) / ratio       // channel 3 → A → high byte
        vx *= 2.0; vy *= 2.0; ratio *= 2.0
        // Doubling the tile and mapping wrap to 2·wrap − PERLIN_N keeps wrap equal to PERLIN_N +
        // tw. For example, 4102 becomes 4108 = 4096 + 12.
        if (stitch) { tw = tw shl 1; wrapX = (wrapX shl 1) - PERLIN_N; th = th shl 1; wrapY = (wrapY shl 1) - PERLIN_N }
        o++
      }
      // For fractal noise, a sum of 0 becomes (0.5 · 255 + 0.5).toInt() = 128.
      fun b(sum: Double): Int =
        (((if (fractal) (sum + 1) / 2 else sum).coerceIn(0.0, 1.0)) * 255.0 + 0.5).toInt()
      // Channel 3 (`sumD`) → alpha `<<24`; channels 0/1/2 (`sumA`/`sumB`/`sumC`) → R/G/B.
      out[py * bw + px] = (b(sumD) shl 24) or (b(sumA) shl 16) or (b(sumB) shl 8) or b(sumC)
    }
    return out
  }

  /**
   * Reference-form variant of [tilePx]: evaluates [noise2] separately per channel, with a fresh
   * [Stitch] state per channel when stitching. Returns packed ARGB ints in the same layout.
   */
  internal fun tilePxSpec(fx0: Float, fy0: Float, octaves: Int, seed: Float, fractal: Boolean, stitch: Boolean, w: Float, h: Float, scale: Float, bw: Int, bh: Int): IntArray {
    val tb = tablesOf(seed)
    val out = IntArray(bw * bh)
    var fx = fx0.toDouble(); var fy = fy0.toDouble()
    if (stitch) {
      if (fx != 0.0) { val lo = floor(w.toDouble() * fx) / w; val hi = ceil(w.toDouble() * fx) / w; fx = if (fx / lo < hi / fx) lo else hi }
      if (fy != 0.0) { val lo = floor(h.toDouble() * fy) / h; val hi = ceil(h.toDouble() * fy) / h; fy = if (fy / lo < hi / fy) lo else hi }
    }
    val chan = IntArray(4)
    var st: Stitch? = null
    for (py in 0 until bh) for (px in 0 until bw) {
      val x = (px + 0.5) / scale
      val y = (py + 0.5) / scale
      for (c in 0 until 4) {
        if (stitch) {
          val tw = (w * fx + 0.5).toInt(); val th = (h * fy + 0.5).toInt()
          // A new Stitch is built per channel because the octave loop mutates it in place.
          st = Stitch(tw, th, (0.0 * fx + PERLIN_N + tw).toInt(), (0.0 * fy + PERLIN_N + th).toInt())
        }
        var vy = y * fy; var vx = x * fx
        val nOct = octaves.coerceIn(1, 10)
        var sum = 0.0; var ratio = 1.0
        for (o in 0 until nOct) {
          var n = noise2(tb, c, vx, vy, st)
          if (!fractal) n = abs(n)
          sum += n / ratio
          vx *= 2.0; vy *= 2.0; ratio *= 2.0
          st?.let { it.w = it.w shl 1; it.wrapX = (it.wrapX shl 1) - PERLIN_N; it.h = it.h shl 1; it.wrapY = (it.wrapY shl 1) - PERLIN_N }
        }
        if (fractal) sum = (sum + 1.0) / 2.0
        chan[c] = (sum.coerceIn(0.0, 1.0) * 255.0 + 0.5).toInt()
      }
      out[py * bw + px] = (chan[3] shl 24) or (chan[0] shl 16) or (chan[1] shl 8) or chan[2]
    }
    return out
  }

  /**
   * The `feColorMatrix` per‑pixel map (4x5 RGBA→RGBA, `R*r+G*g+B*b+A*a+C` per row): channels are
   * normalized to 0..1, the matrix is applied and clamped, and the result is written as
   * premultiplied RGBA bytes. Alpha itself can change.
   */
  internal fun bakeMatrix(px: IntArray, m: FloatArray): ByteArray {
    val out = ByteArray(px.size * 4)
    for (i in px.indices) {
      val p = px[i]
      val a = p ushr 24
      val r: Float; val g: Float; val b: Float
      // Colour is reduced to its premultiplied 8-bit value before dividing by alpha. For example,
      // c = 200 and a = 128 give 100/128 = 0.78125 rather than 200/255.
      if (a > 0) { r = mulDiv255((p ushr 16) and 255, a) / a.toFloat(); g = mulDiv255((p ushr 8) and 255, a) / a.toFloat(); b = mulDiv255(p and 255, a) / a.toFloat() }
      else { r = 0f; g = 0f; b = 0f }
      val af = a / 255f
      var nr = m[0] * r + m[1] * g + m[2] * b + m[3] * af + m[4]
      var ng = m[5] * r + m[6] * g + m[7] * b + m[8] * af + m[9]
      var nb = m[10] * r + m[11] * g + m[12] * b + m[13] * af + m[14]
      var na = m[15] * r + m[16] * g + m[17] * b + m[18] * af + m[19]
      nr = nr.coerceIn(0f, 1f); ng = ng.coerceIn(0f, 1f); nb = nb.coerceIn(0f, 1f); na = na.coerceIn(0f, 1f)
      val o = i * 4
      // Bytes are written premultiplied in R, G, B, A order, the layout copyPixelsFromBuffer
      // expects for ARGB_8888. toByte keeps the low eight bits, so 255 is stored as -1.
      out[o] = (nr * na * 255 + 0.5f).toInt().toByte(); out[o + 1] = (ng * na * 255 + 0.5f).toInt().toByte()
      out[o + 2] = (nb * na * 255 + 0.5f).toInt().toByte(); out[o + 3] = (na * 255 + 0.5f).toInt().toByte()
    }
    return out
  }

  // c·a / 255, rounded (integer x/255: +128 +(p>>8) >>8)
  internal fun mulDiv255(c: Int, a: Int): Int = (c * a + 128).let { (it + (it shr 8)) shr 8 }

  /**
   * Renders a filter made of a single `feTurbulence`, optionally followed by an `feColorMatrix`
   * (`type="matrix"`) that reads its result, as a bitmap. A matrix without exactly 20 values is
   * ignored and the plain turbulence tile is returned. Any other filter shape yields null.
   */
  fun noiseFill(f: GEl): Bitmap? {
    val children = f.children.filterIsInstance<GEl>()
    val tur = children.firstOrNull()
    // A null result is returned when the first child is not feTurbulence or there are more than
    // two children.
    if (tur == null || tur.tag != "feTurbulence" || children.size > 2) return null
    val bakeM = children.getOrNull(1)
    val matrix: FloatArray?
    if (bakeM != null) {
      if (bakeM.tag != "feColorMatrix") return null
      // An empty `in` attribute, or one naming the turbulence `result`, is accepted.
      val inAttr = bakeM.attrStr("in"); if (!inAttr.isNullOrEmpty() && inAttr != tur.attrStr("result")) return null
      if ((bakeM.attrStr("type") ?: "matrix") != "matrix") return null
      // Separators may be spaces, commas or newlines. Empty tokens fail toFloatOrNull and are
      // dropped.
      matrix = bakeM.attrStr("values")?.split(' ', ',', '\n')?.mapNotNull { it.trim().toFloatOrNull() }?.takeIf { it.size == 20 }?.toFloatArray()
    } else matrix = null
    // A missing baseFrequency defaults to 0.05. A present value with no parseable number returns
    // null below.
    val bf = tur.attrStr("baseFrequency")?.split(' ', ',')?.mapNotNull { it.toFloatOrNull() } ?: listOf(0.05f)
    if (bf.isEmpty()) return null
    // A single value serves both axes.
    val fx = bf.getOrElse(0) { 0.05f }; val fy = bf.getOrElse(1) { fx }
    val octaves = tur.attrNum("numOctaves")?.toInt() ?: 1
    val seed = tur.attrNum("seed") ?: 0f
    val fractal = tur.attrStr("type") == "fractalNoise"
    val stitch = tur.attrStr("stitchTiles") == "stitch"
    if (matrix == null) return tile(fx, fy, octaves, seed, fractal, stitch)
    // Matrix-baked tiles are cached under their own key, which includes the matrix values.
    val key = "$fx|$fy|$octaves|$seed|$fractal|$stitch|128.0|128.0|1.0|cm ${matrix.joinToString(",")}"
    synchronized(cache) { cache[key] }?.let { return it }
    val lock = making.computeIfAbsent(key) { Any() }
    return try {
      synchronized(lock) {
        synchronized(cache) { cache[key] }?.let { return@synchronized it }
        bakeMatrix(tilePx(fx, fy, octaves, seed, fractal, stitch, 128f, 128f, 1f, 128, 128), matrix)
          .let { Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888).also { b -> b.copyPixelsFromBuffer(ByteBuffer.wrap(it)) } }
          .also { synchronized(cache) { cache[key] = it } }
      }
    } finally {
      making.remove(key, lock)
    }
  }
}
